/*
 * Holds one firmware check result, made of an id, a code, a version string and the update time as
 * text. It decides whether that update time is more than six hours before now.
 */
package com.quareza.e1000.item;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class FirmwareCheckItem {

    public int mCode;
    public String mVersion;
    public String mUpdatedAt;

    private final int mId;
    /**
     * Parses in the device's default locale and time zone. SimpleDateFormat is not thread-safe, so
     * calls to isOver6Hours on one item must not overlap across threads.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


    /**
     * @param unixString 업데이트 시간 ("yyyy-MM-dd HH:mm:ss" 형식)
     */
    public FirmwareCheckItem(final int id,
                             final int code,
                             final String version,
                             final String unixString) {
        mId = id;
        mCode = code;
        mVersion = version;
        mUpdatedAt = unixString;
    }

    public int getId() {
        return mId;
    }

    public boolean isOver6Hours() {
        final Calendar calendar = Calendar.getInstance();

        // Now is captured before the same calendar is reused for the parsed update time.
        final long currentMills = calendar.getTimeInMillis();
        long startMills;
        try {

            calendar.setTime(Objects.requireNonNull(mDateFormat.parse(mUpdatedAt)));
            startMills = calendar.getTimeInMillis();
            final long diffMills = currentMills - startMills;
            // 6 * 60 * 60 * 1000 is 21,600,000 ms. An update at 10:00:00 checked at 16:00:00
            // returns false, while at 16:00:01 it returns true, and a future update time gives a
            // negative difference and false.
            return diffMills > (6 * 60 * 60 * 1000);  //  6시간

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Text that does not parse counts as older than six hours.
        return true;
    }

}
