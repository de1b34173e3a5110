/*
 * Shows the firmware update alert layout through the base dialog under the firmware_update_alert
 * tag, with no behaviour of its own.
 */
package com.quareza.e1000.dialog;

import android.os.Bundle;

import com.quareza.e1000.R;

public class FirmwareUpdateAlertDialog extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_firmware_update_alert, "firmware_update_alert");
    }
}
