/*
 * THE START (run by hand, not a test): starts the app as a phone would, under Robolectric, with the
 * camera stand-in switched on nearby (BLE, Wi-Fi Direct and HTTP side, holding two photos and a
 * video), the phone's MediaStore and the update server on loopback.
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Robolectric creates the manifest's Application; Phone launches the manifest's launcher activity
 * and answers every activity / service the app asks Android for, nothing else. The user's part is
 * a few taps on what the screens show ("Allow" on the permission prompt, the tutorial's buttons,
 * the camera's row, "Start", the tabs, the version row, back). Each screen's texts are printed and
 * a screenshot of it is written to target/screens/. The first launch shows the tutorial, then
 * pairing and the main tabs; the Gallery's Camera tab joins the camera's Wi-Fi Direct group and
 * lists its media, the Settings' version row shows the update server's latest version. Then the
 * user leaves the app and the camera is off for a while; the later launch goes to pairing (the
 * paired camera is found and connects with its stored token), then the main tabs.
 */
package host.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.quareza.e1000.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import host.camera.CameraHttpServer;
import host.camera.CameraNetwork;
import host.camera.CameraWifiDirect;
import host.phone.PhoneMediaStore;
import host.update.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.camera.CameraStandIn;
import testsupport.CameraRig;
import testsupport.RetrofitOnMainThread;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi", shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("phone: application " + app.getClass().getName() + " created");
        Phone phone = new Phone(app, new File("target/screens"), true);

        // The phone: location and Bluetooth on; the camera stand-in switched on nearby.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        CameraStandIn camera = new CameraStandIn(app);
        camera.setPhoneBluetooth(true);
        camera.switchOn();
        System.out.println("camera: " + camera.getId() + " switched on nearby");

        // The camera's Wi-Fi Direct + HTTP side on its media; the phone's gallery; the update server.
        File folder = Files.createTempDirectory("camera").toFile();
        CameraNetwork.writeMedia(new File(folder, "IMG_20240105_101010.jpg"), camera.mState.mRecordSettings, 0);
        CameraNetwork.writeMedia(new File(folder, "IMG_20240104_090000.jpg"), camera.mState.mRecordSettings, 0);
        CameraNetwork.writeMedia(new File(folder, "REC_20240103_080000.mp4"), camera.mState.mRecordSettings, 5000);
        CameraHttpServer http = CameraNetwork.attach(camera, folder);
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        RetrofitOnMainThread.install();
        UpdateServer server = UpdateServer.start();
        System.setProperty("e1000.update_server", server.getBaseUrl());
        System.out.println("update server: " + server.getBaseUrl());

        System.out.println("==== first launch");
        phone.launch();
        phone.allowPermissions();
        phone.tap("Next");
        phone.show("tutorial-2");
        phone.tap("Next");
        phone.show("tutorial-3");
        phone.tap("Start");
        phone.settle(2000);
        phone.show("camera-found");
        phone.tap(camera.getId());
        phone.settle(3000);
        phone.show("camera-paired");
        phone.tap("Start");
        phone.settle(2000);
        phone.show("home");
        phone.tap("Gallery");
        phone.settle(2000);
        phone.show("gallery");
        phone.tap("Camera");
        CameraRig.until(() -> phone.findText("VIDEO") != null);
        phone.settle(500);
        phone.show("gallery-camera");
        phone.tap("Settings");
        phone.settle(1000);
        phone.show("settings");
        phone.tap("Version");
        CameraRig.until(() -> phone.findText("Latest version") != null);
        phone.settle(300);
        phone.show("app-version");
        phone.back();
        phone.tap("Home");
        phone.back();

        System.out.println("==== the user left the app; the camera is off for a while");
        camera.switchOff();
        phone.settle(10000);
        camera.switchOn();
        System.out.println("camera: switched on again");

        System.out.println("==== later launch");
        phone.launch();
        phone.settle(3000);
        phone.show("camera-reconnected");
        phone.tap("Start");
        phone.settle(2000);
        phone.show("home-again");
        System.out.println("==== on screen: " + phone.top().getClass().getSimpleName());
        http.stop();
        server.stop();
        if (!(phone.top() instanceof MainActivity) || !camera.isLinked()) {
            throw new AssertionError("the start did not reach the main tabs with the camera linked");
        }
    }
}
