/*
 * Base for the app's fragments. onCreate fetches the BLEManager and WIFIManager from their
 * getInstance methods, and subclasses reach them through getBLEManager and getWifiManager.
 * getDeviceName builds a display name from the BLE connection. Its click and BLE listener methods
 * are left empty, so a subclass overrides only the ones it needs.
 */
package com.quareza.e1000.fragment.main;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManager;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.BLEManagerController;
import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment implements View.OnClickListener, BLEManagerController.ConnectStateListener {

	private BLEManager mBLEManager;
	private WIFIManager mWifiManager;

	protected BaseFragment() {
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both managers are fetched once per fragment creation, while the fragment is attached and
		// getContext is available.
		mBLEManager = BLEManager.getInstance(getContext());
		mWifiManager = WIFIManager.getInstance(getContext());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onClick(View v) {
	}


	/**
	 * With a connected device and a non-empty string from getConnectedDeviceMac, that string is
	 * returned. With no connected device, or a null or empty string, the fixed fallback name is
	 * returned, so callers never get null or empty.
	 */
	protected String getDeviceName() {
		if (getBLEManager().getClientHelper().getConnectedDevice() != null) {
			String device_name = getBLEManager().getConnectedDeviceMac();
			if (device_name == null || device_name.isEmpty()) {
				device_name = "LFBOLD";
			}
			return device_name;
		} else {
			return  "LFBOLD";
		}
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	protected BLEManager getBLEManager() {
		return mBLEManager;
	}

	protected WIFIManager getWifiManager() {
		return mWifiManager;
	}

	/**
	 * Empty, so a subclass that does not override it ignores BLE connection changes; the same
	 * holds for alerts and incoming messages below.
	 */
	@Override
	public void onBLEConnectState(BluetoothDevice device, String deviceMac, int deviceType, BLEManagerController.ConnectStateListener.STATE state) {
	}

	@Override
	public void onBLEAlert(BLEManagerController.ConnectStateListener.ALERT state) {
	}

	@Override
	public void receivedMessage(BluetoothDevice device, ConstantHelper.CommandCode commandCode, JSONObject jsonMessage) throws JSONException {
	}

}
