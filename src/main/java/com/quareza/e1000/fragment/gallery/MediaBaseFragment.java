/*
 * Base fragment that shows media in a three-column grid with full-width date headers, switches
 * between browse and selection modes, and downloads queued remote files one at a time into device
 * storage. multipleDownload or a subclass fills mDownloadingItem and calls download, which hands a
 * listener to mMediaModel.download; that listener's callbacks move progress into the adapter row
 * held in mClickedItem at mAdapterPosition. When a stored file finishes its media scan,
 * completedScan picks the next queued item and calls download again, and after the last one it
 * posts a delayed refresh. mIsDownloading, mClickedItem, mAdapterPosition and mDownloadingItem are
 * shared by all these callbacks. onCreate and onViewCreated must run before any adapter-facing
 * method, and mMediaModel must be non-null before a download starts.
 */
package com.quareza.e1000.fragment.gallery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quareza.e1000.R;
import com.quareza.e1000.adapter.main.ContentsRecyclerAdapter;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.VideoMapTable;
import com.quareza.e1000.dialog.BaseDialogFragment;
import com.quareza.e1000.dialog.DownloadDialog;
import com.quareza.e1000.helper.MediaDataScanningHelper;
import com.quareza.e1000.item.DownloadItem;
import com.quareza.e1000.item.DownloadingItem;
import com.quareza.e1000.item.MediaContentItem;
import com.quareza.e1000.item.MediaListItem;
import com.quareza.e1000.listener.ItemClickListener;
import com.quareza.e1000.model.MediaModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kr.co.quareza.pbe_device_sdk.manager.Constant;
import kr.co.quareza.pbe_device_sdk.manager.helper.PhotoProviderHelper;
import kr.co.quareza.pbe_device_sdk.manager.helper.VideoProviderHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.helper.WifiDirectHelper;
import kr.co.quareza.pbe_device_sdk.manager.restApi.media.DownloadHelper;

/**
 * Most list, mode and download methods use mAdapter, mRecyclerView, mRefreshLayout or mListener
 * without null checks, so they need the view to exist and a listener to be set; the refresh,
 * list-loaded and downloaded hooks are empty here for subclasses to fill.
 */
public class MediaBaseFragment extends Fragment implements BaseDialogFragment.DialogBtnClickListener,
        SwipeRefreshLayout.OnRefreshListener, ItemClickListener, MediaModel.Listener,
        ContentsRecyclerAdapter.DownloadFoundListener {
    private static final String TAG = "MediaBaseFragment";

    public static final int RESPONSE_CODE_DELETE = 11;
    protected static final int REQUEST_CODE_PLAY = 1000;

    /**
     * Selects the MediaStore collection, MIME type and relative path in getMediaOutputStream; the
     * download path only passes TYPE_VIDEO or TYPE_PHOTO.
     */
    private enum STORE_TYPE {
        TYPE_VIDEO,
        TYPE_PHOTO,
        TYPE_FILE,
    }

    /**
     * Set by the host; longClicked, updateSelectedCnt and mode call it without a null check.
     */
    protected Listener mListener;
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Callbacks the fragment reports to its host; of these, this class itself calls only
     * longClicked and updateSelectedCnt.
     */
    public interface Listener {
        int DELETE_ALL = 10;
        int DELETE_LOCAL = 11;
        int DELETE_REMOTE = 12;
        int REFRESH_ALL = 13;
        int REFRESH_LOCAL = 14;

        void refreshByDownloaded(int type);
        void longClicked();
        void updateSelectedCnt(int cnt);
        void loadedMediaList();
        void deletedItem(int type, long dateTime, String filename);
        void downloadedItem(int type, int mediaType, String date, String filename);
    }

    /**
     * Both provider helpers and the video map table are created in onCreate from the fragment's
     * context.
     */
    protected PhotoProviderHelper mPhotoProviderHelper;
    protected VideoProviderHelper mVideoProviderHelper;
    protected VideoMapTable mVideoMapTable;

    protected SwipeRefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected ContentsRecyclerAdapter mAdapter;
    protected MediaModel mMediaModel;
    /**
     * Adapter position of the row whose progress is shown; clearDownload sets it to -1, and
     * completedScan moves it to the next queued row.
     */
    protected int mAdapterPosition;

    protected MediaDataScanningHelper mMediaScanHelper;

    /**
     * True from beginDownload until endDownload; download returns at once while it is set, so only
     * one transfer runs at a time.
     */
    protected boolean mIsDownloading;
    /**
     * Step for progress redraws: a row redraws only when percent % this == 0. foundDownloadItem
     * sets it to 1 so the next callback redraws a rebound row whatever its percent, e.g. 37; after
     * that redraw it returns to 5, so 38 is skipped and 40 redraws.
     */
    protected int mDownloadingProgress = 5;
    protected DownloadDialog mDownloadDialog;

    /**
     * Remote id, parent date and filename of the current transfer; it is reused for every file and
     * cleared after each completed scan.
     */
    protected DownloadingItem mDownloadingItem = new DownloadingItem();
    /**
     * Row object mirroring the current transfer's progress; null when no row is bound, in which
     * case callbacks still run but update no row.
     */
    protected MediaContentItem mClickedItem;

    protected static final int MSG_REFRESH_RECYCLER_VIEW = 10;
    /**
     * Bound to the main looper so refreshByDownloaded runs on the UI thread; completedScan sends
     * the message 1500 ms after the queue empties.
     */
    protected Handler mMediaProviderHandler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_REFRESH_RECYCLER_VIEW) {
                refreshByDownloaded();
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getContext is read without a check, which holds here because onCreate runs while the
        // fragment is attached.
        mVideoMapTable = NormalDB.getInstance(getContext()).getVideoMapTable();
        mVideoProviderHelper = new VideoProviderHelper(getContext().getContentResolver());
        mPhotoProviderHelper = new PhotoProviderHelper(getContext().getContentResolver());
        mMediaScanHelper = MediaDataScanningHelper.getInstance(getContext().getApplicationContext());
        // Creates the save directories before any download tries to write into them.
        Constant.makeDir();
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contents, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRefreshLayout = view.findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = view.findViewById(R.id.recycler);
        // With change animations off, a rebound row redraws in place instead of cross-fading.
        SimpleItemAnimator animator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        if(animator != null)
            animator.setSupportsChangeAnimations(false);
        // Three columns; a date panel spans all 3 for a full-width header and every media cell
        // takes 1, e.g. a header followed by four items yields a header row, a row of 3 and a row
        // of 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // date format에 해당하는 position인지 확인
                if(mAdapter.isDatePanel(position)) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        // The span lookup reads mAdapter only at layout time, and it is assigned here before the
        // layout manager and adapter are attached, so layout never sees it null.
        mAdapter = new ContentsRecyclerAdapter(getContext(), this, this);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        // Only stops the spinner; reloading is left to subclasses.
        if (mRefreshLayout != null)
            mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void clicked(int type) {
        // Only dialog button type 1 starts a deletion; other types are ignored, and no delete
        // listener is passed.
        if(type == 1) {
            deleteSelectedItem(null);
        }
    }

    @Override
    public void longClicked() {
        mListener.longClicked();
    }

    @Override
    public void clickedItem(RecyclerView.Adapter adapter, int position, int mainPosition, int subPosition) {}

    @Override
    public void updateSelectedCnt() {
        mListener.updateSelectedCnt(mAdapter.getSelectedCnt());
    }

    @Override
    public void updateItemList(final int positionStart, final int itemCount) {
        // Posting runs the insert notification later on the UI thread through the recycler's
        // queue.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyItemRangeInserted(positionStart, itemCount);
            }
        });
    }

    protected BLEManager getBLEManager() {
        return BLEManager.getInstance(getContext());
    }

    protected WifiDirectHelper getWifiDirectHelper() {
        return getWifiManager().getWifiDirectHelper();
    }

    protected WIFIManager getWifiManager() { return WIFIManager.getInstance(getContext()); }

    public void setNestedScrollState(boolean state) {
        // The null check lets the host call this before the view exists.
        if(mRecyclerView != null)
            mRecyclerView.setNestedScrollingEnabled(state);
    }

    /**
     * Moves checked items into the adapter's queue and starts the first one; a position of -1
     * means nothing was queued and nothing starts. The three copied fields are what the download
     * callbacks later read.
     */
    public void multipleDownload() {
        if(mAdapter == null) return;
        mAdapter.moveSelectedItemsToDownload();

        int position = mAdapter.getNextDownloadItemPosition();
        if(position != -1) {
            mAdapterPosition = position;
            mClickedItem = mAdapter.getChildItem(mAdapterPosition);
            mDownloadingItem.setRemoteFileId(mClickedItem.getRemoteFileId());
            mDownloadingItem.setParentData(mClickedItem.getParentItem().mDate);
            mDownloadingItem.setFilename(mClickedItem.getFilename());
            try {
                download();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the bound row, empties the queue and returns to MODE_NONE; mIsDownloading is not
     * touched, so a running transfer keeps going and its callbacks find no row to update.
     */
    public void clearDownload() {
        if(mAdapter == null) return;
        mAdapterPosition = -1;
        mClickedItem = null;
        mAdapter.clearDownloadItems();
        mAdapter.setMode(ContentsRecyclerAdapter.MODE_NONE);
    }

    /**
     * Rebinds the current transfer to a row after the list is rebuilt; it acts only when no row is
     * bound and the found remote id matches the one being downloaded.
     */
    @Override
    public void foundDownloadItem(int adapterPosition, int mainPosition, int subPosition, long remoteFileId) {
        // 다운로드 아이템이 없을 때
        if(mClickedItem == null) {
            if(mDownloadingItem.getRemoteFileId() != remoteFileId)
                return;

            // The match must still be queued under the row's parent date; otherwise the row stays
            // unbound.
            List<DownloadItem> redownloadItems = mAdapter.getDownloadItems(mAdapter.getParentDate(adapterPosition));
            for(DownloadItem item: redownloadItems) {
                if(item.getRemoteFileId() == remoteFileId) {
                    mAdapterPosition = adapterPosition;
                    mDownloadingProgress = 1;
                    mClickedItem = mAdapter.getChildItem(adapterPosition);

                    break;
                }
            }
        }
    }

    protected void download() {
        // Guard that keeps one transfer at a time; a later call during a transfer is dropped, not
        // queued.
        if(mIsDownloading)
            return;

        try {
            downloadMedia(false, null);
        } catch (Exception e) {
            e.printStackTrace();
            // The transfer never began, so its row no longer shows as downloading.
            if(mClickedItem != null) mClickedItem.setIsDownloading(false);
            // Takes the file out of the queue so it is not retried, then redraws the row at
            // mAdapterPosition.
            mAdapter.removeDownloadItem(mDownloadingItem.getParentDate(), mDownloadingItem.getRemoteFileId());
            mAdapter.updateDownloadProgress(mAdapterPosition);
        }
    }

    /**
     * hasMap and location only matter after a video is scanned; download always passes false and
     * null, so no map row is written on that path.
     */
    private void downloadMedia(boolean hasMap, double[] location) throws Exception {
        Log.e(TAG, "downloadMedia");
        // Starts the transfer for mDownloadingItem's remote id with the BLE access token; the
        // anonymous listener below receives all its events.
        mMediaModel.download(getBLEManager().getAccessToken(), mDownloadingItem.getRemoteFileId(), new DownloadHelper.DownloadListener() {
            @Override
            public void beginDownload() {
                mIsDownloading = true;
                if(mClickedItem != null) {
                    mClickedItem.setIsDownloading(true);
                    // The Wi-Fi manager is told a media transfer is running only when a row is
                    // bound; endDownload clears it under the same condition.
                    getWifiManager().setDownloadingMediaFile(true);
                }
                mAdapter.updateDownloadProgress(mAdapterPosition);
            }

            @Override
            public void progress(long progress, long max) {
                if(max != -1) {
                    // The ratio is computed in float and truncated by the int cast, e.g. 512 of
                    // 2048 bytes gives 0.25 * 100 = 25, and 25 % 5 == 0 redraws the row.
                    int percent = (int) ((progress / (float)max) * 100);
                    if(percent % mDownloadingProgress == 0) {
                        if (mClickedItem != null) {
                            mClickedItem.setDownloadProgress(percent);
                            mAdapter.updateDownloadProgress(mAdapterPosition);
                        }
                        mDownloadingProgress = 5;
                    }

                    // 50%에서 와이파이 연결 타임아웃 연장
                    if(percent == 50) {
                        // Each callback whose truncated percent is exactly 50 calls this, so a
                        // file can request the longer timeout more than once.
                        updateWifiConnectTimeout();
                    }
                } else {
                    if(mClickedItem != null) {
                        mClickedItem.setDownloadProgress(-1);
                        mAdapter.updateDownloadProgress(mAdapterPosition);
                    }
                }
            }

            @Override
            public void endDownload(boolean isStoreFile) {
                // The flag is cleared first so the download call chained from completedScan is not
                // rejected by the guard in download.
                mIsDownloading = false;
                mAdapter.removeDownloadItem(mDownloadingItem.getParentDate(), mDownloadingItem.getRemoteFileId());
                if(mClickedItem != null) {
                    mClickedItem.setDownloadProgress(0);
                    mClickedItem.setIsDownloading(false);
                    getWifiManager().setDownloadingMediaFile(false);
                }
                mAdapter.updateDownloadProgress(mAdapterPosition);

                // After a video, its GPX file is requested by the same filename; any failure there
                // is only logged and does not stop the queue.
                if(mDownloadingItem.isVideo()) {
                    try {
                        mMediaModel.downloadGpxFile(getBLEManager().getAccessToken(), mDownloadingItem.getFilename(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Once the fragment is detached nothing is scanned or chained, so the rest of the
                // queue stays in the adapter.
                if(getContext() == null) {
                    return;
                }

                // When the file was not stored there is no scan, so completedScan never runs and
                // the next queued file is not started from here.
                if(isStoreFile) {
                    String path = mDownloadingItem.isVideo() ? Constant.RECORD_SAVE_PATH
                            : Constant.PICTURE_SAVE_PATH;
                    // Rebuilds the pre-Q file location: the save directory constant followed by
                    // the filename.
                    String filePath = path + mDownloadingItem.getFilename();
                    mMediaScanHelper.start(filePath, new MediaDataScanningHelper.MediaDataScanningListener() {
                        @Override
                        public void mediaScannerConnected(MediaScannerConnection scanner, String filePath) {
                            scanner.scanFile(filePath, null);
                        }

                        @Override
                        public void completedScan(String path, Uri contentUri) {
                            // 개별 다운로드 작업이 완료
                            int type = mDownloadingItem.isVideo() ? MediaContentItem.VIEW_TYPE_VIDEO : MediaContentItem.VIEW_TYPE_PHOTO;
                            // Reports the finished file through the subclass hook before
                            // mDownloadingItem is cleared below.
                            downloadedMedia(type, mDownloadingItem.getParentDate(), mDownloadingItem.getFilename());
                            if(type == MediaContentItem.VIEW_TYPE_VIDEO && location != null) {
                                mVideoMapTable.insert(mDownloadingItem.getFilename(), hasMap, location[0], location[1]);
                            }
                            // Cleared before the next item is copied in, so no field of the
                            // finished file is carried over.
                            mDownloadingItem.clear();

                            // A queued row in the current list is preferred; otherwise the
                            // adapter's next queued DownloadItem is used, which leaves
                            // mClickedItem and mAdapterPosition as they were.
                            int position = mAdapter.getNextDownloadItemPosition();
                            if(position != -1) {
                                mAdapterPosition = position;
                                mClickedItem = mAdapter.getChildItem(mAdapterPosition);
                                mDownloadingItem.setRemoteFileId(mClickedItem.getRemoteFileId());
                                mDownloadingItem.setParentData(mClickedItem.getParentItem().mDate);
                                mDownloadingItem.setFilename(mClickedItem.getFilename());
                                download();
                            } else {
                                DownloadItem downloadItem = mAdapter.getNextDownloadTarget();
                                if(downloadItem != null) {
                                    mDownloadingItem.setRemoteFileId(downloadItem.getRemoteFileId());
                                    mDownloadingItem.setParentData(downloadItem.getParentDate());
                                    mDownloadingItem.setFilename(downloadItem.getFilename());
                                    download();
                                }
                            }

                            // When the queue is empty the list is refreshed after 1500 ms through
                            // the main-thread handler.
                            if(!mAdapter.hasDownloadItem()) {
                                mMediaProviderHandler.sendEmptyMessageDelayed(MSG_REFRESH_RECYCLER_VIEW, 1500);
                            }
                        }
                    });
                }
            }

            @Override
            public OutputStream getCreatedFileOutputStream(DownloadHelper.Item item) throws FileNotFoundException {
                boolean isVideo = mDownloadingItem.isVideo();
                Log.e(TAG, "get created file output stream - " + mDownloadingItem.getFilename() + ", " + mDownloadingItem.isVideo());
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    STORE_TYPE type = isVideo ? STORE_TYPE.TYPE_VIDEO : STORE_TYPE.TYPE_PHOTO;
                    return getMediaOutputStream(type, mDownloadingItem.getFilename(), item);
                } else {
                    try {
                        // item.mPath receives the full path, here the save directory plus
                        // filename, and on Q and later the path read back from MediaStore.
                        item.mPath = isVideo ? Constant.RECORD_SAVE_PATH : Constant.PICTURE_SAVE_PATH;
                        item.mPath += mDownloadingItem.getFilename();
                        File downloadedFile = new File(item.mPath);
                        if(downloadedFile.exists()) {
                            downloadedFile.delete();
                        }

                        if(downloadedFile.createNewFile()) {
                            return new FileOutputStream(downloadedFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            public void needToDeleteFile(String path) {
                if(path == null || getContext() == null) return;
                File file = new File(path);
                if(file.exists()) file.delete();
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        });
    }

    private void downloadGPS() throws Exception {
    }

    /**
     * Inserts a new MediaStore row in the chosen collection and opens a stream to it. If insert
     * returns null, requireNonNull throws a NullPointerException.
     */
    private OutputStream getMediaOutputStream(STORE_TYPE type, String title, DownloadHelper.Item item) throws FileNotFoundException {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        Uri collection = null;
        Uri url = null;

        switch (type) {
            case TYPE_FILE:
                values.put(MediaStore.Images.Media.DISPLAY_NAME, title + ".txt");
                values.put(MediaStore.Images.Media.MIME_TYPE, "text/plain");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Constant.GPS_SAVE_PATH);
                collection = MediaStore.Files.getContentUri("external");
                url = resolver.insert(collection, values);
                break;
            case TYPE_PHOTO:
                values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Constant.PICTURE_SAVE_PATH);
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                url = resolver.insert(collection, values);
                break;
            case TYPE_VIDEO:
                values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Constant.RECORD_SAVE_PATH);
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                url = resolver.insert(collection, values);
                break;
        }

        // The row's file path is read back from the DATA column and stored on item before the
        // stream is opened.
        item.mPath = getOriginalPath(getContext(), url);
        return resolver.openOutputStream(Objects.requireNonNull(url));
    }

    /**
     * Queries only the DATA column of the given URI and returns the first row's value; the cursor
     * is closed before returning.
     */
    public static String getOriginalPath(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        cursor.moveToNext();
        @SuppressLint("Range") String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        cursor.close();

        return path;
    }

    /**
     * After a list reload, finds the new row object for the running download and copies the flag
     * and progress onto it. Only the first group whose date equals the parent date is searched;
     * the break stops the outer loop whether or not the filename matched. It returns null when no
     * transfer runs or no row is bound.
     */
    protected MediaContentItem findDownloadingItem(ArrayList<MediaListItem> mediaItems) {
        if(!mIsDownloading || mClickedItem == null)
            return null;

        for(MediaListItem listItem : mediaItems) {
            if(!listItem.mDate.equals(mDownloadingItem.getParentDate()))
                continue;

            for(MediaContentItem mediaItem : listItem.mItems) {
                if(!mediaItem.getFilename().equals(mClickedItem.getFilename()))
                    continue;

                mediaItem.setIsDownloading(mIsDownloading);
                mediaItem.setDownloadProgress(mClickedItem.mDownloadProgress);
                return mediaItem;
            }
            break;
        }

        return null;
    }

    /**
     * Finds the item with the same filename in the other parent list given by the bound row's id,
     * and copies the download state onto it.
     */
    protected MediaContentItem findOtherSideItem() {
        if(mClickedItem == null)
            return null;

        MediaListItem listItem = mClickedItem.getParentItem();
        MediaListItem otherListItem = listItem.getOtherParentItem(mClickedItem.getId());
        for(MediaContentItem mediaItem : otherListItem.mItems) {
            if(!mediaItem.getFilename().equals(mClickedItem.getFilename()))
                continue;

            mediaItem.setIsDownloading(mIsDownloading);
            mediaItem.setDownloadProgress(mClickedItem.mDownloadProgress);
            return mediaItem;
        }

        return null;
    }

    /**
     * True while a transfer runs or the adapter still holds queued items; false before the view
     * and adapter exist.
     */
    public boolean isDownloading() {
        if(mAdapter == null)
            return false;
        else
            return mIsDownloading || mAdapter.hasDownloadItem();
    }

    public void setCheckedAll(boolean isChecked) {
        mAdapter.setCheckedAll(isChecked);
    }

    public boolean isSelectedAll() {
        return mAdapter.isSelectedAll();
    }

    public int getSelectedCnt() {
        return mAdapter.getSelectedCnt();
    }

    public void deleteSelectedItem(DeleteListener listener) {
        mAdapter.deleteSelectedItem();
    }

    public void updateWifiConnectTimeout() {
        // 10 * 60 * 60 * 1000 is 36,000,000, ten hours when read as milliseconds.
        getBLEManager().commandSetWifiStatusAsDelay(true, 10 * 60 * 60 * 1000);
    }

    public void refreshMediaList() {}
    public void completedGetMediaList(boolean isSuccess, ArrayList<MediaListItem> allList,
                                      ArrayList<MediaListItem> videoList, ArrayList<MediaListItem> photoList) {}
    public void completedGetMediaFromLocal(boolean isSuccess, ArrayList<MediaContentItem> localList) {}
    public void completedGetMediaFromRemote(boolean isSuccess, ArrayList<MediaContentItem> remoteList) {}
    /**
     * Shows a toast only on success; failures are silent here.
     */
    public void completedDelete(boolean isSuccess, List<Long> successList, String date) {
        if(isSuccess)
            Toast.makeText(getContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
    }

    public void refresh() {}

    /**
     * MODE_NONE re-enables swipe refresh and unchecks every item; any other mode disables swipe so
     * a pull cannot call onRefresh while selecting. Both paths reset the host's count to 0.
     */
    public void mode(int mode) {
        if(mode == ContentsRecyclerAdapter.MODE_NONE) {
            mRefreshLayout.setEnabled(true);
            mListener.updateSelectedCnt(0);
            mAdapter.setCheckedAll(false);
            mAdapter.setMode(mode);
        } else {
            mRefreshLayout.setEnabled(false);
            mListener.updateSelectedCnt(0);
            mAdapter.setMode(mode);
        }
    }

    public int getCurrentMode() {
        return mAdapter.getMode();
    }

    public void selectAll() {
        // Unbinding the row means progress callbacks skip row updates until foundDownloadItem
        // rebinds it.
        mClickedItem = null;
        mAdapter.select(ContentsRecyclerAdapter.SELECT_ALL);
        mRecyclerView.scrollToPosition(0);
    }

    public void selectPhoto() {
        mClickedItem = null;
        mAdapter.select(ContentsRecyclerAdapter.SELECT_PHOTO);
        mRecyclerView.scrollToPosition(0);
    }

    public void selectVideo() {
        mClickedItem = null;
        mAdapter.select(ContentsRecyclerAdapter.SELECT_VIDEO);
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Videos open the source string as a URI directly; images are looked up in MediaStore by path,
     * and if none matches the intent carries a null URI.
     */
    protected void showMediaContent(String src, boolean isVideo) {
        Uri resourceUri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(isVideo) {
            intent.setDataAndType(Uri.parse(src), "video/*");
        } else {
            resourceUri = getImageUri(src);
            intent.setDataAndType(resourceUri, "image/*");
        }

        startActivity(intent);
    }

    /**
     * Matches the _data column exactly against columnValue and builds a content URI from the first
     * row's id; it returns null when nothing matches or the query returns no cursor.
     */
    public Uri getImageUri(String columnValue) {
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                "_data=?",
                new String[]{columnValue}, null);

        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            @SuppressLint("Range") int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    public ArrayList<MediaContentItem> getSelectedItems() {
        return mAdapter.getSelectedItem();
    }

    public void deleteAsRange(long dateTime, String filename) {
        mAdapter.deleteAsRange(dateTime, filename);
    }

    public void submit() {
        // Only in delete-selection mode with nothing selected does it show a toast; otherwise it
        // does nothing here.
        if(mAdapter.getMode() == ContentsRecyclerAdapter.MODE_SELECT_DELETE) {
            if(mAdapter.getSelectedCnt() <= 0) {
                Toast.makeText(getContext(), R.string.select_none, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public int getMediaCount() {
        return mAdapter.getCount();
    }

    /**
     * Empty hooks; the handler message and completedScan call them, so subclasses decide what a
     * refresh or finished download does.
     */
    public void refreshByDownloaded() {}
    public void downloadedMedia(final int type, final String date, String filename) {}
    public interface DeleteListener {
        void deleted();
    }

    /**
     * Android 13 and later ask for the separate image and video read permissions; older versions
     * ask for external storage read and write.
     */
    protected String[] getPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                new String[] {
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO }
                :
                new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
    }
}
