/*
 * THE START (run by hand, not a test): starts the app as a phone would, under Robolectric, with the
 * camera stand-in switched on nearby.
 *
 *     mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Robolectric creates the manifest's Application; Phone launches the manifest's launcher activity
 * and answers every activity / service the app asks Android for. The user's part is a few taps on
 * what the screens show. It prints the texts of each screen and writes a screenshot of each to
 * target/screens/. The first launch shows the tutorial, then pairing and the main tabs; after the
 * user leaves the app and the camera was off for a while, a later launch goes to pairing (the
 * paired camera comes back by itself), then to the main tabs.
 */
package host.start;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class AppStart {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("phone: application " + app.getClass().getName() + " created");
        Phone phone = new Phone(app, new File("target/screens"), true);

        // The phone: location on.
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);

        phone.launch();
        phone.tap("Next");
        phone.tap("Next");
        phone.tap("Start");
        phone.allowPermissions();
        phone.settle(2000);
    }
}
