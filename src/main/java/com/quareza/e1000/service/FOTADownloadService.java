/*
 * Foreground service that streams a firmware package from the URL in its start intent into
 * update.zip under Constant.OTA_SAVE_PATH and records the result in the firmware table.
 * onStartCommand posts a progress notification and enqueues the download. A successful response
 * hands the body to a DownloadHelper on the main looper, which calls back into this service for
 * the output stream, progress and completion. endDownload then clears or fills the firmware table,
 * shows a toast and stops the service.
 */
package com.quareza.e1000.service;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.quareza.e1000.R;
import com.quareza.e1000.database.NormalDB;
import com.quareza.e1000.database.table.FirmwareTable;
import com.quareza.e1000.helper.RestApiClient;
import com.quareza.e1000.manager.NotifyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.co.quareza.pbe_device_sdk.manager.Constant;
import kr.co.quareza.pbe_device_sdk.manager.restApi.media.DownloadHelper;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FOTADownloadService extends android.app.Service implements DownloadHelper.DownloadListener {
    private interface Service {
        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);
    }

    /**
     * Created only once the server answers successfully; onDestroy stops it if it exists.
     */
    private DownloadHelper mDownloadHelper;
    private FirmwareTable mFirmwareTable;

    @Override
    public void onCreate() {
        super.onCreate();
        mFirmwareTable = NormalDB.getInstance(this).getFirmwareTable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        if (url != null) {
            // Notification id 102 is shared by every progress update and both cancel calls, so
            // each update replaces the same notification. Without a url nothing is started.
            // START_NOT_STICKY keeps the system from restarting the service after it is killed.
            startForeground(102, NotifyManager.getInstance().makeDownloadProgress(this, 102, 0));
            download(url, this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDownloadHelper != null) {
            mDownloadHelper.makeStop();
        }
        NotifyManager.getInstance().cancelNotification(102);
    }

    private void download(String url, DownloadHelper.DownloadListener listener) {
        RestApiClient.getInstance().create(Service.class).downloadFile(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    mDownloadHelper = new DownloadHelper(getMainLooper(), listener);
                    mDownloadHelper.download(-1, response.body());
                }
                else {
                    endDownload(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                endDownload(false);
            }
        });
    }

    @Override
    public void beginDownload() {

    }

    @Override
    public void progress(long current, long total) {
        // Percentage of bytes received: for example, 512 of 2048 gives 0.25 × 100 = 25. Calling
        // startForeground again with the same id replaces the shown notification.
        startForeground(102, NotifyManager.getInstance().makeDownloadProgress(this, 102, (int) ((current / (float) total) * 100.0f)));
    }

    @Override
    public void endDownload(boolean isSuccess) {
        NotifyManager.getInstance().cancelNotification(102);
        Toast.makeText(this, isSuccess ? R.string.fota_downloaded : R.string.fota_download_failed, Toast.LENGTH_SHORT).show();
        // A failed download empties the firmware table. A successful one records the size and path
        // of the same update.zip that getCreatedFileOutputStream opened, as a full firmware entry.
        if (!isSuccess) {
            mFirmwareTable.clear();
        }
        else {
            File file = new File(Constant.OTA_SAVE_PATH + "update" + ".zip");
            mFirmwareTable.insert(file.getPath(), file.length(), null, FirmwareTable.FIRMWARE_TYPE_FULL);
        }
        stopSelf();
    }

    @Nullable
    @Override
    public OutputStream getCreatedFileOutputStream(DownloadHelper.Item item) throws FileNotFoundException {
        OutputStream stream;
        // From Android Q the file is opened directly, and FileOutputStream truncates any existing
        // content. On older releases the file is deleted and recreated, and null is returned if
        // creation fails or throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File file = new File(Constant.OTA_SAVE_PATH + "update" + ".zip");
            stream = new FileOutputStream(file);
        } else {
            File file = new File(Constant.OTA_SAVE_PATH + "update" + ".zip");
            if (file.exists()) {
                file.delete();
            }
            try {
                if (file.createNewFile()) {
                    stream = new FileOutputStream(file);
                } else {
                    stream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                stream = null;
            }
        }
        return stream;
    }

    @Override
    public void needToDeleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
