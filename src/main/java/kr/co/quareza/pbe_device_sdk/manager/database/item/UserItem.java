package kr.co.quareza.pbe_device_sdk.manager.database.item;

/**
 * Class that is used when storing user information
 */
public class UserItem {
    private int mId;
    private String mUpdatedAt;
    /**
     * SSID and token are final; only the row id and updatedAt are set by the database-side
     * constructor.
     */
    private final String mSSID;
    private final String mToken;

    /**
     * UserItem Constructor
     *
     * @param accessToken Access Token
     */
    public UserItem(String ssid, String accessToken) {
        mSSID = ssid;
        mToken = accessToken;
    }

    /**
     * UserItem Constructor
     *
     * @param id          SIQLite ID
     * @param accessToken Access Token
     */
    public UserItem(int id, String ssid, String accessToken, String updatedAt) {
        mId = id;
        mSSID = ssid;
        mToken = accessToken;
        mUpdatedAt = updatedAt;
    }

    /**
     * ID Getter (sqlite rowid)
     */
    public int getId() {
        return mId;
    }

    /**
     * SSID Getter
     */
    public String getSSID() {
        return mSSID;
    }

    /**
     * Access Token Getter
     */
    public String getToken() {
        return mToken;
    }

    /**
     * updatedAt getter
     */
    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}
