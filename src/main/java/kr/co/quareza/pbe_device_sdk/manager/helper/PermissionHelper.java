/*
 * Checks runtime permissions through ActivityCompat and asks the user only for those not yet
 * granted, using one shared instance created on first use. checkSelectedPermission gathers the
 * missing permissions and requests them together under REQUEST_ALL_PERMISSION. The result
 * therefore comes back to the Activity with that request code. The other two methods only report
 * grant status and never prompt.
 */
package kr.co.quareza.pbe_device_sdk.manager.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Helper class for permissions
 */
public class PermissionHelper {
    /**
     * Request code passed to requestPermissions, so a caller's result handler must match this
     * value.
     */
    public static final int REQUEST_ALL_PERMISSION = 100;
    private FragmentManager mFragmentManager;

    private static PermissionHelper mInstance = null;

    /**
     * get PermissionHelper instance
     */
    public static PermissionHelper getInstance() {
        if (mInstance == null)
            mInstance = new PermissionHelper();

        return mInstance;
    }

    /**
     * A null array does nothing, and context must be an Activity because it is cast when the
     * request is made.
     */
    public void checkSelectedPermission(Context context, String[] permissions) {
        if (permissions != null) {
            ArrayList<String> permissionList = new ArrayList<>();

            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED)
                    permissionList.add(permission);
            }

            // When every permission is already granted, no request or dialog happens.
            if (permissionList.size() > 0) {
                String[] requestList = new String[permissionList.size()];
                // Example: for {CAMERA, RECORD_AUDIO} with only CAMERA granted, the request array
                // is {RECORD_AUDIO}.
                for (int i = 0 ; i < permissionList.size() ; i ++)
                    requestList[i] = permissionList.get(i);

                ActivityCompat.requestPermissions((Activity) context, requestList, REQUEST_ALL_PERMISSION);
            }
        }
    }

    /**
     * check if the selected permissions got accepted
     *
     * @param permission a array of permission
     * @return true if all accepted otherwise false
     */
    public boolean checkSelectedPermissionAccepted(Context context, String[] permission) {
        // A null context or null array falls through and returns true.
        boolean permission_accepted = true;

        if (context != null && permission != null) {
            int count = 0;
            for (String p : permission) {
                if (ActivityCompat.checkSelfPermission(context, p)
                        == PackageManager.PERMISSION_GRANTED)
                    count++;
            }

            // True only when every entry counts as granted, so an empty array gives 0 == 0 and
            // returns true.
            if (count != permission.length)
                permission_accepted = false;
        }

        return permission_accepted;
    }

    public boolean isConfirmPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
