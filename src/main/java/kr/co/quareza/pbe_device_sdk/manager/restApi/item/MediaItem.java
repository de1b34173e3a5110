package kr.co.quareza.pbe_device_sdk.manager.restApi.item;

/**
 * One entry of the camera's media list: the file id used by the download, delete and thumbnail
 * calls, and its file name (for example "REC_20240101_120000.mp4" or "IMG_....jpg").
 */
public class MediaItem {

    private final String mId;
    private final String mTitle;

    /**
     * Both values are kept as given, with no check for null or empty.
     */
    public MediaItem(String id, String title) {
        mId = id;
        mTitle = title;
    }
}
