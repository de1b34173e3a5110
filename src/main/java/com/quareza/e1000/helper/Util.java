/*
 * Static helpers and constant tables for an Android app. The helpers find an IPv4 address on a
 * network interface whose name starts with p2p, read mobile and Wi-Fi connection state, compare
 * yyyy-MM-dd dates, measure the distance between two coordinates and pick PendingIntent flags by
 * SDK level. The tables hold resolution strings, value arrays paired by index with string-resource
 * title arrays, and tab lists. The only shared state is the static formatters, the fixed flag and
 * the public lists filled by the static blocks when the class loads.
 */
package com.quareza.e1000.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.quareza.e1000.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class Util {

    /**
     * Written in the same yyyy-MM-dd pattern that SUPPORTED_CHECK_DATE parses, so either can be
     * passed to isSupported.
     */
    public static final String CENTER_MODE_ENABLED_DATE = "2019-09-11";
    public static final String FILTER_ENABLED_DATE = "2020-07-08";
    private static final SimpleDateFormat SUPPORTED_CHECK_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

    /**
     * Walks every interface and returns the first non-loopback address that looks like IPv4 on an
     * interface whose name matches the p2p pattern; returns null when none matches or interface
     * listing fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Needs p2p, an optional 0, then at least one letter, digit or hyphen, so p2p0 and
                // p2p-wlan0-0 match but a bare p2p does not.
                if (intf.getName().matches("p2p(0)?[a-zA-Z0-9\\-]+")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ip = inetAddress.getHostAddress();
                            // The unescaped dot matches any character, so this accepts runs of
                            // digits joined by single characters; dotted IPv4 text passes, while
                            // IPv6 text fails once a hex letter follows a separator.
                            boolean isIPv4 = ip.matches("([0-9]+.[0-9]+)+");
                            if (isIPv4) {
                                return ip;
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // The error is only printed, and control falls through to the null result.
            ex.printStackTrace();
        }
        return null;
    }

    public static float makeFloat(String text) {
        // An empty string gives 0; other text goes to Float.parseFloat, which throws
        // NumberFormatException for non-numeric text, and null text throws at length().
        return (text.length() == 0) ? 0 : Float.parseFloat(text);
    }

    /**
     * Index positions into the array returned by getNetworkStatus.
     */
    public static final int NETWORK_STATUS_MOBILE = 0;
    public static final int NETWORK_STATUS_WIFI = 1;

    /**
     * Returns {mobileConnected, wifiConnected}; each flag is ORed across all networks, so one
     * connected network of that type makes it true, and no networks leaves both false.
     */
    public static boolean[] getNetworkStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();

        boolean isMobileAvaliable = false;
        boolean isWifiAvaliable = false;
        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiAvaliable |= networkInfo.isConnected();
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                isMobileAvaliable |= networkInfo.isConnected();
            }
        }

        return new boolean[]{isMobileAvaliable, isWifiAvaliable};
    }

    /**
     * Uses the application context for the Wi-Fi service and reports false when the service is
     * unavailable.
     */
    public static boolean isWifiEnabled(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }

        return false;
    }

    public static String getCurrentDate() {
        // Formats the current local time, for example as 2020-07-08 14:05:09.
        return DATE_FORMAT.format(new Date());
    }

    /**
     * True when currentVersionDate falls on or before checkDate: ("2019-09-10",
     * CENTER_MODE_ENABLED_DATE) and equal dates give true, ("2020-07-09", FILTER_ENABLED_DATE)
     * gives false, and text that fails to parse gives false.
     */
    public static boolean isSupported(final String currentVersionDate, final String checkDate) {
        try {

            Date current = SUPPORTED_CHECK_DATE.parse(currentVersionDate);
            Date check = SUPPORTED_CHECK_DATE.parse(checkDate);

            if (current.getTime() <= check.getTime()) {
                return true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /* unit : m */
    public static double calDistance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // rounding can push the cosine slightly above 1 for identical points
        dist = Math.min(1.0, dist);
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Each degree is 60 nautical miles, times 1.1515 for statute miles, then 1.609344 for
        // kilometres; two points one degree of latitude apart give about 111,190 m.
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;
        return dist * 1000;   // m
    }

    /**
     * Set to false here and never changed within this class, so 2400x2400 is reported unsupported.
     */
    private static boolean mIsSupported2400x2400 = false;

    /**
     * Only the exact pair 2400x2400 consults the flag; every other size, including 2400x2160,
     * returns true.
     */
    public static boolean isSupportedResolution(int width, int height) {
        if (width == 2400 && height == 2400) {
            return mIsSupported2400x2400;
        }

        return true;
    }

    /**
     * From API 31 a PendingIntent must state mutability, so FLAG_MUTABLE is returned there; older
     * levels get FLAG_UPDATE_CURRENT instead, and the two are never combined.
     */
    public static int getPendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * On API 31 and above, defaultFlag is dropped, not ORed in; API 34 also adds
     * FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT, which that level needs for a mutable PendingIntent with
     * an implicit intent.
     */
    public static int getPendingIntentFlag(int defaultFlag) {
        if (Build.VERSION.SDK_INT >= 34) {
            return PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT | PendingIntent.FLAG_MUTABLE;
        } else if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.FLAG_MUTABLE;
        }

        return defaultFlag;
    }

    /**
     * Width-by-height strings listed from the largest width down; most are 2:1, though 1920x1080
     * is 16:9.
     */
    public static final String[] STITCHING_PHOTO_RESOLUTION = {
            "4800x2400",
            "3840x1920",
            "2880x1440",
            "2160x1080",
            "1920x1080",
            "1440x720",
            "1280x720"
    };

    /**
     * Each entry is three times as wide as it is tall.
     */
    public static final String[] SIDE_BY_SIDE_PHOTO_RESOLUTION = {
            "7200x2400",
            "6480x2160",
            "4320x1440",
            "3240x1080",
            "2160x720"
    };

    /**
     * Square sizes; the first entry, 2400x2400, is one isSupportedResolution reports as
     * unsupported.
     */
    public static final String[] SINGLE_PHOTO_RESOLUTION = {
            "2400x2400",
            "2160x2160",
            "1440x1440",
            "1080x1080",
            "720x720"
    };

    public static final String[] STITCHING_VIDEO_RESOLUTION = {
            "3840x1920",
            "2880x1440",
            "2160x1080",
            "1920x1080",
            "1440x720",
            "1280x720"
    };

    /**
     * Like the side-by-side photo list, each entry keeps a 3:1 ratio.
     */
    public static final String[] SIDE_BY_SIDE_VIDEO_RESOLUTION = {
            "3840x1280",
            "3240x1080",
            "2160x720",
            "1920x640",
            "1440x480"
    };

    public static final String[] SINGLE_VIDEO_RESOLUTION = {
            "2400x2400",
            "2160x2160",
            "1440x1440",
            "1080x1080",
            "720x720"
    };

    /**
     * Each value array pairs by index with the title array after it, and each pair has equal
     * length: DISTANCE value 1 is shown with distance_far.
     */
    public static final int[] DISTANCE = {0, 1};
    public static final int[] DISTANCE_TITLE = {R.string.distance_near, R.string.distance_far};

    /**
     * BLEND value 13 is the middle entry, shown with blend_middle.
     */
    public static final int[] BLEND = {7, 13, 21};
    public static final int[] BLEND_TITLE = {R.string.blend_low, R.string.blend_middle, R.string.blend_high};

    /**
     * Same codes, in the same order, as SUPPORTED_LANGUAGE below.
     */
    public static final String[] LANGUAGES = {"ko", "en"};
    public static final int[] LANGUAGES_TITLE = {R.string.language_kr, R.string.language_en};

    /**
     * Titles name the periods in seconds, so value 30 pairs with period_30_sec at index 2.
     */
    public static final int[] PERIOD = {5, 10, 30, 60};
    public static final int[] PERIOD_TITLE = {R.string.period_5_sec, R.string.period_10_sec, R.string.period_30_sec, R.string.period_60_sec};


    /**
     * A mutable public list, filled once by the static block below; anything added or removed
     * affects every caller.
     */
    public static List<String> SUPPORTED_LANGUAGE = new ArrayList<>();

    static {
        SUPPORTED_LANGUAGE.add("ko");
        SUPPORTED_LANGUAGE.add("en");
    }

    /**
     * Four titles; index 3 is the user mode rather than a level.
     */
    public static final int[] SIMPLE_TYPE_TITLE = new int[]{
            R.string.low,
            R.string.middle,
            R.string.high,
            R.string.user_mode};

    /**
     * Each entry is an int[3] whose first two elements are 0 and whose third is a string resource.
     * The static block below fills only some lists, and the wearing-mode, camera and brightness
     * lists stay empty.
     */
    public static List<int[]> TABS_WEARING_STITCHING_MODE = new ArrayList<>();
    public static List<int[]> TABS_WEARING_SINGLE_MODE = new ArrayList<>();
    public static List<int[]> TABS_CAMERA = new ArrayList<>();
    public static List<int[]> TABS_RESOLUTION = new ArrayList<>();
    public static List<int[]> TABS_TIMER = new ArrayList<>();
    public static List<int[]> TABS_FPS = new ArrayList<>();
    public static List<int[]> TABS_BITRATE = new ArrayList<>();
    public static List<int[]> TABS_BITRATE_OLD = new ArrayList<>();
    public static List<int[]> TABS_BRIGHTNESS = new ArrayList<>();
    public static List<int[]> TABS_CAMERA_MODE = new ArrayList<>();
    public static List<int[]> TABS_CAMERA_FLIP = new ArrayList<>();
    public static List<int[]> TABS_CAMERA_QPLUS = new ArrayList<>();
    public static List<int[]> TABS_BEACON_SENSITIVE = new ArrayList<>();
    public static List<int[]> TABS_SENSOR_RESOLUTION = new ArrayList<>();
    public static List<int[]> TABS_SENSOR_RESOLUTION_OLD = new ArrayList<>();
    public static List<int[]> TABS_ORIENTATION = new ArrayList<>();
    public static List<int[]> TABS_RECORD_DURATION = new ArrayList<>();
    public static List<int[]> TABS_GPS_INTERVAL = new ArrayList<>();

    static {

        // The order of the adds sets each tab's index, so reordering them changes which option an
        // index selects.
        TABS_RESOLUTION.add(new int[]{0, 0, R.string.resolution_hd});
        TABS_RESOLUTION.add(new int[]{0, 0, R.string.resolution_fhd});
        TABS_RESOLUTION.add(new int[]{0, 0, R.string.resolution_qhd});
        TABS_RESOLUTION.add(new int[]{0, 0, R.string.resolution_uhd});

        TABS_RECORD_DURATION.add(new int[]{0, 0, R.string.record_duration_5});
        TABS_RECORD_DURATION.add(new int[]{0, 0, R.string.record_duration_10});
        TABS_RECORD_DURATION.add(new int[]{0, 0, R.string.record_duration_15});
        TABS_RECORD_DURATION.add(new int[]{0, 0, R.string.record_duration_off});

        TABS_TIMER.add(new int[]{0, 0, R.string.timer_15_sec});
        TABS_TIMER.add(new int[]{0, 0, R.string.timer_30_sec});
        TABS_TIMER.add(new int[]{0, 0, R.string.timer_50_sec});

        TABS_FPS.add(new int[]{0, 0, R.string.fps_30});
        TABS_FPS.add(new int[]{0, 0, R.string.fps_60});

        TABS_CAMERA_MODE.add(new int[]{0, 0, R.string.camera_mode_basic});
        TABS_CAMERA_MODE.add(new int[]{0, 0, R.string.camera_mode_eis});
        TABS_CAMERA_MODE.add(new int[]{0, 0, R.string.camera_mode_flat});
        TABS_CAMERA_MODE.add(new int[]{0, 0, R.string.camera_mode_night});

        // ON is added before OFF, so index 0 means on in both the flip and Q-plus tabs.
        TABS_CAMERA_FLIP.add(new int[]{0, 0, R.string.on_upper});
        TABS_CAMERA_FLIP.add(new int[]{0, 0, R.string.off_upper});

        TABS_CAMERA_QPLUS.add(new int[]{0, 0, R.string.on_upper});
        TABS_CAMERA_QPLUS.add(new int[]{0, 0, R.string.off_upper});

        TABS_BITRATE.add(new int[]{0, 0, R.string.low});
        TABS_BITRATE.add(new int[]{0, 0, R.string.middle});
        TABS_BITRATE.add(new int[]{0, 0, R.string.high});

        // Matches TABS_BITRATE entry for entry.
        TABS_BITRATE_OLD.add(new int[]{0, 0, R.string.low});
        TABS_BITRATE_OLD.add(new int[]{0, 0, R.string.middle});
        TABS_BITRATE_OLD.add(new int[]{0, 0, R.string.high});

        TABS_BEACON_SENSITIVE.add(new int[]{0, 0, R.string.beacon_sensitive_low_battery});
        TABS_BEACON_SENSITIVE.add(new int[]{0, 0, R.string.beacon_sensitive_normal});
        TABS_BEACON_SENSITIVE.add(new int[]{0, 0, R.string.beacon_sensitive_realtime});

        TABS_SENSOR_RESOLUTION.add(new int[]{0, 0, R.string.sensor_resolution_normal});
        TABS_SENSOR_RESOLUTION.add(new int[]{0, 0, R.string.sensor_resolution_super});
        TABS_SENSOR_RESOLUTION.add(new int[]{0, 0, R.string.sensor_resolution_fish});

        // Leaves out the super entry, so indices differ from the newer list:
        // sensor_resolution_fish is index 2 in TABS_SENSOR_RESOLUTION but index 1 here.
        TABS_SENSOR_RESOLUTION_OLD.add(new int[]{0, 0, R.string.sensor_resolution_normal});
        TABS_SENSOR_RESOLUTION_OLD.add(new int[]{0, 0, R.string.sensor_resolution_fish});

        TABS_ORIENTATION.add(new int[]{0, 0, R.string.sensor_expansion_horizontal});
        TABS_ORIENTATION.add(new int[]{0, 0, R.string.sensor_expansion_vertical});

        TABS_GPS_INTERVAL.add(new int[]{0, 0, R.string.gps_interval_10});
        TABS_GPS_INTERVAL.add(new int[]{0, 0, R.string.gps_interval_30});
        TABS_GPS_INTERVAL.add(new int[]{0, 0, R.string.gps_interval_60});
    }
}
