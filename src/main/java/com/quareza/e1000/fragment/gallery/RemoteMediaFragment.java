/*
 * Shows the media list held on a device reached over Wi-Fi Direct and lets the user download or
 * delete its items. The list is requested through the MediaModel built in onCreate, on each
 * resume, refresh and successful delete. Only completedGetMediaList puts the answer into the
 * adapter's all, photo and video lists, on the UI thread. Tapping an item fills a DownloadDialog,
 * and confirming it with id 1 marks the item as downloading and runs download. Deletes and
 * downloads are passed on through mListener to the all and local pages.
 */
package com.quareza.e1000.fragment.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quareza.e1000.adapter.main.ContentsRecyclerAdapter;
import com.quareza.e1000.dialog.DownloadDialog;
import com.quareza.e1000.item.MediaContentItem;
import com.quareza.e1000.item.MediaListItem;
import com.quareza.e1000.model.MediaModel;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaFragment extends MediaBaseFragment {

	public RemoteMediaFragment() {
		super();

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built here, before any view exists, so the getMediaList call in onResume already finds a
		// model.
		mMediaModel = new MediaModel(this);

		mDownloadDialog = new DownloadDialog();
		mDownloadDialog.setListener(this);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pull to refresh stays off until getMediaList finds a live Wi-Fi Direct connection and
		// turns it on.
		mRefreshLayout.setEnabled(false);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Requesting here reloads the list every time the page comes back into view, not only on
		// first show.
		getMediaList();
	}

	@Override
	public void onRefresh() {
		if (getContext() != null) {
			// Glide's memory cache is cleared first so thumbnails load again instead of coming
			// from memory.
			Glide.get(getContext()).clearMemory();
			refresh();
		}
	}

	@Override
	public void refresh() {
		getMediaList();
	}

	@Override
	public void refreshByDownloaded() {
		// Both the all and the local pages are told, so each list of downloaded media picks up the
		// new file.
		mListener.refreshByDownloaded(Listener.REFRESH_ALL);
		mListener.refreshByDownloaded(Listener.REFRESH_LOCAL);
	}

	@Override
	public void mode(int mode) {
		// Any mode other than MODE_NONE turns on the adapter's full-scale selection, and this is
		// set before the base class handles the mode.
		mAdapter.selectedFullScale(ContentsRecyclerAdapter.MODE_NONE != mode);
		super.mode(mode);
	}

	public void enableRefresh(boolean enable) {
		if (mRefreshLayout != null) {
			mRefreshLayout.setEnabled(enable);
		}
	}

	public void clear() {
		if (mAdapter != null) {
			mAdapter.clear();
		}
	}

	/**
	 * Does nothing when there is no Wi-Fi Direct helper. When connected, it enables pull to
	 * refresh and asks the model for the list with the BLE access token. When not connected, it
	 * disables pull to refresh and empties the adapter so no list from an earlier connection stays
	 * on screen.
	 */
	public void getMediaList() {
		if (getWifiDirectHelper() != null) {
			if (getWifiDirectHelper().isConnected()) {

				if (mRefreshLayout != null) {
					mRefreshLayout.setEnabled(true);
				}
				if (mMediaModel != null) {
					try {
						// Nothing comes back from this call; the adapter gets new lists only in
						// completedGetMediaList.
						mMediaModel.getMediaList(getBLEManager().getAccessToken(), 0, 50000);
					} catch (Exception e) {
						e.printStackTrace();
						// No list will come, so a pull to refresh stops here.
						if (mRefreshLayout != null) {
							mRefreshLayout.setRefreshing(false);
						}
					}
				}
			} else {
				if (mRefreshLayout != null) {
					mRefreshLayout.setEnabled(false);
				}
				if (mAdapter != null) {
					mAdapter.clear();
				}
			}
		}
	}

	@Override
	public void refreshMediaList() {
		getMediaList();
	}

	@Override
	public void deleteSelectedItem(DeleteListener l) {
		// Filenames are sent for the all page one item at a time, before the adapter drops its
		// selection, because getParentItem is still needed for the date.
		ArrayList<MediaContentItem> list = this.mAdapter.getSelectedItem();
		// With two selected items, removedIds gets both remote ids and mListener.deletedItem runs
		// twice, once per item.
		int size = list.size();
		String[] selected_files = new String[size];
		ArrayList<Long> removedIds = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			selected_files[i] = list.get(i).getFilename();
			removedIds.add(list.get(i).getRemoteFileId());
			mListener.deletedItem(
					Listener.DELETE_ALL,
					list.get(i).getParentItem().mDateTime,
					list.get(i).getFilename());
		}

		try {
			// One request carries every selected id. If it throws, the adapter still drops the
			// items and l.deleted still runs.
			mMediaModel.delete(getBLEManager().getAccessToken(), removedIds);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mAdapter.deleteSelectedItem();
		l.deleted();
	}

	@Override
	public void clicked(int id) {
		switch (id) {
			case 0: {
			}
			break;

			case 1: {
				// The adapter marks the item at the dialog's stored position as downloading and
				// shows its progress before download runs. An exception from download is only
				// logged.
				mAdapter.addDownloadItem(mDownloadDialog.getAdapterPosition(), mDownloadDialog.getDownloadItem());
				mAdapter.updateDownloadProgress(mDownloadDialog.getAdapterPosition());

				try {
					download();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		}
	}

	@Override
	public void clickedItem(RecyclerView.Adapter adapter, int position, int mainPosition, int subPosition) {
		if (adapter instanceof ContentsRecyclerAdapter) {

			boolean isDownloading;
			long remote_file_id;
			String date_time;
			String filename;

			// With no download running, the tapped item becomes the current one, stored in
			// mAdapterPosition, mClickedItem and mDownloadingItem. While a download runs, those
			// fields keep describing the item in progress, and the dialog's values are read
			// straight from the adapter.
			if (!mIsDownloading) {
				mAdapterPosition = position;
				mClickedItem = mAdapter.getChildItem(position);
				mDownloadingItem.setRemoteFileId(mClickedItem.getRemoteFileId());
				mDownloadingItem.setParentData(mAdapter.getParentDate(position));
				mDownloadingItem.setFilename(mClickedItem.getFilename());

				remote_file_id = mClickedItem.getRemoteFileId();
				date_time = mAdapter.getParentDate(position);
				filename = mClickedItem.getFilename();
				isDownloading = mClickedItem.mIsDownloading;

			} else {
				remote_file_id = mAdapter.getChildItem(position).getRemoteFileId();
				date_time = mAdapter.getParentDate(position);
				filename = mAdapter.getChildItem(position).getFilename();
				isDownloading = mAdapter.getChildItem(position).mIsDownloading;
			}

			// A tap on an item that is already downloading opens no dialog.
			if (!isDownloading) {
				mDownloadDialog.setInfo(position,
						remote_file_id,
						date_time,
						filename);
				mDownloadDialog.show(getFragmentManager());
			}
		}
	}

	@Override
	public void completedGetMediaList(boolean success, ArrayList<MediaListItem> temp_all_list, ArrayList<MediaListItem> temp_video_list, ArrayList<MediaListItem> temp_photo_list) {
		// mClickedItem is cleared whether or not the request succeeded.
		mClickedItem = null;
		if (getContext() != null) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRefreshLayout.setRefreshing(false);
					if (success) {
						mAdapter.setAllList(temp_all_list);
						mAdapter.setPhotoList(temp_photo_list);
						mAdapter.setVideoList(temp_video_list);

						// Runs after all three lists are set, so the selection is restored against
						// the new data.
						mAdapter.restoreBySelected();
					}
				}
			});
		}
	}

	@Override
	public void completedDelete(boolean success, List<Long> remote_file_ids, String filename) {
		super.completedDelete(success, remote_file_ids, filename);
		if (success) {
			// A successful delete reloads the list so the view matches what remains on the device.
			getMediaList();
		}
	}

	@Override
	public void downloadedMedia(int type, String date, String filename) {
		// A finished download is reported to both the all and the local pages, as
		// refreshByDownloaded does.
		mListener.downloadedItem(Listener.REFRESH_ALL, type, date, filename);
		mListener.downloadedItem(Listener.REFRESH_LOCAL, type, date, filename);
	}

}
