package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

/**
 * Entry of the access point the camera joins; the click listener is passed to the constructor
 * and receives both buttons.
 */
public class ConnectAPDialog extends BaseDialogFragment {
    private EditText mNameEt;
    private EditText mPasswordEt;

    public ConnectAPDialog(View.OnClickListener listener) {
        super();
        setClickListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_connect_ap, "connect_ap");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNameEt = view.findViewById(R.id.name_et);
        mPasswordEt = view.findViewById(R.id.password_et);
        setAgreeText(R.string.connect);
        setDisagreeText(R.string.cancel);
    }

    /**
     * Valid only after onViewCreated; before that the field is null.
     */
    public String getName() {
        return mNameEt.getText().toString();
    }

    public String getPassword() {
        return mPasswordEt.getText().toString();
    }
}
