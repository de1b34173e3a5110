package com.quareza.e1000.item;

import android.bluetooth.BluetoothDevice;

/**
 * 기기 연결 상태 변경 알림 아이템
 */
public class NotifyStatusItem {

	// Static Field

	public static final int CONNECT_STATUS_DISCONNECT = 0;
	/**
	 * Connection states, from disconnected (0) through connected, connecting and finding. The
	 * value goes into mConnectStatus.
	 */
	public static final int CONNECT_STATUS_CONNECTED = 1;
	public static final int CONNECT_STATUS_CONNECTING = 2;
	public static final int CONNECT_STATUS_FINDING = 3;

	// Member Field

	/**
	 * 기기
	 */
	public BluetoothDevice mDevice;

	/**
	 * 연결방법
	 */
	public int mConnectType;

	/**
	 * 연결상태
	 */
	public int mConnectStatus;

	/**
	 * 생성자
	 *
	 * @param device 기기
	 * @param connectType 연결방법
	 * @param connectStatus 연결상태
	 */
	public NotifyStatusItem(BluetoothDevice device, int connectType, int connectStatus) {
		mDevice = device;
		mConnectType = connectType;
		mConnectStatus = connectStatus;
	}

}
