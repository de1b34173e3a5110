/*
 * Reassembles BLE packets from a device into JSON messages and hands them to a Listener. parser
 * routes each packet by the type byte of the message's first packet: 13 marks a response, 12 a
 * notification. catchFullPayload reads the big-endian payload length from that header and gathers
 * payload across packets in shared fields. It also splits off bytes that begin the next message,
 * and parser's loop then handles them as a new packet. Since assembly state lives in fields,
 * packets must be fed in arrival order from one stream.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.parser;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper.ConstantHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BLEClientParser {

    /**
     * Kinds of scan data, chosen by scanDataParsing from the first byte.
     */
    protected enum SCAN_DATA_TYPE {
        TYPE_NONE,
        TYPE_BROADCAST,
        TYPE_BECOME_MASTER
    }

    /**
     * Callbacks for complete messages: responseData for type-13 responses, with the success flag,
     * command code and action; receivedData for type-12 notifications.
     */
    public interface Listener extends BLEListener {
        void responseData(boolean isSuccess, BluetoothDevice device, byte commandCode, byte action, JSONObject json) throws JSONException;
        void receivedData(BluetoothDevice device, byte commandCode, JSONObject json) throws JSONException;
    }

    private static final String TAG = "BLEClientParser";

    private final Listener mListener;

    /**
     * Payload length declared in the header of the message being assembled, kept across its
     * packets.
     */
    private int mTotalPayloadLength;
    /**
     * Payload bytes gathered so far for the current message; reset to zero once it is complete.
     */
    private int mPayloadLength;
    /**
     * True while a message's payload continues in later packets; the next packet is then taken as
     * raw payload with no header.
     */
    private boolean mIsPassCommand;
    /**
     * Payload chunks in arrival order, joined and cleared when the message completes.
     */
    private final ArrayList<byte[]> mFullPayload = new ArrayList<>();

    /**
     * Byte 1 of the first packet, kept so continuation packets reuse it.
     */
    private byte mCommandType;
    // First packet of the message being assembled: its type, command and action bytes
    private byte[] mHeader;

    public BLEClientParser(Listener listener) {
        mListener = listener;
    }

    public void connected(BluetoothDevice device, boolean isSucceeded) {
        mListener.onConnected(device, getConnectedDeviceMac(), isSucceeded);
    }

    /**
     * The base class returns null, so connected reports a null MAC unless a subclass overrides
     * this.
     */
    public String getConnectedDeviceMac() {
        return null;
    }

    protected void connecting(BluetoothDevice device, String macAddress) {
        mListener.onConnecting(device, macAddress);
    }

    protected void reconnecting(BluetoothDevice device, String macAddress, int retryCount) {
        mListener.onReconnecting(device, macAddress, retryCount);
    }

    protected void disconnected(BluetoothDevice device, String macAddress) {
        mListener.onDisconnected(device, macAddress);
    }

    /**
     * Empty hook, called with each complete notification before the listener gets it.
     */
    protected void innerReceivedParser(byte commandCode, JSONObject dataJSONObj) {
    }

    protected void innerResponseParser(boolean isSuccess, BluetoothDevice device, byte commandCode, byte action, JSONObject jsonObject) {
        Log.e(TAG, "response " + isSuccess + " / " + commandCode + " / " + jsonObject);
        // A successful reply to password pairing or token validation marks the link as connected.
        if ((commandCode == ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.MAKE_PAIRED_BY_PASSWORD)
                || commandCode == ConstantHelper.getReverseCommandKey(ConstantHelper.CommandCode.CHECK_VALIDATE_TOKEN)) && isSuccess) {
            connected(device, true);
        }
    }

    /**
     * data must hold at least one byte; 0x00 gives broadcast, 0x01 become-master and any other
     * value none.
     */
    protected SCAN_DATA_TYPE scanDataParsing(byte[] data) {
        if (data[0] == (byte) 0x00) {
            return SCAN_DATA_TYPE.TYPE_BROADCAST;
        } else if (data[0] == (byte) 0x01) {
            return SCAN_DATA_TYPE.TYPE_BECOME_MASTER;
        }
        return SCAN_DATA_TYPE.TYPE_NONE;
    }

    protected void parser(BluetoothDevice device,
                          byte[] data) throws JSONException {

        /* 1. 응답 또는 알림의 데이터 형식을 맞추어 json object 로 변경 */
        boolean isNotyetComplete;
        // Holds at most one leftover slice per pass: the bytes after a completed message, which
        // begin the next one.
        ArrayList<byte[]> restDataArray = new ArrayList<>();
        do {
            isNotyetComplete = false;

            // Packets shorter than two bytes are not parsed.
            if (data != null && data.length > 1) {

                /*
                 * mIsPassCommand 이 false 일때는 항상 첫번째에 들어옴
                 * mIsPassCommand 가 true 일때는 받은 데이터로 mTotalPayloadLength 를 채워버림
                 * 이어지는 packet 은 첫 packet(mHeader)의 종류대로 처리
                 */
                if (!mIsPassCommand) mHeader = data;
                // Responses carry the length at bytes 5 to 8 and the payload from byte 9. The
                // header check is skipped for continuation packets, which have no header.
                if (mHeader[0] == 13 && (mIsPassCommand || hasValidHeader(data, true))) {

                    byte[] payloadByte = catchFullPayload(data,
                            restDataArray,
                            true);

                    // Only a finished message is decoded; while mIsPassCommand stays true,
                    // payloadByte is null.
                    if (!mIsPassCommand) {
                        JSONObject jsonObject = new JSONObject(new String(payloadByte));
                        // byte 1 of a response (mCommandType) is the camera's success flag
                        mListener.responseData(mCommandType == 1,
                                device,
                                mHeader[3],
                                mHeader[4],
                                jsonObject);

                        innerResponseParser(mCommandType == 1,
                                device,
                                mHeader[3],
                                mHeader[4],
                                jsonObject);
                    }

                } else if (mHeader[0] == 12 && (mIsPassCommand || hasValidHeader(data, false))) {
                    // Notifications put the length at bytes 4 to 7 and the payload from byte 8;
                    // byte 1 is passed on as the command code.
                    byte[] payloadByte = catchFullPayload(data,
                            restDataArray,
                            false);

                    if (!mIsPassCommand) {
                        JSONObject jsonObject = new JSONObject(new String(payloadByte));
                        innerReceivedParser(mCommandType, jsonObject);
                        mListener.receivedData(device, mCommandType, jsonObject);
                    }
                }
            }

            /*
             * restDataArray는 한번에 두개 이상 들어올 수 없는 구조
             */
            if (!restDataArray.isEmpty()) {
                isNotyetComplete = true;
                // The leftover is parsed next as a fresh packet, so two messages packed into one
                // packet are both delivered.
                data = restDataArray.get(0).clone();
                restDataArray.clear();
            }

        } while (isNotyetComplete);
    }

    /**
     * Rejects a packet too short to hold the 4-byte length, or whose length reads negative, before
     * catchFullPayload reads the header.
     */
    private static boolean hasValidHeader(byte[] data, boolean isOnlyResponse) {
        int offsetHeader = isOnlyResponse ? 5 : 4;
        int offsetPayload = isOnlyResponse ? 9 : 8;
        if (data.length < offsetPayload) {
            Log.e(TAG, "packet shorter than header: " + data.length);
            return false;
        }
        // ByteBuffer reads big-endian by default.
        int totalPayloadLength = ByteBuffer.wrap(data, offsetHeader, 4).getInt();
        if (totalPayloadLength < 0) {
            Log.e(TAG, "invalid payload length: " + totalPayloadLength);
            return false;
        }
        return true;
    }

    // TODO 리팩토링 필요
    private byte[] catchFullPayload(byte[] data,
                                    ArrayList<byte[]> restDataArray,
                                    boolean isOnlyResponse) {
        int offsetHeader = 4;
        int offsetPayload = 8;

        if (isOnlyResponse) {
            offsetHeader = 5;
            offsetPayload = 9;
        }

        // Command type and total length come from the first packet only, because continuation
        // packets carry no header.
        mCommandType = mIsPassCommand ? mCommandType : data[1];
        mTotalPayloadLength = mIsPassCommand
                ? mTotalPayloadLength
                : ByteBuffer.wrap(data, offsetHeader, 4).getInt();

        // Bytes still missing for the message; only the continuation branches use this.
        int intOverFlowPayloadLength = mTotalPayloadLength - mPayloadLength;

        if (!mIsPassCommand) {
            // Example: a 15-byte response packet declaring 20 gives 15 - 9 = 6 payload bytes, so
            // 20 > 6 sets mIsPassCommand and all 6 are kept.
            mPayloadLength = data.length - offsetPayload;
            mIsPassCommand = mTotalPayloadLength > mPayloadLength;
            mFullPayload.add(mIsPassCommand
                    ? Arrays.copyOfRange(data, offsetPayload, data.length)
                    : Arrays.copyOfRange(data, offsetPayload, mTotalPayloadLength + offsetPayload));

            // If the packet holds more than the declared payload, the extra bytes start another
            // message and go to restDataArray.
            if (mTotalPayloadLength < mPayloadLength) {
                restDataArray.add(Arrays.copyOfRange(data, offsetPayload + mTotalPayloadLength, data.length));
            }
        } else if (intOverFlowPayloadLength > data.length) {
            mPayloadLength = mPayloadLength + data.length;
            mFullPayload.add(Arrays.copyOfRange(data, 0, data.length));
        } else if (intOverFlowPayloadLength <= data.length) {
            // Continuing the example, a 20-byte next packet finds 14 bytes missing: 14 are kept,
            // the other 6 go to restDataArray, and the message completes.
            mPayloadLength = mPayloadLength + intOverFlowPayloadLength;
            mFullPayload.add(Arrays.copyOfRange(data, 0, intOverFlowPayloadLength));

            restDataArray.add(Arrays.copyOfRange(data, intOverFlowPayloadLength, data.length));
            mIsPassCommand = false;
        }

        byte[] payloadByte = null;

        if (!mIsPassCommand) {
            int fullPayloadSize = mFullPayload.size();
            // Chunks are copied end to end into an array of exactly the declared length.
            payloadByte = new byte[mTotalPayloadLength];
            int copyPosition = 0;
            for (int i = 0; i < fullPayloadSize; i++) {
                if (mFullPayload.get(i) != null) {
                    if (i > 0) {
                        copyPosition += mFullPayload.get(i - 1).length;
                    }
                    System.arraycopy(mFullPayload.get(i), 0, payloadByte, copyPosition, mFullPayload.get(i).length);
                }
            }
            // Reset so that the next packet is read as a new header.
            mPayloadLength = 0;
            mFullPayload.clear();
        }

        return payloadByte;
    }

    public void write(byte[] bytes) {
    }
}
