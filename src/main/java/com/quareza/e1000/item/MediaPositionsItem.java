package com.quareza.e1000.item;

import java.util.ArrayList;

/**
 * 상하위 아이템 인덱스 모음
 */
public class MediaPositionsItem {

	// Member Field

	public int mParentPosition;
	/**
	 * A copy of the given list, so later changes by the caller do not affect it. A null argument
	 * throws NullPointerException.
	 */
	public ArrayList<Integer> mChildPositions = new ArrayList<>();

	/**
	 * 생성자
	 *
	 * @param parentPosition 상위아이템 인덱스
	 * @param childPositions 하위아이템 인덱스 목록
	 */
	public MediaPositionsItem(int parentPosition, ArrayList<Integer> childPositions) {
		mParentPosition = parentPosition;
		mChildPositions.addAll(childPositions);
	}

}
