/*
 * Lists the saved emergency contacts and lets the user add, edit or delete them, with a cap of
 * three entries. Tapping a row stores that item in mClickedItem and opens one reused option
 * dialog, whose buttons delete the row or open AddEmergencyCallActivity with it as "modifyItem".
 * Adds and edits share REQUEST_CODE_ADD, and any RESULT_OK reply reloads the adapter from
 * EmergencyCallTable, as a delete does at once.
 */
package com.quareza.e1000.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.adapter.setting.EmergencyManageRecyclerAdapter;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.EmergencyCallTable;
import com.quareza.e1000.dialog.EmergencyOptionDialog;
import com.quareza.e1000.item.EmergencyCallItem;

public class EmergencyCallActivity extends BaseActivity implements EmergencyManageRecyclerAdapter.ItemClickedListener{

    /**
     * Shared by add and edit launches; onActivityResult need not tell them apart because both
     * reload the whole list.
     */
    private static final int REQUEST_CODE_ADD = 10;

    private EmergencyCallTable mEmergencyCallTable;
    private EmergencyManageRecyclerAdapter mAdapter;
    /**
     * One dialog instance serves every row; it acts on whatever mClickedItem holds when a button
     * is pressed.
     */
    private EmergencyOptionDialog mDialog = new EmergencyOptionDialog();
    private EmergencyCallItem mClickedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.call_emergency_management);
        setBodyView(R.layout.activity_emergency_call);

        mEmergencyCallTable = NormalDB.getInstance(this).getEmergencyCallTable();

        RecyclerView recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager linear = new LinearLayoutManager(this);
        mAdapter = new EmergencyManageRecyclerAdapter(this , this);
        recyclerView.setLayoutManager(linear);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItems(mEmergencyCallTable.getItems());

        TextView addBtn = findViewById(R.id.add_btn);
        addBtn.setOnClickListener(this);

        mDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every press ends by dismissing, including one with neither id; the state-loss
                // variant lets dismissal run even after the activity's state is saved.
                if(mClickedItem != null) {
                    if(v.getId() == R.id.delete) {
                        mEmergencyCallTable.delete(mClickedItem.getId());
                        // The list is re-read from the table rather than one adapter row being
                        // removed, so the adapter shows what the table now holds.
                        mAdapter.setItems(mEmergencyCallTable.getItems());
                    }
                    else if(v.getId() == R.id.modify) {
                        Intent intent = new Intent(EmergencyCallActivity.this, AddEmergencyCallActivity.class);
                        intent.putExtra("modifyItem", mClickedItem);
                        startActivityForResult(intent, REQUEST_CODE_ADD);
                    }
                }
                mDialog.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_ADD && resultCode == Activity.RESULT_OK) {
            mAdapter.setItems(mEmergencyCallTable.getItems());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId() == R.id.add_btn) {
            // Same limit as the editor's getCnt() > 2 check: with 3 rows saved, the add screen is
            // not opened and a message is shown instead.
            if(mEmergencyCallTable.getCnt() < 3) {
                Intent intent = new Intent(this, AddEmergencyCallActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADD);
            }
            else {
                Snackbar.make(getBodyView(), R.string.emergency_add_has_full, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void clickedItem(int position) {
        // Set before show so the dialog's listener acts on this row.
        mClickedItem = mAdapter.getItem(position);
        mDialog.show(getSupportFragmentManager(), "emergency_dialog");
    }
}
