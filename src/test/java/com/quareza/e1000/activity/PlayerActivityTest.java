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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.dialog.DeleteDialog;
import com.quareza.e1000.fragment.gallery.LocalMediaFragment;
import com.quareza.e1000.fragment.main.GalleryFragment;

import host.camera.CameraWifiDirect;

import java.io.File;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testsupport.CameraRig;

/** Media player (job 16): a phone item opens from the gallery; detail, share and delete from its panel; a video plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraWifiDirect.class, CameraWifiDirect.ShadowChannel.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
    private static final String FOLDER = "DCIM/linkflow/LFBOLD/";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CameraRig mRig;
    private MainActivity mMain;
    private GalleryFragment mGallery;

    @Before
    public void setUp() throws Exception {
        mRig = new CameraRig(mFolder.newFolder("camera"));
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    /** The phone's gallery holds this file (a photo of the given size, or a video of 4 s). */
    private File phoneFile(String name, byte[] content, int width, int height) throws Exception {
        boolean video = name.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, FOLDER);
        Uri uri = mRig.mPhone.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file = new File(android.os.Environment.getExternalStorageDirectory(), FOLDER + name);
        Files.write(file.toPath(), content);
        ContentValues size = new ContentValues();
        size.put("width", width);
        size.put("height", height);
        size.put("duration", video ? 4000 : 0);
        mRig.mPhone.update(uri, size, null, null);
        return file;
    }

    /** Main screen, gallery tab, phone tab: the one item's cell. */
    private View openPhoneTab() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraRig.touch(((ViewGroup) mMain.findViewById(R.id.main_tab)).getChildAt(1));
        CameraRig.idle(500);
        mGallery = find(mMain, GalleryFragment.class);
        CameraRig.touch(((ViewGroup) mGallery.getView().findViewById(R.id.tab_container)).getChildAt(1));
        CameraRig.idle(500);
        RecyclerView recycler = find(mGallery.getChildFragmentManager().getFragments(), LocalMediaFragment.class).getView().findViewById(R.id.recycler);
        CameraRig.until(() -> cells(recycler) > 0);
        return recycler.getChildAt(1);
    }

    @Test
    public void photoOpensFromTheGalleryWithDetailShareAndDelete() throws Exception {
        File photo = phoneFile("IMG_20240105_101010.jpg", Files.readAllBytes(mRig.cameraFile("IMG_20240105_101010.jpg").toPath()), 8, 8);
        openPhoneTab().performClick();
        Intent play = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // the photo is handed to the 360 library as a bitmap
        assertEquals(8, ((BitmapDrawable) player.findViewById(R.id.surface).getBackground()).getBitmap().getWidth());

        panel(player, R.id.detail);
        Intent detail = shadowOf(player).getNextStartedActivity();
        MediaDetailActivity detailActivity = Robolectric.buildActivity(MediaDetailActivity.class, detail).setup().get();
        RecyclerView rows = detailActivity.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertEquals("IMG_20240105_101010.jpg", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
        assertEquals("8 x 8", ((TextView) rows.getChildAt(3).findViewById(R.id.value)).getText().toString());

        panel(player, R.id.share);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.quareza.e1000", shared.getAuthority());

        panel(player, R.id.delete);
        find(player, DeleteDialog.class).getView().findViewById(R.id.base_dialog_agree).performClick();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        shadowOf(mMain).receiveResult(play, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        CameraRig.idle(500);
        assertFalse(photo.exists());
    }

    @Test
    public void videoPlaysOnTheMediaPlayer() throws Exception {
        File video = phoneFile("REC_20240105_101010.mp4", "video".getBytes(), 1920, 1080);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        openPhoneTab().performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        CameraRig.idle(100);

        player.findViewById(R.id.start_player).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_container).getVisibility());
        assertTrue(((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(player, "mMediaPlayer")).isPlaying());
    }

    @Test
    public void emptyFileIsNotOpened() throws Exception {
        phoneFile("IMG_20240105_101010.jpg", new byte[0], 8, 8);
        openPhoneTab().performClick();
        assertNull(shadowOf(mMain).getNextStartedActivity());
        assertEquals(mMain.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
    }

    private static void panel(PlayerActivity player, int id) {
        player.findViewById(R.id.option).performClick();
        CameraRig.idle(100);
        find(player, com.quareza.e1000.dialog.ContentPanelDialog.class).getView().findViewById(id).performClick();
        CameraRig.idle(100);
    }

    private static int cells(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        int cells = 0;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (recycler.getChildAt(i).findViewById(R.id.thumbnail) != null) cells++;
        }
        return cells;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

}
