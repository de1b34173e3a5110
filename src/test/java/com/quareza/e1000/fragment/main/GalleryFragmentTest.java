/*
 * Runs the main activity against a simulated camera from CameraRig, with Wi-Fi Direct calls
 * shadowed. Setup writes three camera files, pairs, launches MainActivity and taps the second main
 * tab to reach GalleryFragment. Most tests tap the connect area, wait until the camera page lists
 * the files, then drive tabs, filter, dialogs, deletion or failure cases. CameraRig.idle and until
 * advance the looper and poll, because network replies arrive on other threads. Helpers find the
 * gallery's child pages by class and read the cell labels.
 */
package com.quareza.e1000.fragment.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.MainActivity;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.dialog.DownloadDialog;
import com.quareza.e1000.dialog.WifiEnableDialog;
import com.quareza.e1000.helper.MediaDataScanningHelper;
import com.quareza.e1000.fragment.gallery.AllMediaFragment;
import com.quareza.e1000.fragment.gallery.LocalMediaFragment;
import com.quareza.e1000.fragment.gallery.MediaBaseFragment;
import com.quareza.e1000.fragment.gallery.RemoteMediaFragment;
import com.quareza.e1000.view.TabContainerView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.camera.CameraNetwork;
import host.camera.CameraWifiDirect;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.restApi.item.MediaItem;
import kr.co.quareza.pbe_device_sdk.manager.restApi.media.DownloadHelper;
import kr.co.quareza.pbe_device_sdk.manager.restApi.media.MediaModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.CameraRig;

/**
 * Gallery job from the main screen: the camera holds two photos and a video; the gallery joins its
 * Wi-Fi Direct group over BLE and lists them by tab and filter, downloads one into the phone's
 * gallery and deletes one on the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
public class GalleryFragmentTest {
    // Gives each test a fresh directory for the camera's files, which is removed afterwards.
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CameraRig mRig;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private GalleryFragment mGallery;
    // Kept so the download test can compare the phone's copy byte for byte with the camera's
    // original.
    private File mNewestPhoto;

    @Before
    public void setUp() throws Exception {
        mRig = new CameraRig(mFolder.newFolder("camera"));
        // Two photos and one video are created; the lists below expect them as PHOTO, PHOTO,
        // VIDEO, with this newest photo first.
        mNewestPhoto = mRig.cameraFile("IMG_20240105_101010.jpg");
        mRig.cameraFile("IMG_20240104_090000.jpg");
        mRig.cameraFile("REC_20240103_080000.mp4");
        mRig.pair();

        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The second child of the main tab bar opens the gallery. The idle lets the fragment
        // attach before it is searched for.
        CameraRig.touch(((ViewGroup) mActivity.findViewById(R.id.main_tab)).getChildAt(1));
        CameraRig.idle(500);
        findGallery();
    }

    // Scans the activity's fragments and keeps the last GalleryFragment found. It must be called
    // again after recreation, since the old reference belongs to the destroyed activity.
    private void findGallery() {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GalleryFragment) mGallery = (GalleryFragment) fragment;
        }
    }

    @After
    public void tearDown() {
        // Closing the rig stops the camera simulation it started, so the next test begins with
        // none running.
        mRig.close();
    }

    @Test
    public void listsTheCameraByTabAndFilterDownloadsOneAndDeletesOne() throws Exception {
        // Tapping the connect area starts the BLE and Wi-Fi Direct join; listing completes only
        // later, hence the polling wait.
        CameraRig.touch(mGallery.getView().findViewById(R.id.touch_layout));
        CameraRig.until(() -> labels(page(RemoteMediaFragment.class)).size() == 3);

        assertTrue(CameraWifiDirect.isJoined());
        assertEquals(List.of("PHOTO", "PHOTO", "VIDEO"), labels(page(RemoteMediaFragment.class)));
        assertEquals(3, CameraRig.mediaCells(page(AllMediaFragment.class)).size());
        assertEquals(0, CameraRig.mediaCells(page(LocalMediaFragment.class)).size());

        Spinner filter = mGallery.getView().findViewById(R.id.content_selector);
        // Filter position 1 keeps photos and 2 keeps videos. Returning to 0 restores all three
        // rows for the steps below.
        filter.setSelection(1);
        CameraRig.idle(500);
        assertEquals(List.of("PHOTO", "PHOTO"), labels(page(RemoteMediaFragment.class)));
        filter.setSelection(2);
        CameraRig.idle(500);
        assertEquals(List.of("VIDEO"), labels(page(RemoteMediaFragment.class)));
        filter.setSelection(0);
        CameraRig.idle(500);

        // camera tab: tap the newest photo, agree to download it
        CameraRig.touch(((ViewGroup) mGallery.getView().findViewById(R.id.tab_container)).getChildAt(2));
        CameraRig.idle(500);
        // Index 0 is the newest photo, the file whose bytes are compared after the download.
        CameraRig.mediaCells(page(RemoteMediaFragment.class)).get(0).performClick();
        CameraRig.idle(500);
        DownloadDialog dialog = null;
        // The download dialog is shown on the gallery's child fragment manager, not the
        // activity's.
        for (Fragment fragment : mGallery.getChildFragmentManager().getFragments()) {
            if (fragment instanceof DownloadDialog) dialog = (DownloadDialog) fragment;
        }
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.base_dialog_agree).performClick();

        File downloaded = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/linkflow/LFBOLD/IMG_20240105_101010.jpg");
        // Waiting for one cell on the phone page means the download finished and the file was
        // scanned into the media store.
        CameraRig.until(() -> CameraRig.mediaCells(page(LocalMediaFragment.class)).size() == 1);
        assertArrayEquals(Files.readAllBytes(mNewestPhoto.toPath()), Files.readAllBytes(downloaded.toPath()));

        // camera tab: delete the video on the camera
        mGallery.getView().findViewById(R.id.delete_btn).performClick();
        CameraRig.idle(500);
        // Index 2 is the video, following the PHOTO, PHOTO, VIDEO order.
        View video = CameraRig.mediaCells(page(RemoteMediaFragment.class)).get(2);
        video.findViewById(R.id.checkbox).performClick();
        // The confirm action sits in the activity's bottom sheet, so it is looked up on the
        // activity.
        mActivity.findViewById(R.id.bottom_sheet_action).performClick();
        CameraRig.until(() -> labels(page(RemoteMediaFragment.class)).size() == 2);

        // the row goes at once; the camera's delete request answers on the network's own thread
        CameraRig.until(() -> !new File(mRig.mCameraFolder, "REC_20240103_080000.mp4").exists());
        assertEquals(List.of("PHOTO", "PHOTO"), labels(page(RemoteMediaFragment.class)));
    }

    @Test
    public void aListTheCameraRefusesKeepsTheListShown() {
        CameraRig.touch(mGallery.getView().findViewById(R.id.touch_layout));
        CameraRig.until(() -> labels(page(RemoteMediaFragment.class)).size() == 3);

        // the camera was reset and no longer knows the phone's token
        mRig.mCamera.mState.mTokens.clear();
        ((RemoteMediaFragment) fragment(RemoteMediaFragment.class)).onRefresh();    // pulled down
        CameraRig.idle(500);
        assertEquals(List.of("PHOTO", "PHOTO", "VIDEO"), labels(page(RemoteMediaFragment.class)));
    }

    @Test
    public void aDownloadTheCameraDropsEnds() {
        CameraRig.touch(mGallery.getView().findViewById(R.id.touch_layout));
        CameraRig.until(() -> labels(page(RemoteMediaFragment.class)).size() == 3);
        // Stopping the HTTP server makes the download request fail after the dialog is agreed.
        mRig.mHttp.stop();    // the camera's HTTP server goes away before the download
        CameraRig.touch(((ViewGroup) mGallery.getView().findViewById(R.id.tab_container)).getChildAt(2));
        CameraRig.idle(500);
        CameraRig.mediaCells(page(RemoteMediaFragment.class)).get(0).performClick();
        CameraRig.idle(500);
        for (Fragment fragment : mGallery.getChildFragmentManager().getFragments()) {
            if (fragment instanceof DownloadDialog) fragment.getView().findViewById(R.id.base_dialog_agree).performClick();
        }
        BooleanSupplier downloading = () -> mGallery.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MediaBaseFragment && ((MediaBaseFragment) f).isDownloading());
        // Downloading must be true at once after agree, then return to false once the failure ends
        // it; if it never cleared, the until below would not finish.
        assertTrue(downloading.getAsBoolean());
        CameraRig.until(() -> !downloading.getAsBoolean());
    }

    @Test
    public void aScanStartedDuringAnotherScansItsOwnFile() {
        // Two scans are started back to back on one helper, the second before the first has
        // completed.
        MediaDataScanningHelper helper = new MediaDataScanningHelper(mRig.mApp);
        List<String> done = new java.util.concurrent.CopyOnWriteArrayList<>();
        for (String name : List.of("IMG_20240105_101010.jpg", "IMG_20240104_090000.jpg")) {
            helper.start(new File(mRig.mCameraFolder, name).getPath(), new MediaDataScanningHelper.MediaDataScanningListener() {
                @Override
                public void mediaScannerConnected(MediaScannerConnection connection, String path) {
                    // Each listener scans the path it is handed, so the completed path shows which
                    // request the connection served.
                    connection.scanFile(path, null);
                }

                @Override
                public void completedScan(String path, Uri uri) {
                    done.add(name + " " + new File(path).getName());
                }
            });
        }
        CameraRig.until(() -> !done.isEmpty());
        // The one entry expected when first checked pairs the second request's name with its own
        // file.
        assertEquals(List.of("IMG_20240104_090000.jpg IMG_20240104_090000.jpg"), done);
    }

    @Test
    public void noVideoNamesHaveNoMapFlags() {
        // An empty name array must give an empty result array, not fail.
        assertEquals(0, NormalDB.getInstance(mRig.mApp).getVideoMapTable().hasMap(new String[0]).length);
    }

    @Test
    public void phoneWifiOffAsksToSwitchItOnAndLeavesTheCameraAlone() {
        ((WifiManager) mRig.mApp.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);

        CameraRig.touch(mGallery.getView().findViewById(R.id.touch_layout));
        // The long idle gives any connect attempt time to run, so the negative checks below are
        // meaningful.
        CameraRig.idle(3000);

        boolean asked = false;
        for (Fragment fragment : mGallery.getChildFragmentManager().getFragments()) {
            // Accumulates over all child fragments, so the order in which the dialog sits does not
            // matter.
            asked |= fragment instanceof WifiEnableDialog;
        }
        assertTrue(asked);
        // The camera's Wi-Fi stays off and no group is joined, so nothing was sent to it.
        assertFalse(mRig.mCamera.mState.mWifiEnabled);
        assertFalse(CameraWifiDirect.isJoined());
        assertEquals(0, labels(page(RemoteMediaFragment.class)).size());
    }

    @Test
    public void afterTheScreenIsRecreatedTheCameraTabStillLists() {
        // After recreate, the activity and gallery are fetched again and the connect tap is
        // repeated on the new views.
        mController.recreate();
        mActivity = mController.get();
        CameraRig.idle(500);
        findGallery();
        CameraRig.touch(mGallery.getView().findViewById(R.id.touch_layout));
        CameraRig.until(() -> labels(page(RemoteMediaFragment.class)).size() == 3);
    }

    @Test
    public void aSetTabWidthHoldsOnTheFirstLayout() {
        // The layout is inflated detached, only to get a TabContainerView to measure by hand.
        TabContainerView tabs = LayoutInflater.from(mActivity).inflate(R.layout.fragment_gallery, null).findViewById(R.id.tab_container);
        // Each item is an int array of three entries; the last is a string resource for the tab
        // label.
        tabs.setItems(List.of(new int[]{0, 0, R.string.all}, new int[]{0, 0, R.string.phone}));
        // The width is set before the first measure and layout, and must still be 200 after them
        // on a 1080-wide pass.
        tabs.setTabWidth(200);
        tabs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        tabs.layout(0, 0, 1080, 150);
        assertEquals(200, tabs.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void deletingFromThePlayerWithMoreThanAPageShownKeepsTheRest() throws Exception {
        // One generated JPEG is written into the media store 120 times to fill the phone page past
        // a single page.
        byte[] jpeg = Files.readAllBytes(CameraNetwork.writeMedia(mFolder.newFile("p.jpg"), mRig.mCamera.mState.mRecordSettings, 0).toPath());
        for (int i = 0; i < 120; i++) {
            ContentValues values = new ContentValues();
            // Minutes come from i / 60 and seconds from i % 60, so i = 61 gives 01 and 01, and all
            // 120 names differ.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, String.format("IMG_20240106_10%02d%02d.jpg", i / 60, i % 60));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/linkflow/LFBOLD/");
            Uri uri = mRig.mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = mRig.mApp.getContentResolver().openOutputStream(uri)) {
                out.write(jpeg);
            }
        }
        // Index 1 of the gallery tabs is the phone page; the refresh reloads it from the media
        // store.
        CameraRig.touch(((ViewGroup) mGallery.getView().findViewById(R.id.tab_container)).getChildAt(1));
        ((LocalMediaFragment) fragment(LocalMediaFragment.class)).onRefresh();    // pulled down
        RecyclerView local = page(LocalMediaFragment.class);
        CameraRig.until(() -> CameraRig.mediaCells(local).size() > 0);
        // Scrolling to position 100 makes the adapter load items beyond its first page before the
        // count is checked.
        local.scrollToPosition(100);
        CameraRig.mediaCells(local);
        CameraRig.idle(100);
        assertEquals(121, local.getAdapter().getItemCount());

        local.scrollToPosition(0);
        CameraRig.mediaCells(local).get(0).performClick();
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        // The player is stood in for by returning RESULT_OK with the same position it was opened
        // at, which the gallery handles as a deletion from the player.
        shadowOf(mActivity).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("position", play.getIntExtra("position", -1)));
        CameraRig.idle(500);
        // One row fewer, and cells still shown, means the delete did not drop the rows loaded
        // beyond the first page.
        assertEquals(120, local.getAdapter().getItemCount());
        assertFalse(CameraRig.mediaCells(local).isEmpty());
    }

    @Test
    public void sdkMediaCallsTheCameraRefusesOrCannotReachEndAsFailures() {
        CameraRig.touch(mGallery.getView().findViewById(R.id.touch_layout));
        CameraRig.until(() -> labels(page(RemoteMediaFragment.class)).size() == 3);
        // The token is taken while the camera still accepts it, then made stale by clearing the
        // camera's tokens.
        String token = BLEManager.getInstance(mRig.mApp).getAccessToken();
        MediaModel media = new MediaModel();
        List<Boolean> results = new ArrayList<>();

        // the camera was reset and no longer knows the phone's token
        mRig.mCamera.mState.mTokens.clear();
        media.getAllMediaList(token, 0, 10, new MediaModel.GetListener() {
            public void completedGetPhotoMedia(boolean result, ArrayList<MediaItem> list) { }
            public void completedGetVideoMedia(boolean result, ArrayList<MediaItem> list) { }
            public void completedGetAllMedia(boolean result, ArrayList<MediaItem> list) {
                results.add(result);
            }
        });
        // List, delete and download each add one result. The wait for three ensures all have
        // answered before checking that none succeeded.
        media.delete(token, List.of("1"), results::add);
        media.download(token, 1, ends(results));
        CameraRig.until(() -> results.size() == 3);
        assertFalse(results.contains(true));

        // With the server gone, a download that cannot connect must also report false through
        // endDownload.
        mRig.mHttp.stop();
        media.download(token, 1, ends(results));
        CameraRig.until(() -> results.size() == 4);
        assertFalse(results.contains(true));
    }

    // Builds a listener that writes into memory and records only the final result of each
    // download.
    private static DownloadHelper.DownloadListener ends(List<Boolean> results) {
        return new DownloadHelper.DownloadListener() {
            public OutputStream getCreatedFileOutputStream(DownloadHelper.Item item) {
                return new java.io.ByteArrayOutputStream();
            }
            public void needToDeleteFile(String path) { }
            public void beginDownload() { }
            public void progress(long downloaded, long total) { }
            public void endDownload(boolean result) {
                results.add(result);
            }
        };
    }

    // Returns the first child page of the given class; an AssertionError means the gallery is not
    // showing it.
    private Fragment fragment(Class<? extends MediaBaseFragment> type) {
        for (Fragment fragment : mGallery.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError(type + " not shown");
    }

    private RecyclerView page(Class<? extends MediaBaseFragment> type) {
        return fragment(type).getView().findViewById(R.id.recycler);
    }

    /** PHOTO / VIDEO as the camera's cells show them. */
    private static List<String> labels(RecyclerView recycler) {
        // The text of each cell's time view holds the PHOTO or VIDEO label.
        List<String> labels = new ArrayList<>();
        for (View view : CameraRig.mediaCells(recycler)) {
            labels.add(((TextView) view.findViewById(R.id.time)).getText().toString());
        }
        return labels;
    }

}
