/*
 * Static helpers for screen measurement and text formatting. Display width and height are cached
 * in static fields after the first measurement, and the measuring methods require the context to
 * be an Activity. The rest turn seconds, byte counts and digit-bearing file names into display
 * strings or numbers.
 */
package kr.co.quareza.pbe_device_sdk.manager.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Util {

    private static final String TAG = "Util";

    /**
     * Pads to two digits, e.g. 5 becomes "05", for the time segments built in makeTime.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("00");
    private static final DecimalFormat DECIMAL_FORMAT_2 = new DecimalFormat("0.00");

    /**
     * Zero means not yet measured. Once set, later calls reuse the first value whatever context
     * they receive.
     */
    private static int mDisplayWidth;
    private static int mDisplayHeight;

    public static int getWidth(final Context context, int margin) {
        if(mDisplayWidth == 0)
            mDisplayWidth = getMetrics(context).widthPixels;

        if(margin == 0)
            return mDisplayWidth;
        else
            return mDisplayWidth - (margin * 2);
    }

    public static int getHeight(Context context, int margin) {
        if(mDisplayHeight == 0)
            mDisplayHeight = getMetrics(context).heightPixels;

        if(margin == 0)
            return mDisplayHeight;
        else
            return mDisplayHeight - (margin * 2);
    }

    /**
     * The real height of the screen, bars included.
     */
    public static int getFullHeight(final Context context) {
        return getRealMetrics(context).heightPixels;
    }

    public static int dpToPixel(int DP) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Uses the system density and truncates the product: 10 dp at a density of 2.75 is 27.5,
        // which becomes 27.
        return (int) (DP * density);
    }

    public static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    public static int getSoftBarHeight(final Context context) {
        int barHeight = 0;
        int normal = getMetrics(context).heightPixels;
        int real = getRealMetrics(context).heightPixels;

        // The difference between full and usable height: 2340 real minus 2214 normal gives 126,
        // and 0 when the two are equal.
        if(real > normal) {
            barHeight = real - normal;
        }
        return barHeight;
    }

    public static String makeDate(String date_format, long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.getDefault());
        return sdf.format(new Date(timeMillis));
    }

    /**
     * @param s 초 단위 시간
     * @param depth 초 앞에 표시할 단위 수 예) 분:초 = 1
     */
    public static String makeTime(long s, int depth) {
        // Each recursion level peels off one base-60 unit. For s=3725 with depth 2 this gives
        // "01:02:05"; with depth 1 it gives "62:05", because the leading unit is never wrapped.
        long squareSec = s % 60;
        return (depth != 0 ? makeTime((s - squareSec) / 60, depth - 1) + ":" : "") + DECIMAL_FORMAT.format(squareSec);
    }

    public static String makeByteToNearType(long bytes) {
        String result = "";
        // Uses decimal units of 1000. For example, 1500 bytes gives "1.50KB" and 2500000 gives
        // "2.50MB".
        if(bytes >= 1000000000) {
            result = DECIMAL_FORMAT_2.format(bytes/1000000000.f) + "GB";
        } else if(bytes < 1000000) {
            result = DECIMAL_FORMAT_2.format(bytes/1000.f) + "KB";
        } else {
            result = DECIMAL_FORMAT_2.format(bytes/1000000.f) + "MB";
        }
        return result;
    }

    public static long makeStringToCorrectLong(String src) {
        // Strips the prefixes, extensions, "(n)" copy markers and underscores. For example,
        // "IMG_12345678_901234(1).jpg" becomes "12345678901234".
        src = src.replaceAll("(IMG_|REC_|LCK_|.jpg|.jpeg|.mp4|\\([0-9]*\\)|_*)", "");
        long ret = 0;
        // Only all-digit strings of 8 to 19 characters are parsed; anything else returns 0. A
        // 19-digit value above Long.MAX_VALUE makes parseLong throw NumberFormatException.
        if(src.length() > 7 && Pattern.matches("^[0-9]*$", src) && src.length() <= 19)
            ret = Long.parseLong(src);
        return ret;
    }

    public static String getTakeTime(long times) {
        String ret = null;
        String timeStr = String.valueOf(times);
        // Needs at least 16 digits. It drops the first eight and formats the next six as pairs, so
        // 1234567890123456 gives "90:12:34"; shorter values return null.
        if(timeStr != null && timeStr.length() > 15) {
            timeStr = timeStr.substring(8);
            ret = timeStr.substring(0, 2) + ":" + timeStr.substring(2, 4) + ":" + timeStr.substring(4, 6);
        }
        return ret;
    }

}
