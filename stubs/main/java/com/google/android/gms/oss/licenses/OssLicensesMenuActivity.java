/*
 * Stand-in for OssLicensesMenuActivity of Google Play services' oss-licenses library
 * (com.google.android.gms:play-services-oss-licenses), which no registry here serves. The real
 * activity lists the open-source licences of the app's dependencies; this one only keeps the
 * members the app calls (setActivityTitle) and shows that title, so the settings row has a screen
 * to open.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static String mActivityTitle;

    public static void setActivityTitle(String title) {
        mActivityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView titleTv = new TextView(this);
        titleTv.setText(mActivityTitle);
        setTitle(mActivityTitle);
        setContentView(titleTv);
    }
}
