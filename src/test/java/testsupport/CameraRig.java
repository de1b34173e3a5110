package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.helper.MediaDataScanningHelper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.camera.CameraHttpServer;
import host.camera.CameraNetwork;
import host.camera.CameraWifiDirect;
import host.phone.PhoneMediaStore;
import kr.co.quareza.pbe_device_sdk.manager.database.DB;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraStandIn;

/**
 * Test support: the camera (BLE stand-in with its network side attached: Wi-Fi Direct group and
 * HTTP server on loopback, see CameraNetwork) and the phone's MediaStore, for tests of the gallery
 * and the preview. Tests using it need
 * {@code @Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})}.
 */
public class CameraRig {
    public final Application mApp;
    public final CameraStandIn mCamera;
    public final CameraHttpServer mHttp;
    public final PhoneMediaStore mPhone;
    public final File mCameraFolder;

    public CameraRig(File cameraFolder) throws IOException {
        Singletons.reset(BLEManager.class, DB.class, WIFIManager.class, NormalDB.class, MediaDataScanningHelper.class);
        RetrofitOnMainThread.install();

        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        mPhone = Robolectric.setupContentProvider(PhoneMediaStore.class, "media");

        mCamera = new CameraStandIn(mApp);
        mCamera.setPhoneBluetooth(true);
        mCamera.switchOn();

        mCameraFolder = cameraFolder;
        mHttp = CameraNetwork.attach(mCamera, cameraFolder);
    }

    /** A media file the camera holds: a small JPEG for a photo, a 4 s video at its record settings. */
    public File cameraFile(String name) {
        return CameraNetwork.writeMedia(new File(mCameraFolder, name), mCamera.mState.mRecordSettings, 4000);
    }

    /** Pairs the phone with the camera as the pairing screen does (password "0000"). */
    public void pair() {
        BLEManager.getInstance(mApp).connect(mCamera.getDevice(), mCamera.getId(), 3, callback -> callback.setPassword("0000"));
        idle(3000);
    }

    public void close() {
        mHttp.stop();
        CameraWifiDirect.reset();
    }

    /** A tap (down, up) on the view itself. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** The media cells a gallery list shows (date headers left out), laid out as on a phone. */
    public static List<View> mediaCells(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).findViewById(R.id.thumbnail) != null) cells.add(recycler.getChildAt(i));
        }
        return cells;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and lets the network answer) until done, for at most 10 s of real time. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
