/*
 * Adds a new emergency contact or edits an existing one, then returns RESULT_OK so the caller can
 * reload its list. Edit mode comes from a "modifyItem" parcelable extra read in onNewIntent, and
 * that item's name and number prefill the fields. On Done the input is checked for length, for a
 * duplicate number and, when adding, for the three-entry cap before it is written to
 * EmergencyCallTable.
 */
package com.quareza.e1000.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.BaseActivity;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.EmergencyCallTable;
import com.quareza.e1000.item.EmergencyCallItem;

public class AddEmergencyCallActivity extends BaseActivity {

    private EditText mNameEt, mContactEt;
    private EmergencyCallItem mModifyItem;
    private EmergencyCallTable mEmergencyCallTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableCheckPermission();
        super.onCreate(savedInstanceState);
        setBackgroundColor(Color.parseColor("#17181c"));
        setHeaderTitleColor(Color.parseColor("#f9faff"));
        setHeaderTitle(R.string.emergency_management_add_title);
        setBodyView(R.layout.activity_emergency_call_add);

        mEmergencyCallTable = NormalDB.getInstance(this).getEmergencyCallTable();
        // Called by hand so the launching intent's extra is read before the fields are filled
        // below; without it mModifyItem stays null and an edit would run as an add.
        onNewIntent(getIntent());

        mNameEt = findViewById(R.id.name_et);
        mContactEt = findViewById(R.id.contact_et);

        if(mModifyItem != null) {
            mNameEt.setText(mModifyItem.mName);
            mContactEt.setText(mModifyItem.mPhoneNumber);
        }
        // Formats typed digits by Korean conventions, adding the separators that the length check
        // in onClick counts.
        mContactEt.addTextChangedListener(new PhoneNumberFormattingTextWatcher("KR") );

        TextView doneBtn = findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mModifyItem = intent.getParcelableExtra("modifyItem");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId() == R.id.done_btn) {
            String name = mNameEt.getText().toString().trim();
            String phone = mContactEt.getText().toString().trim();
            // An empty name or a short phone is refused; 12 characters counts the formatter's
            // separators, e.g. "010-1234-5678" is 13.
            if (name.length() < 1 || phone.length() < 12) {
                Snackbar.make(getBodyView(), R.string.emergency_add_failed, Snackbar.LENGTH_SHORT).show();
                return;
            }

            // The id argument is the edited item's id, or -1 when adding; a match only shows a
            // message and leaves the screen open.
            if(mEmergencyCallTable.hasPhoneNumber(mModifyItem!= null ? mModifyItem.getId() : -1, phone)) {
                Snackbar.make(getBodyView(), R.string.emergency_add_has_already, Snackbar.LENGTH_SHORT).show();
            }

            else {
                 // Only adds are capped: with three rows saved, getCnt() is 3 > 2 and the add is
                 // refused, which matches the < 3 check on the list screen.
                 if(mModifyItem == null && mEmergencyCallTable.getCnt() > 2) {
                    Snackbar.make(getBodyView(), R.string.emergency_add_has_full, Snackbar.LENGTH_SHORT).show();
                     return;
                 }

                if(mModifyItem != null) {
                    mEmergencyCallTable.update(mModifyItem.getId(), name, phone);
                }
                else {
                    mEmergencyCallTable.insertOrUpdate(name, phone);
                }
                // RESULT_OK makes EmergencyCallActivity reload its list from the table.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
