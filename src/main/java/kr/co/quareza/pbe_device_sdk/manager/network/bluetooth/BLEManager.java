/*
 * Adds a single shared instance and password-based pairing on top of the controller. getInstance
 * builds the instance once, but it calls init() on the client helper every time it is called.
 * connect first tries to connect using a stored access token. If that is not possible, it asks the
 * caller for a password and reconnects with a one-shot pairing flag set. onConnected reads that
 * flag to send the pairing request, then clears it.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.BLEClientHelper;

public class BLEManager extends BLEManagerController {

    public static final String DEFAULT_MAC_ADDRESS = "SG991N";

    /**
     * The instance is created only on the first call, but init() runs on every call, so each
     * caller re-initialises the shared client helper.
     */
    public static BLEManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BLEManager(context);
        }

        mInstance.init();

        return mInstance;
    }

    @Override
    public String getMacAddress() {
        return DEFAULT_MAC_ADDRESS;
    }

    private static final String TAG = BLEManager.class.getSimpleName();
    private static BLEManager mInstance;

    private BLEManager(Context context) {
        super(context);
    }

    private void init() {
        getClientHelper().init();
    }

    public boolean isEnabledBLE() {
        return getClientHelper().isEnabled();
    }

    public void startScan() {
        Log.e(TAG, "start scan 0");
        getClientHelper().startScan();
    }

    public void startScan(BLEClientHelper.ScanListener scanListener) {
        getClientHelper().startScan(scanListener);
    }

    public void stopScan() {
        getClientHelper().stopScan();
    }

    public interface AuthListener  {
        void requirePassword(PasswordCallback callback);
    }

    public interface PasswordCallback {
        void setPassword(String password);
    }

    private boolean mIsPairingModeByPassword;
    private String mPairingPassword;

    /**
     * The controller's handling runs first. If the attempt failed while a password was pending, a
     * pairing-by-password request is written for DEFAULT_MAC_ADDRESS. Both fields are reset after
     * every callback, so a password is used for at most one connection outcome.
     */
    @Override
    public void onConnected(BluetoothDevice device, String macAddress, boolean isSuccess) {

        super.onConnected(device, macAddress, isSuccess);

        if (isSuccess == false && mIsPairingModeByPassword) {
            pairingByPassword(DEFAULT_MAC_ADDRESS, mPairingPassword);
        }

        mIsPairingModeByPassword = false;
        mPairingPassword = null;
    }

    /**
     * Nothing happens when device is null. When the stored-token connect succeeds, authListener is
     * never asked. Otherwise it gets a callback, and a null or empty password is ignored.
     */
    public void connect(BluetoothDevice device, String macAddress, final int maxAutoConnectCnt, AuthListener authListener) {
        if (device != null && connect(device, macAddress, maxAutoConnectCnt) == false) {
            authListener.requirePassword(new PasswordCallback() {
                @Override
                public void setPassword(String password) {

                    if (password != null && !password.isEmpty()) {
                        mIsPairingModeByPassword = true;
                        mPairingPassword = password;
                        // Goes to the helper directly, skipping the stored-token check that made
                        // the first attempt fail.
                        getClientHelper().connect(device, macAddress, maxAutoConnectCnt);
                    }
                }
            });
        }
    }
}
