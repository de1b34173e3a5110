/*
 * Builds the storage paths for recordings, pictures, GPS files and OTA downloads once, when the
 * class loads, and creates the media folders on older devices. Below Android Q the static block
 * puts the external storage root in front of every path. From Q on, only the OTA path becomes an
 * absolute public Downloads path, and the rest stay relative names under the standard directories.
 * DIRS is declared after the static block, so it picks up the adjusted paths, and makeDir()
 * creates them only below Q.
 */
package kr.co.quareza.pbe_device_sdk.manager;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Class used when defining a constant
 */
public class Constant {
    // Storage Save Folder Path
    // create two directories
    // linkflow/LFBOLD/ for picture, record
    // linkflow/LFBOLD/gps for gps
    public static final String PARENT_FOLDER_NAME = "linkflow";
    public static final String CHILD_FOLDER_NAME = "LFBOLD";
    /**
     * Record and picture paths are the same string, for example "DCIM/linkflow/LFBOLD/" before any
     * prefix is added.
     */
    public static String RECORD_SAVE_PATH =  Environment.DIRECTORY_DCIM + "/" + PARENT_FOLDER_NAME + "/" + CHILD_FOLDER_NAME + "/";
    public static String PICTURE_SAVE_PATH = Environment.DIRECTORY_DCIM + "/" + PARENT_FOLDER_NAME + "/" + CHILD_FOLDER_NAME + "/";
    public static String GPS_SAVE_PATH = Environment.DIRECTORY_DOCUMENTS + "/" + PARENT_FOLDER_NAME + "/" + CHILD_FOLDER_NAME + "/gps/";
    public static String OTA_SAVE_PATH = Environment.DIRECTORY_DOWNLOADS + "/";
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            RECORD_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + RECORD_SAVE_PATH;
            PICTURE_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + PICTURE_SAVE_PATH;
            GPS_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + GPS_SAVE_PATH;
            OTA_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + OTA_SAVE_PATH;
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // OTA_SAVE_PATH still holds the relative Downloads name here, so the public directory
            // lookup turns it into an absolute path ending in "/".
            OTA_SAVE_PATH =  Environment.getExternalStoragePublicDirectory(OTA_SAVE_PATH).getPath() + "/";
        }
    }

    // DIRECTORYS are included in "makeDir()"
    public static final String[] DIRS = {
            RECORD_SAVE_PATH,
            PICTURE_SAVE_PATH
    };

    /**
     * To make the directory
     */
    public static void makeDir() {
        // From Q on, nothing is created here, because those paths stay relative.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            for (String DIR : DIRS) {
                File dir = new File(DIR);
                if (!dir.exists()) {
                    // mkdirs also creates missing parents, and its boolean result is ignored.
                    dir.mkdirs();
                }
            }
        }
    }
}
