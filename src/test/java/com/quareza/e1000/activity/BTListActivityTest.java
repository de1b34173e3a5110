/*
 * Each test launches the phone app next to one camera from the CameraNearby fixture and settles it
 * for 1500 ms before checking the pairing screen; tearDown closes the fixture. The tests act only
 * through visible texts and taps by text, then look at the row's state texts, the stored access
 * token and the activity stack.
 */
package com.quareza.e1000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.quareza.pbe_device_sdk.manager.database.DB;
import testsupport.CameraNearby;

/** Job 1: pairing screen, from the launcher to the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class BTListActivityTest {
    private CameraNearby mNearby;

    @Before
    public void setUp() {
        mNearby = new CameraNearby();
        mNearby.mPhone.launch();
        mNearby.mPhone.settle(1500);
    }

    @After
    public void tearDown() {
        mNearby.close();
    }

    @Test
    public void tapOnTheFoundCameraPairsItAndStartOpensTheMainTabs() {
        assertTrue(mNearby.mPhone.top() instanceof BTListActivity);
        // Found, not connecting yet: no state on the row.
        assertTrue(mNearby.mPhone.texts().contains(mNearby.mCamera.getId()));
        assertFalse(mNearby.mPhone.texts().contains("Connecting"));

        mNearby.mPhone.tap(mNearby.mCamera.getId());
        mNearby.mPhone.settle(2500);
        assertTrue(mNearby.mPhone.texts().contains("The camera is connected."));
        assertTrue(mNearby.mPhone.texts().contains("Connected"));
        // Pairing stores an access token under the camera's id, the same id the row shows.
        assertNotNull(DB.getInstance(mNearby.mApp).getUserTable().getAccessToken(mNearby.mCamera.getId()));

        mNearby.mPhone.tap("Start");
        assertTrue(mNearby.mPhone.top() instanceof MainActivity);
        // Start leaves exactly one activity in the task, so the pairing screen is not kept beneath
        // the main tabs.
        assertEquals(1, mNearby.mPhone.task().size());
    }

    @Test
    public void cameraSwitchedOffClearsTheConnectedRow() {
        mNearby.mPhone.tap(mNearby.mCamera.getId());
        mNearby.mPhone.settle(2500);
        assertTrue(mNearby.mPhone.texts().contains("Connected"));

        mNearby.mCamera.switchOff();
        // A long settle, so that losing the camera has run its course before the row is read.
        mNearby.mPhone.settle(10000);
        assertTrue(mNearby.mPhone.texts().contains("Searching for cameras…"));
        assertFalse(mNearby.mPhone.texts().contains("Connected"));
        assertFalse(mNearby.mPhone.texts().contains("Connecting"));
    }
}
