package com.quareza.e1000.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 미디어 목록
 */
public class MediaListItem implements Parcelable {

	// Member Field

	private SparseArray<MediaListItem> mMap = new SparseArray<>();

	/**
	 * 목록 데이터
	 */
	public ArrayList<MediaContentItem> mItems = new ArrayList<>();

	/**
	 * 기록일
	 */
	public String mDate;

	/**
	 * 기록일 시간
	 */
	public long mDateTime;

	/**
	 * 하위아이템 목록 체크표시 여부
	 */
	private boolean mIsChecked;

	/**
	 * 하위아이템 목록 체크박스 체크표시 개수
	 */
	public int mCheckedCnt;

	/**
	 * 생성자
	 */
	public MediaListItem() {
	}

	// Parcelable

	protected MediaListItem(Parcel in) {
		// Only date, time and check state are parceled. mItems and mMap are not, so a list read
		// from a parcel starts empty.
		mDate = in.readString();
		mDateTime = in.readLong();
		mIsChecked = (in.readByte() == 0) ? false : true;
		mCheckedCnt = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDate);
		dest.writeLong(mDateTime);
		dest.writeByte((byte) (mIsChecked ? 1 : 0));
		dest.writeInt(mCheckedCnt);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MediaListItem> CREATOR = new Creator<MediaListItem>() {
		@Override
		public MediaListItem createFromParcel(Parcel in) {
			return new MediaListItem(in);
		}

		@Override
		public MediaListItem[] newArray(int size) {
			return new MediaListItem[size];
		}
	};

	// Public Method

	/**
	 * 데이터 설정
	 *
	 * @param date 기록일
	 * @param dateTime 기록일 Epoch 시간
	 * @param items 추가할 목록 데이터
	 */
	public void setData(String date, long dateTime, ArrayList<MediaContentItem> items) {
		mDate = date;
		mDateTime = dateTime;
		// Appends, so calling this again adds to the items already in the list.
		mItems.addAll(items);
	}

	/**
	 * 다른 상위아이템 등록
	 *
	 * @param id 상위아이템 인덱스
	 * @param item 상위아이템
	 */
	public void addMap(int id, MediaListItem item) {
		mMap.put(id, item);
	}

	/**
	 * 등록된 다른 상위아이템 반환
	 *
	 * @param id 상위아이템 인덱스
	 * @return 상위아이템
	 */
	public MediaListItem getOtherParentItem(int id) {
		return mMap.get(id);
	}

	/**
	 * 미디어 목록 삭제
	 *
	 * @param id 아이템 인덱스
	 * @return 목록 개수
	 */
	public int remove(int id) {
		// Removes only the first item with a matching id, then returns how many remain. If no item
		// matches, the list is unchanged and its current size is returned.
		int count = mItems.size();
		for(int i = 0; i < count; i++) {
			if (mItems.get(i).getId() == id) {
				mItems.remove(i);
				break;
			}
		}

		return mItems.size();
	}

	/**
	 * 내부스토리지 목록 하위아이템 체크
	 *
	 * @param checked 체크여부
	 */
	public void setCheckLocal(boolean checked) {
		// Only items saved locally are touched and counted. Other items keep their check state,
		// and mCheckedCnt counts local items only.
		mIsChecked = checked;
		mCheckedCnt = 0;

		for(int i = mItems.size() - 1; i >= 0; i--) {
			MediaContentItem item = mItems.get(i);
			if (item.isSavedLocal()) {
				item.setIsChecked(checked);
				mCheckedCnt += (checked) ? 1 : 0;
			}
		}
	}

	/**
	 * 촬영영상 목록 하위아이템 체크
	 *
	 * @param checked 체크여부
	 */
	public void setCheckRemote(boolean checked) {
		mIsChecked = checked;
		mCheckedCnt = 0;

		for(int i = mItems.size() - 1; i >= 0; i--) {
			MediaContentItem item = mItems.get(i);
			// Items still downloading are skipped, both here and in addCheckRemoteCnt, so the two
			// counts stay consistent.
			if (!item.isSavedLocal() && !item.mIsDownloading) {
				item.setIsChecked(checked);
				mCheckedCnt += (checked) ? 1 : 0;
			}
		}
	}

	/**
	 * 전체 목록 하위아이템 체크
	 *
	 * @param checked 체크여부
	 */
	public void setCheckAll(boolean checked) {
		mIsChecked = checked;
		// Counts every item, including ones that are downloading or saved locally.
		mCheckedCnt = (checked) ? mItems.size() : 0;

		for(int i = mItems.size() - 1; i >= 0; i--) {
			MediaContentItem item = mItems.get(i);
			item.setIsChecked(checked);
		}
	}

	/**
	 * 체크 개수 추가
	 *
	 * @param checked 체크여부
	 */
	public void addCheckCnt(boolean checked) {
		// Assumes each call matches a real change in one child's check state. The parent counts as
		// checked only when the count equals the full item count.
		mCheckedCnt += checked ? 1 : -1;
		mIsChecked = (mCheckedCnt == mItems.size());
	}

	/**
	 * 내부스토리지 체크 개수 추가
	 *
	 * @param checked 체크여부
	 */
	public void addCheckLocalCnt(boolean checked) {
		mCheckedCnt += checked ? 1 : -1;

		int chkCount = 0;
		for(MediaContentItem item : mItems) {
			if (item.isSavedLocal()) {
				chkCount++;
			}
		}

		// The parent counts as checked only when every locally saved item is checked. With no
		// local items, a count of 0 makes it checked.
		mIsChecked = (mCheckedCnt == chkCount);
	}

	/**
	 * 촬영영상 체크 개수 추가
	 *
	 * @param checked 체크여부
	 */
	public void addCheckRemoteCnt(boolean checked) {
		mCheckedCnt += checked ? 1 : -1;

		int chkCount = 0;
		for(MediaContentItem item : mItems) {
			if (!item.isSavedLocal() && !item.mIsDownloading) {
				chkCount++;
			}
		}

		mIsChecked = (mCheckedCnt == chkCount);
	}

	/**
	 * 내부스토리지 항목이 있는지 여부
	 *
	 * @return 내부스토리지 항목 존재 여부
	 */
	public boolean hasLocalCheckItem() {
		for(MediaContentItem item : mItems) {
			if (item.isSavedLocal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 촬영 영상 항목이 있는지 여부
	 *
	 * @return 촬영 영상 항목 존재 여부
	 */
	public boolean hasRemoteCheckItem() {
		for(MediaContentItem item : mItems) {
			// Unlike the remote check count, this also counts items that are still downloading.
			if (!item.isSavedLocal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 선택항목 목록 반환
	 *
	 * @param items 결과 리스트
	 */
	public void getCheckedItems(ArrayList<MediaContentItem> items) {
		// A null result list is ignored. Matches are appended, so the caller's existing entries
		// are kept.
		if (items == null) {
			return;
		}

		for(MediaContentItem item : mItems) {
			if (item.isChecked()) {
				items.add(item);
			}
		}
	}

	/**
	 * 선택항목 목록의 RemoteId 반환
	 *
	 * @return RemoteId 목록
	 */
	public List<DownloadItem> getCheckedItemRemoteIds() {
		List<DownloadItem> items = new ArrayList<>();

		for(MediaContentItem item : mItems) {
			if (item.isChecked()) {
				// Uses the remote id, which is -1 for items created without one.
				items.add(new DownloadItem(item.getRemoteFileId(), item.getFilename()));
			}
		}

		return items;
	}

	/**
	 * 선택항목 목록 인덱스 반환
	 *
	 * @param checkedPositions 인덱스 목록
	 */
	public void getCheckedItemPositions(ArrayList<Integer> checkedPositions) {
		if (checkedPositions == null) {
			return;
		}

		int count = mItems.size();
		for (int i = 0; i < count; i++) {
			MediaContentItem item = mItems.get(i);
			if (item.isChecked()) {
				// Indexes refer to positions in mItems at call time and become stale after remove.
				checkedPositions.add(i);
			}
		}
	}

	/**
	 * 체크 표시 여부 반환
	 *
	 * @return 체크 표시 여부
	 */
	public boolean isChecked() {
		return mIsChecked;
	}

}
