package com.quareza.e1000.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareza.e1000.R;

/**
 * Password prompt; the click listener is passed to the constructor and handed to the base dialog.
 * The no-argument constructor is the one the system uses to re-create it after a rotation.
 */
public class PasswordDialog extends BaseDialogFragment {
    private EditText mPasswordEt;
    private final String TAG = "PasswordDialog";

    public PasswordDialog() {
        super();
    }

    public PasswordDialog(View.OnClickListener listener) {
        super();
        setClickListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInnerView(R.layout.dialog_password, TAG);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPasswordEt = view.findViewById(R.id.password_et);
    }

    /**
     * Valid only after onViewCreated; before that the field is null.
     */
    public String getPassword() {
        return mPasswordEt.getText().toString();
    }
}
