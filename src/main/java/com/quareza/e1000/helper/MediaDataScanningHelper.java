package com.quareza.e1000.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * 미디어 스캐너로 파일을 스캔하기 위한 헬퍼 기능
 */
public class MediaDataScanningHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * A single shared instance keeps one scanner connection; a new start replaces the path and
     * listener of the previous one.
     */
    private static MediaDataScanningHelper mInstance;

    private MediaDataScanningListener mListener;
    private final MediaScannerConnection mMediaScannerConnection;
    private String mFilePath;

    public static MediaDataScanningHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MediaDataScanningHelper(context);
        }
        return mInstance;
    }

    public interface MediaDataScanningListener {
        void mediaScannerConnected(MediaScannerConnection connection, String path);

        void completedScan(String path, Uri uri);
    }

    public MediaDataScanningHelper(Context context) {
        mMediaScannerConnection = new MediaScannerConnection(context, this);
    }

    /**
     * 파일 스캔 시작
     *
     * @param path     파일 경로가 들어있는 문자열
     * @param listener 결과를 콜백 받을 리스너
     */
    public void start(String path, MediaDataScanningListener listener) {
        mListener = listener;
        mFilePath = path;

        // Scanning begins only once the listener calls scanFile on the connection passed to
        // mediaScannerConnected. A connection still open for an earlier scan is used as it is,
        // since connect does nothing then.
        if (mMediaScannerConnection.isConnected()) {
            onMediaScannerConnected();
        } else {
            mMediaScannerConnection.connect();
        }
    }

    /**
     * 미디어 스캐너 연결 완료 콜백
     */
    @Override
    public void onMediaScannerConnected() {
        if (mListener != null) {
            mListener.mediaScannerConnected(mMediaScannerConnection, mFilePath);
        }
    }

    /**
     * 파일 스캔 완료 콜백
     *
     * @param path 파일 경로
     * @param uri  파일 최종 경로
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // An earlier start's scan, replaced by a later one, ends here; the connection stays open
        // for the latest path, and its listener hears only of that path.
        if (!path.equals(mFilePath)) {
            return;
        }
        // Disconnecting after each scan lets the next start call connect again.
        mMediaScannerConnection.disconnect();

        if (mListener != null) {
            mListener.completedScan(path, uri);
        }
    }
}
