/*
 * Checks the app version screen against a local UpdateServer. setUp installs RetrofitOnMainThread,
 * starts the server and stores its base URL in the e1000.update_server system property. Each test
 * then opens the screen and waits for the version texts to settle. The installed version is
 * "1.00.02".
 */
package com.quareza.e1000.activity.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.quareza.e1000.R;

import host.update.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.CameraRig;
import testsupport.RetrofitOnMainThread;

@RunWith(RobolectricTestRunner.class)
public class AppVersionActivityTest {
    private UpdateServer mServer;

    @Before
    public void setUp() throws Exception {
        RetrofitOnMainThread.install();
        mServer = UpdateServer.start();
        // The property can only be set after start(), because the base URL is not known before
        // then.
        System.setProperty("e1000.update_server", mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void showsTheServersNewerVersion() throws Exception {
        // The published code 10003 and name "1.00.03" are newer than the installed "1.00.02", so
        // the screen shows the recommend state and the update button.
        mServer.publishApp(10003, "1.00.03");
        AppVersionActivity activity = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        TextView latest = activity.findViewById(R.id.latest_version);
        CameraRig.until(() -> latest.getText().toString().equals("1.00.03"));

        assertEquals("1.00.02", ((TextView) activity.findViewById(R.id.current_version)).getText().toString());
        assertEquals(activity.getString(R.string.version_state_recommend), ((TextView) activity.findViewById(R.id.version_state)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_btn).getVisibility());
    }

    @Test
    public void serverUnreachable() throws Exception {
        // The server is stopped before the screen opens. The latest version then falls back to the
        // current "1.00.02" and the state reads internet_none.
        mServer.stop();
        AppVersionActivity activity = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.version_state);
        CameraRig.until(() -> state.getText().toString().equals(activity.getString(R.string.internet_none)));
        assertEquals("1.00.02", ((TextView) activity.findViewById(R.id.latest_version)).getText().toString());
    }
}
