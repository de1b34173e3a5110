/*
 * Shows a gallery that merges media stored on the device with media listed by a remote device, and
 * lets the user play, download or delete items. Loading is a chain of calls. getMediaFromLocal
 * reports to completedGetMediaFromLocal, which fills mAllItems. If Wi-Fi Direct is connected, the
 * remote list is fetched and completedGetMediaFromRemote merges it in through mergeContent. Either
 * way, makeFullList ends in completedGetMediaList, which fills the adapter on the UI thread. Local
 * items are deleted through MediaStore, with system confirmation on API 30 and above, and remote
 * items through the model using the BLE access token.
 */
package com.quareza.e1000.fragment.gallery;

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
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quareza.e1000.R;
import com.quareza.e1000.activity.PlayerActivity;
import com.quareza.e1000.adapter.main.ContentsRecyclerAdapter;
import com.quareza.e1000.dialog.DownloadDialog;
import com.quareza.e1000.helper.Util;
import com.quareza.e1000.item.MediaContentItem;
import com.quareza.e1000.item.MediaListItem;
import com.quareza.e1000.model.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.quareza.pbe_device_sdk.manager.Constant;
import kr.co.quareza.pbe_device_sdk.manager.helper.PermissionHelper;

public class AllMediaFragment extends MediaBaseFragment {

    private static final String TAG = AllMediaFragment.class.getSimpleName();

    /**
     * Working list for one load: completedGetMediaFromLocal refills it with the local items,
     * mergeContent adds the remote items, and it is then passed to makeFullList.
     */
    private final ArrayList<MediaContentItem> mAllItems = new ArrayList<>();

    /**
     * Request code for the system delete confirmation started by createDeleteRequest;
     * onActivityResult matches it.
     */
    private static final int REQUEST_CODE_DELETE = 10;

    /**
     * Set on each deleteSelectedItem call so onActivityResult can notify the caller after the user
     * confirms a deletion on API 30 and above.
     */
    private DeleteListener mDeleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is given this fragment as its callback, so results come back through the
        // completed* methods below.
        mMediaModel = new MediaModel(this);
        mDownloadDialog = new DownloadDialog();
        // The dialog reports the button the user pressed through clicked(which).
        mDownloadDialog.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mMediaModel != null && isAcceptedPermission()) {
            // Loads only when the adapter is empty, so returning from the player does not reload a
            // list already shown.
            if(!mAdapter.hasItemAlready()) {
                mMediaModel.getMediaFromLocal(getContext().getContentResolver());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled player or a refused delete confirmation leaves
        // the list and selection unchanged.
        if(resultCode == Activity.RESULT_OK) {

            if(requestCode == REQUEST_CODE_PLAY) {

                // The player returns the adapter position of the item deleted there; -1 (also the
                // value when the extra is absent) means nothing was deleted.
                int deletedPosition = data.getIntExtra("position", -1);

                if(deletedPosition != -1) {

                    MediaContentItem contentItem = mAdapter.getChildItem(deletedPosition);
                    if(contentItem != null) {

                        mMediaModel.deleteFromLocal(contentItem);
                        // Other tabs identify the item by its parent's mDateTime and its filename.
                        mListener.deletedItem(Listener.DELETE_LOCAL, contentItem.getParentItem().mDateTime, contentItem.getFilename());
                        mAdapter.deleteItem(deletedPosition);
                    }
                }
            }else if(requestCode == REQUEST_CODE_DELETE) {

                // The selection is read for notifications before the adapter removes the selected
                // rows.
                for(MediaContentItem contentItem : mAdapter.getSelectedItem()) {
                    mListener.deletedItem(Listener.DELETE_LOCAL, contentItem.getParentItem().mDateTime, contentItem.getFilename());
                }
                mAdapter.deleteSelectedItemOneByOne();

                if(mDeleteListener != null) {
                    mDeleteListener.deleted();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        if(getContext() != null) {
            // Clearing Glide's memory cache makes thumbnails load again instead of coming from
            // memory.
            Glide.get(getContext()).clearMemory();
            refresh();
        }
    }

    @Override
    public void refresh() {

        if(mMediaModel != null && getContext() != null) {

            if(isAcceptedPermission()) {
                mMediaModel.getMediaFromLocal(getContext().getContentResolver());
            }
        }
    }

    @Override
    public void refreshByDownloaded() {

        // A download changes both the all-media and the local tabs, so both are refreshed.
        mListener.refreshByDownloaded(Listener.REFRESH_ALL);
        mListener.refreshByDownloaded(Listener.REFRESH_LOCAL);
    }

    @Override
    public void refreshMediaList() {
        refresh();
    }

    @Override
    public void mode(int displayMode) {
        // Full-scale selection is on only in MODE_SELECT_DOWNLOAD.
        mAdapter.selectedFullScale(displayMode == ContentsRecyclerAdapter.MODE_SELECT_DOWNLOAD);
        super.mode(displayMode);
    }

    @Override
    public void clickedItem(RecyclerView.Adapter adapter, int position, int mainPosition, int subPosition) {

        // A local item that is readable and non-empty opens the player, unless it is a video with
        // an unsupported resolution. An unreadable local item shows a toast. A remote item not yet
        // on disk opens the download dialog. A remote item whose file already exists triggers a
        // rescan.
        if(adapter instanceof ContentsRecyclerAdapter) {
            MediaContentItem contentItem = mAdapter.getChildItem(position);
            if(contentItem != null) {
                if (contentItem.isSavedLocal()) {
                    if (new File(contentItem.getFilePath()).canRead() && new File(contentItem.getFilePath()).length() > 0) {
                        if(contentItem.mViewType == MediaContentItem.VIEW_TYPE_VIDEO && !Util.isSupportedResolution(contentItem.mWidth, contentItem.mHeight)) {
                            Toast.makeText(getContext(), R.string.video_out_of_resolution, Toast.LENGTH_LONG).show();
                        }else {
                            startActivityForResult(new Intent(getContext(), PlayerActivity.class).putExtra("item", contentItem).putExtra("position", position), REQUEST_CODE_PLAY);
                        }
                    }else {
                        Toast.makeText(getContext(), R.string.cannot_play_video, Toast.LENGTH_LONG).show();
                    }
                }else {

                    // The save location depends on the type: a video named a.mp4 maps to
                    // RECORD_SAVE_PATH + "a.mp4", and a picture to PICTURE_SAVE_PATH plus its
                    // name.
                    String storePath = contentItem.isVideo() ? Constant.RECORD_SAVE_PATH + contentItem.getFilename() : Constant.PICTURE_SAVE_PATH + contentItem.getFilename();

                    File downloadedFile = new File(storePath);

                    if (!downloadedFile.exists()) {
                        long remoteFileId;
                        String parentData;
                        String filename;
                        boolean isDownloading;

                        // With no download running, the tapped item becomes the tracked download
                        // (mAdapterPosition, mClickedItem, mDownloadingItem). Otherwise its
                        // details are read from the adapter and the tracked state is left alone.
                        if (!mIsDownloading) {

                            mAdapterPosition = position;
                            mClickedItem = contentItem;

                            mDownloadingItem.setRemoteFileId(mClickedItem.getRemoteFileId());
                            mDownloadingItem.setParentData(mClickedItem.getParentItem().mDate);
                            mDownloadingItem.setFilename(mClickedItem.getFilename());

                            remoteFileId = mClickedItem.getRemoteFileId();
                            parentData = mClickedItem.getParentItem().mDate;
                            filename = mClickedItem.getFilename();
                            isDownloading = mClickedItem.mIsDownloading;
                        } else {

                            remoteFileId = mAdapter.getChildItem(position).getRemoteFileId();
                            parentData = mAdapter.getParentDate(position);
                            filename = mAdapter.getChildItem(position).getFilename();
                            isDownloading = mAdapter.getChildItem(position).mIsDownloading;
                        }

                        // The dialog is not shown for an item that is already downloading.
                        if (!isDownloading) {
                            // The dialog takes the tapped row; while a download is running,
                            // mAdapterPosition still points at the active download.
                            mDownloadDialog.setInfo(position, remoteFileId, parentData, filename);
                            mDownloadDialog.show(getChildFragmentManager());
                        }

                    } else {

                        // The file is on disk but the list still shows it as remote, so MediaStore
                        // has not indexed it yet. A scan is requested, the list reloads after 100
                        // ms, and the user is asked to try again.
                        if(!contentItem.mIsDownloading) {

                            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(storePath))));
                            mMediaProviderHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMediaModel != null && isAcceptedPermission()) {
                                        mMediaModel.getMediaFromLocal(getContext().getContentResolver());
                                    }
                                }
                            }, 100);

                            Toast.makeText(getContext(), R.string.try_again_later, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void clicked(int which) {

        // Only which == 1 starts a download; any other button value does nothing.
        if(which == 1) {

            // The row is marked as downloading and its progress shown before download() runs; an
            // exception from download() is only printed.
            mAdapter.addDownloadItem(mDownloadDialog.getAdapterPosition(), mDownloadDialog.getDownloadItem());
            mAdapter.updateDownloadProgress(mDownloadDialog.getAdapterPosition());

            try {
                download();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void deleteSelectedItem(DeleteListener listener) {
        mDeleteListener = listener;

        ContentResolver resolver = getContext().getContentResolver();
        ArrayList<Uri> uriList = new ArrayList<>();

        List<MediaContentItem> deletedItemList = mAdapter.getSelectedItem();
        ArrayList<Long> removedIds = new ArrayList<>();

        for(MediaContentItem contentItem : deletedItemList) {

            if(contentItem.isSavedLocal()) {
                if (contentItem.getFilePath() != null && new File(contentItem.getFilePath()).exists()) {

                    Uri contentUri = ContentUris.withAppendedId(contentItem.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentItem.getMediaId());
                    if(Build.VERSION.SDK_INT <= 29) {
                        resolver.delete(contentUri, null, null);
                        mListener.deletedItem(Listener.DELETE_LOCAL, contentItem.getParentItem().mDateTime, contentItem.getFilename());
                    }else {
                        uriList.add(contentUri);
                    }
                }
            }else {
                // Remote deletions are reported to the listener before the remote request is made.
                removedIds.add(contentItem.getRemoteFileId());
                mListener.deletedItem(Listener.DELETE_REMOTE, contentItem.getParentItem().mDateTime, contentItem.getFilename());
            }
        }

        if(!removedIds.isEmpty()) {
            try {
                // The remote request needs the BLE manager's access token; a failure is printed
                // and the rows are still removed.
                mMediaModel.delete(getBLEManager().getAccessToken(), removedIds);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        // On API 30 and above with local URIs, remote rows are removed now and local rows wait for
        // the user's confirmation in onActivityResult. In every other case all selected rows are
        // removed and the caller is notified immediately.
        if(Build.VERSION.SDK_INT >= 30 && uriList.size() > 0) {

            mAdapter.deleteSelectedRemoteItem();

            try {
                PendingIntent pi = MediaStore.createDeleteRequest(resolver, uriList);
                startIntentSenderForResult(pi.getIntentSender(), REQUEST_CODE_DELETE, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            mAdapter.deleteSelectedItemOneByOne();
            listener.deleted();
        }
    }

    @Override
    public void downloadedMedia(int type, String parentDate, String filename) {

        // Reloads the local list so the downloaded file appears as local, then tells the local
        // tab.
        if(mMediaModel != null && isAcceptedPermission()) {
            mMediaModel.getMediaFromLocal(getContext().getContentResolver());
        }

        mListener.downloadedItem(Listener.REFRESH_LOCAL, type, parentDate, filename);
    }

    // The local list arrives on the model's worker thread and the remote one on the main thread;
    // both rebuild mAllItems, so one runs at a time.
    @Override
    public synchronized void completedGetMediaFromLocal(boolean isSuccess, ArrayList<MediaContentItem> contentItems) {
        mAllItems.clear();
        mAllItems.addAll(contentItems);
        // The caller's list is emptied after copying, so mAllItems holds the only list of these
        // items.
        contentItems.clear();

        Log.e(TAG, "completedGetMediaFromLocal - " + contentItems.size());

        // The remote list is requested only while Wi-Fi Direct is connected; otherwise the full
        // list is built from local items alone.
        if (getWifiDirectHelper().isConnected()) {

            if(mMediaModel != null) {
                try {
                    mMediaModel.getMediaFromRemote(getBLEManager().getAccessToken(), 0, 50000);
                }catch (Exception e) {
                    e.printStackTrace();
                    // Without the remote list the full list is built from the local items.
                    mMediaModel.makeFullList(mAllItems);
                }
            }

        } else {

            if(mMediaModel != null) {
                mMediaModel.makeFullList(mAllItems);
            }
        }
    }

    @Override
    public synchronized void completedGetMediaFromRemote(boolean isSuccess, ArrayList<MediaContentItem> contentItems) {

        // The tracked clicked item is dropped because the list is about to be rebuilt.
        mClickedItem = null;

        mergeContent(mAllItems, contentItems);

        if(mMediaModel != null) {
            mMediaModel.makeFullList(mAllItems);
        }

        mListener.loadedMediaList();
    }

    @Override
    public void completedGetMediaList(boolean isSuccess, ArrayList<MediaListItem> allList, ArrayList<MediaListItem> videoList, ArrayList<MediaListItem> photoList) {

        // Results can arrive off the main thread, so adapter changes are posted to the UI thread.
        if(getContext() != null) {

            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The refresh spinner stops whether or not loading succeeded; on failure the
                    // adapter keeps its previous lists.
                    mRefreshLayout.setRefreshing(false);

                    if (isSuccess) {
                        mAdapter.setAllList(allList);
                        mAdapter.setPhotoList(photoList);
                        mAdapter.setVideoList(videoList);
                        // Selection is restored only after all three lists are replaced.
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

    /**
     * Checks the permissions returned by getPermissions() for this fragment's context.
     */
    private boolean isAcceptedPermission() {
        return PermissionHelper.getInstance().checkSelectedPermissionAccepted(getContext(), getPermissions());
    }

    // Inserts newer remote items into the local list and links remote items that share a local item's timestamp.
    private void mergeContent(ArrayList<MediaContentItem> localList, ArrayList<MediaContentItem> remoteList) {

        // A null remote list leaves the local list unchanged.
        if(remoteList == null) {
            return;
        }

        // Each remote item newer than the current local item is inserted before it. local++ keeps
        // the same local item under examination, and remote-- rechecks the index the next remote
        // item moved into. Example with local [30,10] and remote [20,10,5]: 20 goes before 10, the
        // two 10s are linked, and 5 is appended, giving [30,20,10,5].
        for (int local = 0; local < localList.size(); local++) {

            for (int remote = 0; remote < remoteList.size(); remote++) {

                MediaContentItem localContent = localList.get(local);
                MediaContentItem remoteContent = remoteList.get(remote);

                if(localContent.mDateTime < remoteContent.mDateTime) {
                    localList.add(local, remoteContent);
                    remoteList.remove(remoteContent);
                    remote--;
                    local++;
                }else if(localContent.mDateTime == remoteContent.mDateTime) {
                    localContent.setSameRemoteItem(remoteContent);
                    remoteList.remove(remote);
                    remote--;
                }
            }
        }

        // Remote items never placed or linked are added at the end.
        localList.addAll(remoteList);
    }
}
