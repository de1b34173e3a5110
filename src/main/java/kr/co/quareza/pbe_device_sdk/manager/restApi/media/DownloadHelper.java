/*
 * Copies an OkHttp ResponseBody into an OutputStream supplied by the listener, on its own
 * HandlerThread, and relays begin, progress and end events to a Handler on the looper given to the
 * constructor. The constructor starts the thread. download stores the file id and body and posts
 * MSG_START_DOWNLOAD to the worker handler, or defers it until onLooperPrepared has created that
 * handler. The worker reads 24 KB chunks and updates mDownloadedSize and mFileSize, which the
 * other handler reads when it reports progress. Handling the end message calls endDownload and
 * then makeStop, which quits the thread, so one instance serves one download.
 */
package kr.co.quareza.pbe_device_sdk.manager.restApi.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class DownloadHelper extends HandlerThread  {

    private final DownloadListener mListener;
    private Handler mHandler;
    private long mFileId;
    private ResponseBody mBody;
    private long mFileSize;
    /**
     * Written by the worker loop and read by mMainHandler when it handles MSG_PROGRESS, so the
     * reported value is the one current at handling time, not at sending time.
     */
    private long mDownloadedSize;
    /**
     * Set by makeStop; the copy loop checks it before each chunk and leaves early.
     */
    private boolean mIsStop;
    /**
     * Records a download request made before the worker handler existed; onLooperPrepared consumes
     * it.
     */
    private boolean mStartTriggerEnable;
    private final Handler mMainHandler;
    private boolean mIsWorking;

    /**
     * 24 * 1024 = 24576 bytes, used both for the read array and for the BufferedInputStream's
     * buffer.
     */
    private final static int MAX_BUFFER_SIZE = 1024 * 24;

    private static final int MSG_START_DOWNLOAD = 100;
    private static final int MSG_BEGIN_DOWNLOAD = 101;
    private static final int MSG_END_DOWNLOAD = 102;
    private static final int MSG_PROGRESS = 103;

    /**
     * Clears any pending start and stops the copy loop at its next check. quitSafely lets messages
     * that are already due finish before the looper ends.
     */
    public void makeStop(){
        mStartTriggerEnable = false;
        mIsStop = true;
        quitSafely();
    }

    /**
     * beginDownload, progress and endDownload run on the constructor's looper;
     * getCreatedFileOutputStream and needToDeleteFile run on the worker thread.
     */
    public interface DownloadListener {
        /**
         * item arrives with mFileId set, and whatever mPath holds after this call is the path
         * later passed to needToDeleteFile. Returning null ends the download as failed.
         */
        OutputStream getCreatedFileOutputStream(Item item) throws FileNotFoundException;
        void needToDeleteFile(String path);
        void beginDownload();
        void progress(long downloaded, long total);
        void endDownload(boolean result);
    }

    public static class Item{
        public long mFileId;
        public String mPath;
    }

    public DownloadHelper(Looper looper, DownloadListener listener) {
        super("download_thread");
        mListener = listener;

        mMainHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_BEGIN_DOWNLOAD:
                        mListener.beginDownload();
                        break;

                    case MSG_PROGRESS:
                        mListener.progress(mDownloadedSize, mFileSize);
                        break;

                    case MSG_END_DOWNLOAD:
                        Bundle bundle = msg.getData();
                        mListener.endDownload(bundle.getBoolean("success"));
                        // Quitting here, after the result has been delivered, ends the worker
                        // thread for good.
                        makeStop();
                        break;
                }
            }
        };

        start();

    }

    /**
     * The worker handler only exists once the looper is prepared. Until then the request is
     * remembered through mStartTriggerEnable and is sent from onLooperPrepared; both hold this
     * object's lock, so the request is never lost between them.
     */
    public synchronized void download(long fileId, ResponseBody body) {
        mFileId = fileId;
        mBody = body;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_START_DOWNLOAD);
        } else {
            mStartTriggerEnable = true;
        }
    }

    /**
     * True only from just before the copy loop until the finally block; it is false while the
     * output stream is being opened.
     */
    public boolean isWorking() {
        return mIsWorking;
    }

    @Override
    protected synchronized void onLooperPrepared() {
        super.onLooperPrepared();

        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_START_DOWNLOAD) {
                    boolean result = false;
                    OutputStream output = null;
                    InputStream input = null;
                    Item item = null;
                    try {
                        item = new Item();
                        item.mFileId = mFileId;
                        output = mListener.getCreatedFileOutputStream(item);
                        if (output == null) {
                            mListener.needToDeleteFile(item.mPath);
                            // end(false) is sent here because the return below still runs the
                            // finally block but skips the end(result) at the bottom.
                            end(false);
                            return;
                        }

                        // contentLength() is -1 when the length is unknown. Then the progress step
                        // below is 0, since -1 / 100 is 0, and the size check in finally is
                        // skipped.
                        mFileSize = mBody.contentLength();
                        mDownloadedSize = 0;
                        input = mBody.byteStream();
                        mMainHandler.sendEmptyMessage(MSG_BEGIN_DOWNLOAD);

                        long count;
                        byte data[] = new byte[MAX_BUFFER_SIZE];
                        int total = 0;

                        BufferedInputStream bufferedStream = new BufferedInputStream(input, MAX_BUFFER_SIZE);
                        long outCount = 0;
                        // The progress step is 1% of the length; for example, 1,000,000 bytes
                        // gives a step of 10,000, so roughly 100 progress messages.
                        long progress = mFileSize / 100;

                        mIsWorking = true;

                        // total starts at 0, so the first pass writes nothing, and each later pass
                        // writes the chunk read on the previous pass. At end of stream, read
                        // returns -1, which is also added to mDownloadedSize before the loop
                        // exits.
                        while (!mIsStop && (count = total) != -1) {
                            output.write(data, 0, (int) count);
                            total = bufferedStream.read(data, 0, MAX_BUFFER_SIZE);

                            mDownloadedSize += total;

                            // outCount moves one step past the current count each time it is
                            // passed. With a step of 0 (unknown length), every chunk sends a
                            // progress message.
                            if (mDownloadedSize > outCount) {
                                outCount = mDownloadedSize + progress;
                                mMainHandler.sendEmptyMessage(MSG_PROGRESS);
                            }
                        }
                        // Also reached when makeStop ended the loop early; with a known length,
                        // the size check in finally then turns a short file into a failure.
                        result = true;
                        output.flush();

                    } catch (IOException e) {
                        e.printStackTrace();
                        // output is still null only when opening the file failed
                        if(output != null) {
                            mListener.needToDeleteFile(item.mPath);
                        }

                    } finally {
                        try {
                            mIsWorking = false;

                            // Because the final -1 is added, a complete 5000-byte body counts
                            // 4999, a difference of 1, which passes. A shortfall of two or more
                            // bytes deletes the file and reports failure.
                            if (mFileSize != -1) {
                                if (Math.abs(mFileSize - mDownloadedSize) > 1) {
                                    mListener.needToDeleteFile(item.mPath);
                                    result = false;
                                }
                            }

                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent after both streams are closed, so endDownload is called only once the
                    // output has been flushed and closed.
                    end(result);
                }
            }
        };

        if (mStartTriggerEnable) {
            mStartTriggerEnable = false;
            mHandler.sendEmptyMessage(MSG_START_DOWNLOAD);
        }
    }

    /**
     * The result travels in a Bundle under "success", which is the key mMainHandler reads back
     * when it handles MSG_END_DOWNLOAD.
     */
    private void end(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);

        Message msg = new Message();
        msg.what = MSG_END_DOWNLOAD;
        msg.setData(bundle);

        mMainHandler.sendMessage(msg);
    }
}
