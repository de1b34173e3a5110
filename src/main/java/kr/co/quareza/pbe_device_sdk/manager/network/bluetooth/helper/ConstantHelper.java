/*
 * Translates between the single-byte command codes used on the wire and the CommandCode enum, and
 * holds a few shared numeric constants. A static initializer fills REQUEST_MAP with
 * code-to-command pairs when the class loads, then inverts it into REVERSE_REQUEST_MAP, so both
 * lookups are ready before any static method runs. Incoming bytes are resolved through
 * getCommandKey and outgoing commands through getReverseCommandKey. The two maps are private and
 * are written only inside that initializer.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.helper;

import java.util.HashMap;

public class ConstantHelper {

    private static final String TAG = "ConstantHelper";

    public final static byte GET = 0;
    public final static byte SET = 1;

    /**
     * The group modes are distinct ints; GROUP_MODE_NONE is -1, so it cannot collide with the two
     * positive modes.
     */
    public final static int GROUP_MODE_CENTRAL = 10;
    public final static int GROUP_MODE_PERIPHERAL = 11;

    public final static int GROUP_MODE_NONE = -1;

    /**
     * Holds the command-to-code direction and is filled only by inverting REQUEST_MAP at the end
     * of the static block. It is declared above that block, so it already exists when the block
     * runs.
     */
    private final static HashMap<CommandCode, Byte> REVERSE_REQUEST_MAP = new HashMap<>();

    /**
     * Keys are boxed Bytes, so a lookup with a primitive byte autoboxes and matches by value.
     */
    private final static HashMap<Byte, CommandCode> REQUEST_MAP = new HashMap<>();

    /**
     * Every constant here gets exactly one byte code in the static block, so both maps hold the
     * same number of entries. A new constant must also get a unique code there, or
     * getReverseCommandKey will throw for it.
     */
    public enum CommandCode {
        INIT_TIME,

        RECORD_STATE,
        TAKE_A_PHOTO,

        CAMERA_SETTINGS,
        RECORD_SETTINGS,
        RECORD_ETC_SETTINGS,
        PHOTO_SETTINGS,

        DEVICE_STATUS,
        SOFTWARE_STATUS,
        FORMAT_STORAGE,
        LANGUAGE,
        BATTERY_STATUS,
        SHUT_DOWN,
        REBOOT,

        MAKE_PAIRED,
        MAKE_PAIRED_BY_PASSWORD,
        MAKE_PAIRING_TOKEN,
        CHECK_VALIDATE_TOKEN,

        WIFI_STATUS,
        HOTSPOT_STATUS,
        WIFI_STATUS_TIMEOUT,
        HOTSPOT_STATUS_TIMEOUT,
        WIFI_COUNTRY_CODE,
        WIFI_AP_INFO,

        BREAK_CENTRAL_MODE,

        SDCARD_MOUNT,
        WIFI_AP_CONNECT_STATE,
        WIFI_AP_FORGET,

        RTSP_STATE,

        DANGER_ALERT_STATE,
        DANGER_ALERT_SETTINGS,

        GPS_UPDATED,
        SOS,
        GROUP_STATE,
        GROUP_EXIT,
        GROUP_STATE_CHANGED,

        DEVICE_NAME,
        CHANGE_PASSWORD,
        GROUP_SETTINGS,
        VOLUME_SETTINGS,

        EVENT_ACTIVATE,

        DEVICE_RESET,

        FIRMWARE_UPDATE,

        PERSIST_SETTINGS,
        POWER_ROLE_SOURCE,
        GO_TO_SLEEP
    }

    /**
     * Returns null for any byte not in the table, for example 29 or anything from 43 to 99, so
     * callers must handle an unknown code themselves rather than expect an exception.
     */
    public static CommandCode getCommandKey(byte command) {
        return REQUEST_MAP.get(command);
    }

    /**
     * Throws a RuntimeException instead of returning, because unboxing a missing Byte would
     * otherwise fail with a NullPointerException. A null argument also throws, since no null key
     * is ever stored.
     */
    public static byte getReverseCommandKey(CommandCode command) {
        if (!REVERSE_REQUEST_MAP.containsKey(command)) {
            throw new RuntimeException("does not have code in reverse map");
        }
        return REVERSE_REQUEST_MAP.get(command);
    }

    public final static int ORIGINAL_POSITION = 0;
    public final static int TEMPORARY_POSITION = 1;

    static {
        // Codes 0 to 42 are assigned with 29 left out, and 100 to 103 form a separate block. All
        // of them fit in a signed byte, whose maximum is 127, so the casts keep their values.
        REQUEST_MAP.put((byte) 0, CommandCode.MAKE_PAIRED);
        REQUEST_MAP.put((byte) 1, CommandCode.MAKE_PAIRED_BY_PASSWORD);
        REQUEST_MAP.put((byte) 2, CommandCode.MAKE_PAIRING_TOKEN);
        REQUEST_MAP.put((byte) 3, CommandCode.CHECK_VALIDATE_TOKEN);

        REQUEST_MAP.put((byte) 4, CommandCode.DEVICE_STATUS);
        REQUEST_MAP.put((byte) 5, CommandCode.SOFTWARE_STATUS);
        REQUEST_MAP.put((byte) 6, CommandCode.BATTERY_STATUS);

        REQUEST_MAP.put((byte) 7, CommandCode.SHUT_DOWN);
        REQUEST_MAP.put((byte) 8, CommandCode.REBOOT);

        REQUEST_MAP.put((byte) 9, CommandCode.INIT_TIME);

        REQUEST_MAP.put((byte) 10, CommandCode.LANGUAGE);
        REQUEST_MAP.put((byte) 11, CommandCode.RECORD_STATE);
        REQUEST_MAP.put((byte) 12, CommandCode.TAKE_A_PHOTO);

        REQUEST_MAP.put((byte) 13, CommandCode.RECORD_SETTINGS);
        REQUEST_MAP.put((byte) 14, CommandCode.PHOTO_SETTINGS);
        REQUEST_MAP.put((byte) 15, CommandCode.CAMERA_SETTINGS);

        REQUEST_MAP.put((byte) 16, CommandCode.FORMAT_STORAGE);

        REQUEST_MAP.put((byte) 17, CommandCode.WIFI_STATUS);
        REQUEST_MAP.put((byte) 18, CommandCode.WIFI_STATUS_TIMEOUT);
        REQUEST_MAP.put((byte) 19, CommandCode.HOTSPOT_STATUS);
        REQUEST_MAP.put((byte) 20, CommandCode.HOTSPOT_STATUS_TIMEOUT);

        REQUEST_MAP.put((byte) 21, CommandCode.BREAK_CENTRAL_MODE);

        REQUEST_MAP.put((byte) 22, CommandCode.RECORD_ETC_SETTINGS);

        REQUEST_MAP.put((byte) 23, CommandCode.WIFI_COUNTRY_CODE);
        REQUEST_MAP.put((byte) 24, CommandCode.WIFI_AP_INFO);

        REQUEST_MAP.put((byte) 25, CommandCode.WIFI_AP_FORGET);
        REQUEST_MAP.put((byte) 26, CommandCode.RTSP_STATE);

        REQUEST_MAP.put((byte) 27, CommandCode.DANGER_ALERT_STATE);
        REQUEST_MAP.put((byte) 28, CommandCode.DANGER_ALERT_SETTINGS);

        REQUEST_MAP.put((byte) 30, CommandCode.GPS_UPDATED);

        REQUEST_MAP.put((byte) 31, CommandCode.GROUP_EXIT);

        REQUEST_MAP.put((byte) 32, CommandCode.DEVICE_NAME);
        REQUEST_MAP.put((byte) 33, CommandCode.CHANGE_PASSWORD);

        REQUEST_MAP.put((byte) 34, CommandCode.GROUP_SETTINGS);
        REQUEST_MAP.put((byte) 35, CommandCode.VOLUME_SETTINGS);
        REQUEST_MAP.put((byte) 36, CommandCode.GROUP_STATE);

        REQUEST_MAP.put((byte) 37, CommandCode.EVENT_ACTIVATE);

        REQUEST_MAP.put((byte) 38, CommandCode.DEVICE_RESET);

        REQUEST_MAP.put((byte) 39, CommandCode.FIRMWARE_UPDATE);

        REQUEST_MAP.put((byte) 40, CommandCode.PERSIST_SETTINGS);

        REQUEST_MAP.put((byte) 41, CommandCode.POWER_ROLE_SOURCE);

        REQUEST_MAP.put((byte) 42, CommandCode.GO_TO_SLEEP);

        REQUEST_MAP.put((byte) 100, CommandCode.SDCARD_MOUNT);
        REQUEST_MAP.put((byte) 101, CommandCode.WIFI_AP_CONNECT_STATE);
        REQUEST_MAP.put((byte) 102, CommandCode.SOS);
        REQUEST_MAP.put((byte) 103, CommandCode.GROUP_STATE_CHANGED);

        // Each code maps to a different command, so the inversion is one-to-one. If two codes ever
        // pointed at the same command, the code kept would depend on HashMap iteration order.
        for (byte cmd : REQUEST_MAP.keySet()) {
            REVERSE_REQUEST_MAP.put(REQUEST_MAP.get(cmd), cmd);
        }
    }

}
