/*
 * Tests the emergency contact screens and the EmergencyCallTable behind them. The list activity
 * starts the add/edit activity for a result; fillIn builds that activity from the captured intent,
 * types the fields, taps done and, only when the activity finishes, hands its result code back to
 * the list as the system would. The table is read straight through NormalDB to check that each
 * change was stored, and the list's rows are read after a forced layout.
 */
package com.quareza.e1000.settings;

import static com.quareza.e1000.settings.SettingsTestSupport.app;
import static com.quareza.e1000.settings.SettingsTestSupport.dialog;
import static com.quareza.e1000.settings.SettingsTestSupport.idle;
import static com.quareza.e1000.settings.SettingsTestSupport.resetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.setting.AddEmergencyCallActivity;
import com.quareza.e1000.activity.setting.EmergencyCallActivity;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.EmergencyCallTable;
import com.quareza.e1000.dialog.EmergencyOptionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 12: emergency contacts, kept in NormalDB, up to three. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCallTest {

    private EmergencyCallTable mTable;

    @Before
    public void setUp() {
        // Reset so the NormalDB instance and its table are fetched fresh for this test.
        resetSingletons();
        mTable = NormalDB.getInstance(app()).getEmergencyCallTable();
    }

    /** Fills the add/edit screen the list screen started, taps done, hands its result back. */
    private AddEmergencyCallActivity fillIn(EmergencyCallActivity list, String name, String phone) {
        // Takes the next intent the list started for a result, so each call consumes exactly one
        // add or edit request.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        AddEmergencyCallActivity add = Robolectric.buildActivity(AddEmergencyCallActivity.class, started).setup().get();
        ((EditText) add.findViewById(R.id.name_et)).setText(name);
        ((EditText) add.findViewById(R.id.contact_et)).setText(phone);
        add.findViewById(R.id.done_btn).performClick();
        idle(100);
        // A screen that refuses the input stays open and returns nothing, so the list only gets a
        // result when done was accepted.
        if (add.isFinishing()) {
            shadowOf(list).receiveResult(started, shadowOf(add).getResultCode(), null);
        }
        return add;
    }

    private TextView rowText(RecyclerView recycler, int position, int id) {
        // Lays out the list so a view holder exists for the position;
        // findViewHolderForAdapterPosition gives null for a row not laid out.
        SettingsTestSupport.layout(recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void addEditDelete() {
        ActivityController<EmergencyCallActivity> controller = Robolectric.buildActivity(EmergencyCallActivity.class).setup();
        EmergencyCallActivity list = controller.get();
        RecyclerView recycler = list.findViewById(R.id.recycler);

        list.findViewById(R.id.add_btn).performClick();
        AddEmergencyCallActivity add = fillIn(list, " ", "010-1234-5678");
        assertFalse(add.isFinishing());    // an empty name is refused
        // The refused entry stored nothing.
        assertEquals(0, mTable.getCnt());

        list.findViewById(R.id.add_btn).performClick();
        assertTrue(fillIn(list, "Mom", "010-1234-5678").isFinishing());
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("Mom", rowText(recycler, 0, R.id.name).getText().toString());

        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.set).performClick();
        idle(100);
        // The row's set button opens the option dialog; modify starts the same add/edit screen for
        // the existing contact.
        dialog(list.getSupportFragmentManager(), EmergencyOptionDialog.class).getView().findViewById(R.id.modify).performClick();
        idle(100);
        AddEmergencyCallActivity edit = fillIn(list, "Mother", "010-1234-5678");
        assertTrue(edit.isFinishing());
        assertEquals("Mother", rowText(recycler, 0, R.id.name).getText().toString());
        // Still one row: the edit updated the contact instead of adding a second.
        assertEquals(1, mTable.getCnt());

        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.set).performClick();
        idle(100);
        dialog(list.getSupportFragmentManager(), EmergencyOptionDialog.class).getView().findViewById(R.id.delete).performClick();
        idle(100);
        assertEquals(0, recycler.getAdapter().getItemCount());
        // An empty table gives null from getItems, not an empty list.
        assertNull(mTable.getItems());
    }

    @Test
    public void aNumberKeepsItsLeadingZero() {
        // Read back as the same text: a value kept as a number would drop the leading 0.
        mTable.insertOrUpdate("Mom", "01012345678");
        assertEquals("01012345678", mTable.getItems().get(0).mPhoneNumber);
    }

    @Test
    public void aFourthContactIsRefused() {
        // Three contacts fill the limit before the list opens.
        mTable.insertOrUpdate("A", "010-1111-1111");
        mTable.insertOrUpdate("B", "010-2222-2222");
        mTable.insertOrUpdate("C", "010-3333-3333");
        EmergencyCallActivity list = Robolectric.buildActivity(EmergencyCallActivity.class).setup().get();

        list.findViewById(R.id.add_btn).performClick();
        idle(100);
        // At the limit the add button starts no activity, and the table still holds three.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(3, mTable.getCnt());
    }
}
