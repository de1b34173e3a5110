/*
 * Lists only media stored on the device, loading it through getMediaListFromLocal when the view is
 * created, on resume if the adapter is empty, and on refresh. The result arrives in
 * completedGetMediaList, which fills the adapter on the UI thread. Tapping a readable, non-empty
 * file opens the player. Deletion goes through MediaStore, directly on API 29 and below and
 * through a system confirmation on API 30 and above. Every deletion is reported with DELETE_ALL so
 * the other tabs drop the item too.
 */
package com.quareza.e1000.fragment.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quareza.e1000.R;
import com.quareza.e1000.activity.PlayerActivity;
import com.quareza.e1000.adapter.main.ContentsRecyclerAdapter;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.helper.Util;
import com.quareza.e1000.item.MediaContentItem;
import com.quareza.e1000.item.MediaListItem;
import com.quareza.e1000.model.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.quareza.pbe_device_sdk.manager.helper.PermissionHelper;

public class LocalMediaFragment extends MediaBaseFragment  {

    private static String TAG = LocalMediaFragment.class.getSimpleName();

    /**
     * Request code for the system delete confirmation; onActivityResult matches it.
     */
    private static final int REQUEST_CODE_DELETE = 10;

    /**
     * Set on each deleteSelectedItem call so the caller can be notified after a confirmed deletion
     * on API 30 and above.
     */
    private DeleteListener mDeleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaModel = new MediaModel(this);
        // The video map table is taken from the app database once, when the fragment is created.
        mVideoMapTable = NormalDB.getInstance(getContext()).getVideoMapTable();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(isAcceptedPermission()) {
            mMediaModel.getMediaListFromLocal(getContext().getContentResolver());
        }
    }

    private boolean isAcceptedPermission() {
        return PermissionHelper.getInstance().checkSelectedPermissionAccepted(getContext(), getPermissions());
    }

    @Override
    protected String[] getPermissions() {

        // API 33 and above use the split image and video read permissions; older versions use the
        // storage read and write permissions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }else {
            return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isAcceptedPermission() && !mAdapter.hasItemAlready()) {
            mMediaModel.getMediaListFromLocal(getContext().getContentResolver());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled player or a refused confirmation changes nothing.
        if(resultCode == Activity.RESULT_OK) {

            if(requestCode == REQUEST_CODE_PLAY) {

                int deletedPosition = data.getIntExtra("position", -1);

                if(deletedPosition != -1) {

                    // The item is looked up and removed by the position returned by the viewer.
                    MediaContentItem contentItem = mAdapter.getChildItem(deletedPosition);
                    if(contentItem != null) {

                        mMediaModel.deleteFromLocal(contentItem);
                        // DELETE_ALL is used because a local file removed here should also
                        // disappear from the combined list.
                        mListener.deletedItem(Listener.DELETE_ALL, contentItem.getParentItem().mDateTime, contentItem.getFilename());
                        mAdapter.deleteItem(deletedPosition);
                    }
                }
            }else if(requestCode == REQUEST_CODE_DELETE) {

                // The selection is read for notifications before the adapter removes it.
                for(MediaContentItem contentItem : mAdapter.getSelectedItem()) {
                    mListener.deletedItem(Listener.DELETE_ALL, contentItem.getParentItem().mDateTime, contentItem.getFilename());
                }
                mAdapter.deleteSelectedItem();

                if(mDeleteListener != null) {
                    mDeleteListener.deleted();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Unlike the combined tab, a refresh here only reloads the list and keeps Glide's memory
        // cache.
        refresh();
    }

    @Override
    public void refresh() {

        if(isAcceptedPermission() && getContext() != null) {
            mMediaModel.getMediaListFromLocal(getContext().getContentResolver());
        }
    }

    @Override
    public void refreshByDownloaded() {
        // Only the all-media tab is asked to refresh after a download.
        mListener.refreshByDownloaded(Listener.REFRESH_ALL);
    }

    @Override
    public void mode(int displayMode) {
        // Full-scale selection is always off here, whatever mode is chosen.
        mAdapter.selectedFullScale(false);
        super.mode(displayMode);
    }

    @Override
    public void deleteSelectedItem(DeleteListener listener) {
        mDeleteListener = listener;

        ContentResolver resolver = getContext().getContentResolver();
        ArrayList<Uri> uriList = new ArrayList<>();

        List<MediaContentItem> deletedItemList = mAdapter.getSelectedItem();
        for(MediaContentItem contentItem : deletedItemList) {

            // A selected item whose path is null or whose file is missing is skipped, with no
            // notification.
            if(contentItem.getFilePath() != null && new File(contentItem.getFilePath()).exists()) {
                Uri contentUri = ContentUris.withAppendedId(contentItem.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentItem.getMediaId());
                // On API 29 and below the MediaStore row is deleted at once and reported; from API
                // 30 the URI waits for one system confirmation.
                if(Build.VERSION.SDK_INT <= 29) {
                    resolver.delete(contentUri, null, null);
                    mListener.deletedItem(Listener.DELETE_ALL, contentItem.getParentItem().mDateTime, contentItem.getFilename());
                }else {
                    uriList.add(contentUri);
                }
            }
        }

        // With URIs to confirm, rows are removed only in onActivityResult after approval.
        // Otherwise the selection is removed and the caller notified at once.
        if(Build.VERSION.SDK_INT >= 30 && uriList.size() > 0) {

            try {
                PendingIntent pi = MediaStore.createDeleteRequest(resolver, uriList);
                startIntentSenderForResult(pi.getIntentSender(), REQUEST_CODE_DELETE, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            mAdapter.deleteSelectedItem();
            listener.deleted();
        }
    }

    @Override
    public void downloadedMedia(int type, String parentDate, String filename) {
        // The download details are ignored; the whole local list is reloaded.
        onRefresh();
    }

    @Override
    public void clickedItem(RecyclerView.Adapter adapter, int position, int mainPosition, int subPosition) {

        if(adapter instanceof ContentsRecyclerAdapter) {

            // The tapped position and item are recorded before the readability checks, so they
            // change even when playback is refused.
            mAdapterPosition = position;
            mClickedItem = mAdapter.getChildItem(position);

            // A file that cannot be read or has zero length gets a toast instead of opening the
            // player.
            if(mClickedItem != null && new File(mClickedItem.getFilePath()).canRead() && new File(mClickedItem.getFilePath()).length() > 0) {

                // Videos whose width and height fail Util.isSupportedResolution are not opened.
                if(mClickedItem.mViewType == MediaContentItem.VIEW_TYPE_VIDEO && !Util.isSupportedResolution(mClickedItem.mWidth, mClickedItem.mHeight)) {
                    Toast.makeText(getContext(), R.string.video_out_of_resolution, Toast.LENGTH_LONG).show();
                }else {
                    startActivityForResult(new Intent(getContext(), PlayerActivity.class).putExtra("item", mClickedItem).putExtra("position", position), REQUEST_CODE_PLAY);
                }
            }else {
                Toast.makeText(getContext(), R.string.cannot_play_video, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void completedGetMediaList(boolean isSuccess, ArrayList<MediaListItem> allList, ArrayList<MediaListItem> videoList, ArrayList<MediaListItem> photoList) {

        // Adapter updates are posted to the UI thread because the model can call back from another
        // thread.
        if(getContext() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The spinner stops even when loading failed; the adapter then keeps its
                    // previous lists.
                    mRefreshLayout.setRefreshing(false);

                    if (isSuccess) {
                        mAdapter.setAllList(allList);
                        mAdapter.setPhotoList(photoList);
                        mAdapter.setVideoList(videoList);
                        mAdapter.restoreBySelected();

                    }
                }
            });
        }
    }

    @Override
    public void completedDelete(boolean isSuccess, List<Long> removedIds, String path) {
        super.completedDelete(isSuccess, removedIds, path);

        // After a successful delete, scanning the path lets MediaStore drop the removed file.
        if(isSuccess && path != null) {
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        }
    }
}
