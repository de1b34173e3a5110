/*
 * setUp gives a camera rig in a temporary folder one photo and one video and pairs with it; each
 * test builds MainActivity, opens the gallery tab and, in the first two, downloads one file
 * through the camera page's download dialog before opening it from the phone page. Activities the
 * app starts are not run by Robolectric, so each is built by hand from the intent it captured.
 * Fragments are looked up by type in a fragment manager, failing with an AssertionError that names
 * the type when none is shown.
 */
package com.quareza.e1000.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.dialog.DeleteDialog;
import com.quareza.e1000.dialog.DownloadDialog;
import com.quareza.e1000.fragment.gallery.LocalMediaFragment;
import com.quareza.e1000.fragment.gallery.RemoteMediaFragment;
import com.quareza.e1000.fragment.main.GalleryFragment;

import host.camera.CameraWifiDirect;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import testsupport.CameraRig;

/**
 * Media player (job 16): a photo and a video downloaded from the camera open from the gallery's
 * phone tab; detail, share and delete from the player's panel; the video plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
    // The dates in these names are the ones assertDetail expects, written 2024.01.05 and
    // 2024.01.03.
    private static final String PHOTO = "IMG_20240105_101010.jpg";
    private static final String VIDEO = "REC_20240103_080000.mp4";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CameraRig mRig;
    private MainActivity mMain;
    private GalleryFragment mGallery;
    // The intent that opened the player, kept so the player's result can be delivered back to
    // MainActivity for it.
    private Intent mPlay;

    @Before
    public void setUp() throws Exception {
        mRig = new CameraRig(mFolder.newFolder("camera"));
        mRig.cameraFile(PHOTO);
        mRig.cameraFile(VIDEO);
        mRig.pair();
    }

    /** Main screen, gallery tab. */
    private void openGallery() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 1 of the main tab bar is the gallery.
        CameraRig.touch(((ViewGroup) mMain.findViewById(R.id.main_tab)).getChildAt(1));
        CameraRig.idle(500);
        mGallery = find(mMain, GalleryFragment.class);
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    /** Gallery, camera tab: the cell at this position (newest first) is downloaded to the phone. */
    private void download(int position) {
        CameraRig.touch(mGallery.getView().findViewById(R.id.touch_layout));
        // Both camera files must load on the camera page before tab 2 of the gallery is opened.
        CameraRig.until(() -> CameraRig.mediaCells(page(RemoteMediaFragment.class)).size() == 2);
        CameraRig.touch(((ViewGroup) mGallery.getView().findViewById(R.id.tab_container)).getChildAt(2));
        CameraRig.idle(500);
        // Cells are newest first, so position 0 is the 2024.01.05 photo and 1 the 2024.01.03
        // video.
        CameraRig.mediaCells(page(RemoteMediaFragment.class)).get(position).performClick();
        CameraRig.idle(500);
        find(mGallery.getChildFragmentManager().getFragments(), DownloadDialog.class).getView().findViewById(R.id.base_dialog_agree).performClick();
        // Agreeing starts the download; it has finished once the phone page lists one file.
        CameraRig.until(() -> CameraRig.mediaCells(page(LocalMediaFragment.class)).size() == 1);
    }

    /** Gallery, phone tab: the one item opens in the player. */
    private PlayerActivity openFromPhoneTab() {
        CameraRig.touch(((ViewGroup) mGallery.getView().findViewById(R.id.tab_container)).getChildAt(1));
        CameraRig.idle(500);
        CameraRig.mediaCells(page(LocalMediaFragment.class)).get(0).performClick();
        mPlay = shadowOf(mMain).getNextStartedActivity();
        // The captured intent must name the player before it is used to build one.
        assertEquals(PlayerActivity.class.getName(), mPlay.getComponent().getClassName());
        return Robolectric.buildActivity(PlayerActivity.class, mPlay).setup().get();
    }

    /** The player's detail screen shows the item's name, date (as the gallery's headers) and resolution. */
    private static void assertDetail(PlayerActivity player, String name, String date, String resolution) {
        panel(player, R.id.detail);
        MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        RecyclerView rows = detail.findViewById(R.id.recycler);
        // Measuring and laying out by hand makes the list create its rows, so getChildAt returns
        // them; row 0 holds the name, 1 the date, 3 the resolution, and row 2 is not checked.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertEquals(name, ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
        assertEquals(date, ((TextView) rows.getChildAt(1).findViewById(R.id.value)).getText().toString());
        assertEquals(resolution, ((TextView) rows.getChildAt(3).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void photoFromTheCameraOpensWithDetailShareAndDelete() {
        openGallery();
        download(0);
        PlayerActivity player = openFromPhoneTab();
        // the photo is handed to the 360 library as a bitmap
        assertEquals(8, ((BitmapDrawable) player.findViewById(R.id.surface).getBackground()).getBitmap().getWidth());
        assertDetail(player, PHOTO, "2024.01.05", "8 x 8");

        panel(player, R.id.share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The photo is shared by a content URI under the app's own authority, not as a file path.
        assertEquals("com.quareza.e1000", shared.getAuthority());

        panel(player, R.id.delete);
        find(player, DeleteDialog.class).getView().findViewById(R.id.base_dialog_agree).performClick();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Robolectric does not hand a finished activity's result to its caller, so MainActivity
        // gets it here.
        shadowOf(mMain).receiveResult(mPlay, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        CameraRig.idle(500);
        // The photo must be gone from the folder downloads are saved to.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/linkflow/LFBOLD/" + PHOTO).exists());
    }

    @Test
    public void videoFromTheCameraPlays() {
        openGallery();
        download(1);
        PlayerActivity player = openFromPhoneTab();
        CameraRig.idle(100);
        player.findViewById(R.id.start_player).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_container).getVisibility());
        // The player keeps its MediaPlayer in a private field, read here by reflection.
        android.media.MediaPlayer media = org.robolectric.util.ReflectionHelpers.getField(player, "mMediaPlayer");
        assertTrue(media.isPlaying());

        // a held forward that the system cancels ends as a release does: playing again
        View forward = player.findViewById(R.id.video_forward);
        long now = android.os.SystemClock.uptimeMillis();
        forward.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        CameraRig.idle(50);
        // Holding forward pauses playback while the press lasts.
        assertFalse(media.isPlaying());
        forward.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertTrue(media.isPlaying());
        assertDetail(player, VIDEO, "2024.01.03", "1920 x 1080");
    }

    @Test
    public void emptyFileIsNotOpened() {
        // what a download that wrote nothing leaves in the phone's gallery
        ContentValues values = new ContentValues();
        // Same name and folder as a downloaded photo, so the phone page lists it like one, but no
        // bytes are ever written for it.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, PHOTO);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/linkflow/LFBOLD/");
        mRig.mPhone.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        openGallery();
        CameraRig.touch(((ViewGroup) mGallery.getView().findViewById(R.id.tab_container)).getChildAt(1));
        CameraRig.until(() -> CameraRig.mediaCells(page(LocalMediaFragment.class)).size() == 1);
        CameraRig.mediaCells(page(LocalMediaFragment.class)).get(0).performClick();
        // No activity was started at all; the toast below is the only response.
        assertNull(shadowOf(mMain).getNextStartedActivity());
        assertEquals(mMain.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
    }

    private RecyclerView page(Class<? extends Fragment> type) {
        // Throws through find() if the page of that type is not among the gallery's child
        // fragments.
        return find(mGallery.getChildFragmentManager().getFragments(), type).getView().findViewById(R.id.recycler);
    }

    // Opens the player's option panel and presses one entry, idling after each step so the panel
    // and its action settle.
    private static void panel(PlayerActivity player, int id) {
        player.findViewById(R.id.option).performClick();
        CameraRig.idle(100);
        find(player, com.quareza.e1000.dialog.ContentPanelDialog.class).getView().findViewById(id).performClick();
        CameraRig.idle(100);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            // The first match wins, and subclasses match too since isInstance is used.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

}
