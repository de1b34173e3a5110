/*
 * Builds the media gallery lists for this app from three sources and reports each result to one
 * Listener: a REST API reached through WIFIManager's client, the phone's media store read through
 * the provider helpers, and an item list the caller already holds. Each grouped listing walks its
 * items in order and starts a new group whenever the item's key changes. It fills three parallel
 * group lists: one holding every item, one holding view type 1 items and one holding all other
 * items. A shared mapKey links each item's group in the full list to its group in the type list,
 * in both directions. A five-slot busy array makes each operation ignore calls while its earlier
 * run is pending; remote work finishes in Retrofit callbacks, and local scans run on a new thread
 * that also calls the listener.
 */
package com.quareza.e1000.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quareza.e1000.item.MediaContentItem;
import com.quareza.e1000.item.MediaListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.quareza.pbe_device_sdk.manager.helper.PhotoProviderHelper;
import kr.co.quareza.pbe_device_sdk.manager.helper.Util;
import kr.co.quareza.pbe_device_sdk.manager.helper.VideoProviderHelper;
import kr.co.quareza.pbe_device_sdk.manager.helper.item.ProviderItem;
import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;
import kr.co.quareza.pbe_device_sdk.manager.restApi.media.DownloadHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * Keeps no media between calls: its only state is the busy flags and the listener, so each
 * operation builds fresh lists and the caller must hold on to what it receives.
 */
public class MediaModel {

    /**
     * Receives every result of this model. Remote failures pass null lists, while replies without
     * items pass empty lists, so an implementation should check result before it touches the
     * lists. The local scans call these methods from their worker thread rather than the caller's
     * thread.
     */
    public interface Listener {

        /**
         * The three lists are parallel views of the same items: every group in order, the groups
         * that hold view type 1 items and the groups that hold the rest. A type list holds a group
         * only for keys that had items of that type, so the three lists can differ in length.
         */
        void completedGetMediaList(boolean result,
                                   ArrayList<MediaListItem> dateListItems,
                                   ArrayList<MediaListItem> firstLocationListItems,
                                   ArrayList<MediaListItem> secondLocationListItems);

        /**
         * On a network failure contentItems is null; on any reply it is a list, possibly empty.
         */
        void completedGetMediaFromRemote(boolean result, ArrayList<MediaContentItem> contentItems);

        /**
         * getMediaFromLocal always reports true here, because a local scan has no failure branch.
         */
        void completedGetMediaFromLocal(boolean result, ArrayList<MediaContentItem> contentItems);

        /**
         * Server deletes fill remoteFileIds and leave filepath null; local deletes do the reverse,
         * so exactly one of the two is set on every call made by this class.
         */
        void completedDelete(boolean result, List<Long> remoteFileIds, String filepath);
    }

    /**
     * Every match is stripped from a title to get its grouping key: the IMG_, REC_ and LCK_
     * prefixes, the listed extensions, each underscore followed by digits, and any number in
     * parentheses. For REC_0001_0002.mp4, the REC_, _0002 and .mp4 parts are removed, which leaves
     * 0001, so titles that differ only in the stripped parts fall into the same group.
     */
    private final String DATE_REGEX = "(IMG_|REC_|LCK_|.jpeg|.jpg|.mp4|_[0-9]+|\\([0-9]+\\))";
    private final static String TAG = "MediaModel";

    /**
     * One busy flag per operation: slot 0 is getMediaList, 1 is delete, 2 is shared by
     * getMediaListFromLocal and getMediaListWithLocationFromLocal, 3 is getMediaFromRemote and 4
     * is getMediaFromLocal. A call that finds its slot set returns without calling the listener,
     * so the dropped request gets no answer at all.
     */
    private final boolean[] mIsWorking = new boolean[5];

    /**
     * Called on every completed path without a null check, so the constructor needs a non-null
     * listener.
     */
    private final Listener mListener;

    public MediaModel(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Regroups items the caller already holds, using each item's stored mDate as the key instead
     * of parsing titles. It runs synchronously on the caller's thread and uses no busy flag. Equal
     * keys must be next to each other in the input; if they are not, the same key produces more
     * than one group. An empty input gives three empty lists.
     */
    public void makeFullList(ArrayList<MediaContentItem> contentItems) {

        ArrayList<MediaListItem> dateListItems = new ArrayList<>();
        ArrayList<MediaListItem> firstLocationListItems = new ArrayList<>();
        ArrayList<MediaListItem> secondLocationListItems = new ArrayList<>();

        ArrayList<MediaContentItem> realDateContentItems = new ArrayList<>();
        ArrayList<MediaContentItem> realFirstLocationContentItems = new ArrayList<>();
        ArrayList<MediaContentItem> realSecondLocationContentItems = new ArrayList<>();

        // Key of the group being filled. It stays null until the first item arrives, and the loop
        // uses that null to create the first set of placeholders.
        String groupDate = null;

        // Counts items across the whole call. Each item gets one key, which is shared by its two
        // copies and by both addMap links.
        int mapKey = 0;

        for (MediaContentItem item : contentItems) {
            // The first item opens one empty placeholder in each list; setData fills it only when
            // its group closes.
            if (groupDate == null) {
                groupDate = item.mDate;
                dateListItems.add(new MediaListItem());
                firstLocationListItems.add(new MediaListItem());
                secondLocationListItems.add(new MediaListItem());
            } else {
                // A key change closes the current groups before this item is placed, so the item
                // starts the new date group.
                if (!groupDate.equals(item.mDate)) {

                    // realDateContentItems cannot be empty here, because every item seen so far
                    // was added to it, so get(0) is safe.
                    dateListItems.get(dateListItems.size() - 1).setData(
                            realDateContentItems.get(0).mDate,
                            Util.makeStringToCorrectLong(realDateContentItems.get(0).mDate),
                            realDateContentItems);
                    dateListItems.add(new MediaListItem());

                    // Only a type list that received items closes its group and opens a new one.
                    // Otherwise its empty placeholder is kept and reused for the next key, so the
                    // type lists skip keys that have no items of their type.
                    if (realFirstLocationContentItems.size() > 0) {
                        firstLocationListItems.get(firstLocationListItems.size() - 1).setData(
                                realFirstLocationContentItems.get(0).mDate,
                                Util.makeStringToCorrectLong(realFirstLocationContentItems.get(0).mDate),
                                realFirstLocationContentItems);
                        firstLocationListItems.add(new MediaListItem());
                    }

                    if (realSecondLocationContentItems.size() > 0) {
                        secondLocationListItems.get(secondLocationListItems.size() - 1).setData(
                                realSecondLocationContentItems.get(0).mDate,
                                Util.makeStringToCorrectLong(realSecondLocationContentItems.get(0).mDate),
                                realSecondLocationContentItems);
                        secondLocationListItems.add(new MediaListItem());
                    }

                    // Empties the collectors so the next group starts fresh; groupDate moves on to
                    // the new key.
                    realDateContentItems.clear();
                    realFirstLocationContentItems.clear();
                    realSecondLocationContentItems.clear();
                    groupDate = item.mDate;
                }
            }

            // The current date group is always the last entry, because groups are only ever
            // appended during the loop.
            int lastIndex = dateListItems.size() - 1;

            // View type 1 items go to the first-location list; every other view type goes to the
            // second-location list.
            if (item.mViewType == 1) {

                int firstLocationLastIndex = firstLocationListItems.size() - 1;

                // Items not saved locally are rebuilt with the remote form (remote file id and
                // thumbnail path). Saved items use the local form, which takes the media id, a
                // thumbnail Uri and the size.
                if (!item.isSavedLocal()) {
                    // Each item is copied twice: once owned by its date group and once owned by
                    // its type group, with both copies under the same mapKey.
                    realDateContentItems.add(new MediaContentItem(
                            mapKey,
                            dateListItems.get(lastIndex),
                            1,
                            item.getFilePath(),
                            item.getRemoteFileId(),
                            item.getFilename(),
                            item.getThumbnailPath(),
                            item.mDate,
                            item.mDateTime,
                            item.mDuration,
                            item.mWidth,
                            item.mHeight));

                    realFirstLocationContentItems.add(new MediaContentItem(
                            mapKey,
                            firstLocationListItems.get(firstLocationLastIndex),
                            1,
                            item.getFilePath(),
                            item.getRemoteFileId(),
                            item.getFilename(),
                            item.getThumbnailPath(),
                            item.mDate,
                            item.mDateTime,
                            item.mDuration,
                            item.mWidth,
                            item.mHeight));
                } else {

                    // A saved item may carry its matching remote item. Only the copy in the date
                    // list gets a rebuilt version of it, owned by the new date group; the
                    // type-list copy gets none.
                    MediaContentItem savedItem = item.getSameRemoteItem();

                    MediaContentItem realContentItem = new MediaContentItem(
                            mapKey,
                            item.getMediaId(),
                            dateListItems.get(lastIndex),
                            1,
                            item.getFilePath(),
                            item.getFilename(),
                            item.getThumbnailUri(),
                            item.mDate,
                            item.mDateTime,
                            item.mDuration,
                            item.mSize,
                            item.mWidth,
                            item.mHeight);

                    if (savedItem != null) {
                        realContentItem.setSameRemoteItem(new MediaContentItem(
                                mapKey,
                                dateListItems.get(lastIndex),
                                1,
                                savedItem.getFilePath(),
                                savedItem.getRemoteFileId(),
                                savedItem.getFilename(),
                                savedItem.getThumbnailPath(),
                                savedItem.mDate,
                                savedItem.mDateTime,
                                savedItem.mDuration,
                                savedItem.mWidth,
                                savedItem.mHeight));
                    }

                    realDateContentItems.add(realContentItem);

                    realFirstLocationContentItems.add(new MediaContentItem(
                            mapKey,
                            item.getMediaId(),
                            firstLocationListItems.get(firstLocationLastIndex),
                            1,
                            item.getFilePath(),
                            item.getFilename(),
                            item.getThumbnailUri(),
                            item.mDate,
                            item.mDateTime,
                            item.mDuration,
                            item.mSize,
                            item.mWidth,
                            item.mHeight));
                }

                // Links the two groups under this item's key in both directions. The mapKey++ in
                // the second call advances the key only after both links have used the same value.
                dateListItems.get(lastIndex).addMap(mapKey, firstLocationListItems.get(firstLocationLastIndex));
                firstLocationListItems.get(firstLocationLastIndex).addMap(mapKey++, dateListItems.get(lastIndex));
            } else {

                // Items of other view types use the constructors without a duration, in both the
                // remote and the local form.
                int secondLocationLastIndex = secondLocationListItems.size() - 1;

                if (!item.isSavedLocal()) {
                    realDateContentItems.add(new MediaContentItem(
                            mapKey,
                            dateListItems.get(lastIndex),
                            2,
                            item.getFilePath(),
                            item.getRemoteFileId(),
                            item.getFilename(),
                            item.getThumbnailPath(),
                            item.mDate,
                            item.mDateTime,
                            item.mWidth,
                            item.mHeight));

                    realSecondLocationContentItems.add(new MediaContentItem(
                            mapKey,
                            secondLocationListItems.get(secondLocationLastIndex),
                            2,
                            item.getFilePath(),
                            item.getRemoteFileId(),
                            item.getFilename(),
                            item.getThumbnailPath(),
                            item.mDate,
                            item.mDateTime,
                            item.mWidth,
                            item.mHeight));
                } else {

                    MediaContentItem savedItem = item.getSameRemoteItem();

                    MediaContentItem realContentItem = new MediaContentItem(
                            mapKey,
                            item.getMediaId(),
                            dateListItems.get(lastIndex),
                            2,
                            item.getFilePath(),
                            item.getFilename(),
                            item.getThumbnailUri(),
                            item.mDate,
                            item.mDateTime,
                            item.mSize,
                            item.mWidth,
                            item.mHeight);

                    if (savedItem != null) {
                        realContentItem.setSameRemoteItem(new MediaContentItem(
                                mapKey,
                                dateListItems.get(lastIndex),
                                2,
                                savedItem.getFilePath(),
                                savedItem.getRemoteFileId(),
                                savedItem.getFilename(),
                                savedItem.getThumbnailPath(),
                                savedItem.mDate,
                                savedItem.mDateTime,
                                savedItem.mWidth,
                                savedItem.mHeight));
                    }

                    realDateContentItems.add(realContentItem);

                    realSecondLocationContentItems.add(new MediaContentItem(
                            mapKey,
                            item.getMediaId(),
                            secondLocationListItems.get(secondLocationLastIndex),
                            2,
                            item.getFilePath(),
                            item.getFilename(),
                            item.getThumbnailUri(),
                            item.mDate,
                            item.mDateTime,
                            item.mSize,
                            item.mWidth,
                            item.mHeight));
                }

                dateListItems.get(lastIndex).addMap(mapKey, secondLocationListItems.get(secondLocationLastIndex));
                secondLocationListItems.get(secondLocationLastIndex).addMap(mapKey++, dateListItems.get(lastIndex));
            }
        }

        // After the loop the last groups are still open. For example, take A (key d1, type 1), B
        // (d1, type 2) and C (d2, type 2). C closes all three lists and opens a new group in each.
        // C then fills only the date and second-location groups, so here the empty first-location
        // placeholder is removed, which leaves 2, 1 and 2 groups.
        if (groupDate != null) {
            if (realDateContentItems.size() > 0) {
                dateListItems.get(dateListItems.size() - 1).setData(
                        realDateContentItems.get(0).mDate,
                        Util.makeStringToCorrectLong(realDateContentItems.get(0).mDate),
                        realDateContentItems);
            } else if (dateListItems.size() > 0){
                // Reached only when groupDate is set with no date items, which the loop above
                // never produces, because every item enters realDateContentItems.
                dateListItems.remove(dateListItems.size() - 1);
            }

            if (realFirstLocationContentItems.size() > 0) {
                firstLocationListItems.get(firstLocationListItems.size() - 1).setData(
                        realFirstLocationContentItems.get(0).mDate,
                        Util.makeStringToCorrectLong(realFirstLocationContentItems.get(0).mDate),
                        realFirstLocationContentItems);
            } else if (firstLocationListItems.size() > 0){
                firstLocationListItems.remove(firstLocationListItems.size() - 1);
            }

            if (realSecondLocationContentItems.size() > 0) {
                secondLocationListItems.get(secondLocationListItems.size() - 1).setData(
                        realSecondLocationContentItems.get(0).mDate,
                        Util.makeStringToCorrectLong(realSecondLocationContentItems.get(0).mDate),
                        realSecondLocationContentItems);
            } else if (secondLocationListItems.size() > 0){
                secondLocationListItems.remove(secondLocationListItems.size() - 1);
            }
        }

        // Reports true with whatever was built; this method has no failure branch of its own.
        mListener.completedGetMediaList(true, dateListItems, firstLocationListItems, secondLocationListItems);
    }

    /**
     * Requests one page (skip, take) of the full remote list in descending order and groups it the
     * way makeFullList does. Here, though, the key comes from each title through DATE_REGEX, and
     * the type comes from whether the title contains .mp4. The method returns at once and the
     * listener runs from the Retrofit callback. JSONObject.put can throw JSONException, which this
     * method passes on through its throws clause.
     */
    public void getMediaList(String accessToken, int skip, int take) throws Exception {

        if (mIsWorking[0] == true) return;

        mIsWorking[0] = true;

        final JSONObject body = new JSONObject();
        body.put("accessToken", accessToken);
        body.put("skip", skip);
        body.put("take", take);

        // A new proxy is built from the shared REST client on every call.
        Service service = WIFIManager.getRestApiClient().create(Service.class);
        // The path segments all and desc fill {type} and {sort}; the body is the JSON built above,
        // sent as UTF-8 JSON text.
        service.getMediaList("all", "desc", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Cleared before parsing, so the flag is already released if the parsing
                        // below throws.
                        mIsWorking[0] = false;
                        ArrayList<MediaListItem> dateListItems = new ArrayList<>();
                        ArrayList<MediaListItem> firstLocationListItems = new ArrayList<>();
                        ArrayList<MediaListItem> secondLocationListItems = new ArrayList<>();

                        // A response without a body ends in a call with empty lists; its result
                        // is the reply's own success.
                        JsonObject data = response.body();

                        if (data != null) {
                            ArrayList<MediaContentItem> dateContentItems = new ArrayList<>();
                            ArrayList<MediaContentItem> firstLocationContentItems = new ArrayList<>();
                            ArrayList<MediaContentItem> secondLocationContentItems = new ArrayList<>();

                            // The items sit under result.items. A reply with no items array
                            // produces three empty lists together with the reply's success flag.
                            data = data.getAsJsonObject("result");
                            if (data.has("items")) {
                                String groupDate = null;
                                JsonArray itemArray = data.getAsJsonArray("items");

                                int mapKey = 0;
                                for (JsonElement element : itemArray) {
                                    data = element.getAsJsonObject();
                                    // Every element needs an id and a title. The title supplies
                                    // both the grouping key and the dateTime value stored on each
                                    // copy.
                                    long fileId = data.get("id").getAsLong();
                                    String title = data.get("title").getAsString();
                                    String titleDate = title.replaceAll(DATE_REGEX, "");
                                    long dateTime = Util.makeStringToCorrectLong(title);

                                    if (groupDate == null) {
                                        groupDate = titleDate;
                                        dateListItems.add(new MediaListItem());
                                        firstLocationListItems.add(new MediaListItem());
                                        secondLocationListItems.add(new MediaListItem());
                                    } else {

                                        // Uses the same closing rule as makeFullList: a type list
                                        // with no items keeps its placeholder for the next key.
                                        if (!groupDate.equals(titleDate)) {

                                            // This size check always passes, because every element
                                            // is added to dateContentItems before any key change.
                                            if(dateContentItems.size() > 0) {
                                                dateListItems.get(dateListItems.size() - 1).setData(
                                                        dateContentItems.get(0).mDate,
                                                        Util.makeStringToCorrectLong(dateContentItems.get(0).mDate),
                                                        dateContentItems);
                                            }

                                            dateListItems.add(new MediaListItem());

                                            if (firstLocationContentItems.size() > 0) {
                                                firstLocationListItems.get(firstLocationListItems.size() - 1).setData(
                                                        firstLocationContentItems.get(0).mDate,
                                                        Util.makeStringToCorrectLong(firstLocationContentItems.get(0).mDate),
                                                        firstLocationContentItems);
                                                firstLocationListItems.add(new MediaListItem());
                                            }

                                            if (secondLocationContentItems.size() > 0) {
                                                secondLocationListItems.get(secondLocationListItems.size() - 1).setData(
                                                        secondLocationContentItems.get(0).mDate,
                                                        Util.makeStringToCorrectLong(secondLocationContentItems.get(0).mDate),
                                                        secondLocationContentItems);
                                                secondLocationListItems.add(new MediaListItem());
                                            }

                                            dateContentItems.clear();
                                            firstLocationContentItems.clear();
                                            secondLocationContentItems.clear();

                                            groupDate = titleDate;
                                        }
                                    }

                                    int lastIndex = dateListItems.size() - 1;
                                    // A title containing .mp4 becomes view type 1 in the
                                    // first-location list, and any other title becomes type 2.
                                    // Both copies share the same key and take their thumbnail
                                    // address from WIFIManager.getThumbnailUrl for this file id.
                                    if (title.contains(".mp4")) {
                                        int firstLocationLastIndex = firstLocationListItems.size() - 1;
                                        dateContentItems.add(new MediaContentItem(mapKey, dateListItems.get(lastIndex), 1, fileId, title, WIFIManager.getThumbnailUrl(fileId), titleDate, dateTime));
                                        firstLocationContentItems.add(new MediaContentItem(mapKey, firstLocationListItems.get(firstLocationListItems.size() - 1), 1, fileId, title, WIFIManager.getThumbnailUrl(fileId), titleDate, dateTime));
                                        dateListItems.get(lastIndex).addMap(mapKey, firstLocationListItems.get(firstLocationLastIndex));
                                        firstLocationListItems.get(firstLocationLastIndex).addMap(mapKey++, dateListItems.get(lastIndex));
                                    } else {
                                        int secondLocationLastIndex = secondLocationListItems.size() - 1;
                                        dateContentItems.add(new MediaContentItem(mapKey, dateListItems.get(lastIndex), 2, fileId, title, WIFIManager.getThumbnailUrl(fileId), titleDate, dateTime));
                                        secondLocationContentItems.add(new MediaContentItem(mapKey, secondLocationListItems.get(secondLocationListItems.size() - 1), 2, fileId, title, WIFIManager.getThumbnailUrl(fileId), titleDate, dateTime));
                                        dateListItems.get(lastIndex).addMap(mapKey, secondLocationListItems.get(secondLocationLastIndex));
                                        secondLocationListItems.get(secondLocationLastIndex).addMap(mapKey++, dateListItems.get(lastIndex));
                                    }
                                }

                                // Closes the last open groups: a list whose last placeholder
                                // received no items loses that placeholder.
                                if (groupDate != null) {
                                    if (dateContentItems.size() > 0) {
                                        dateListItems.get(dateListItems.size() - 1).setData(
                                                dateContentItems.get(0).mDate,
                                                Util.makeStringToCorrectLong(dateContentItems.get(0).mDate),
                                                dateContentItems);
                                    } else if (dateListItems.size() > 0){
                                        dateListItems.remove(dateListItems.size() - 1);
                                    }

                                    if (firstLocationContentItems.size() > 0) {
                                        firstLocationListItems.get(firstLocationListItems.size() - 1).setData(
                                                firstLocationContentItems.get(0).mDate,
                                                Util.makeStringToCorrectLong(firstLocationContentItems.get(0).mDate),
                                                firstLocationContentItems);
                                    } else if (firstLocationListItems.size() > 0){
                                        firstLocationListItems.remove(firstLocationListItems.size() - 1);
                                    }

                                    if (secondLocationContentItems.size() > 0) {
                                        secondLocationListItems.get(secondLocationListItems.size() - 1).setData(
                                                secondLocationContentItems.get(0).mDate,
                                                Util.makeStringToCorrectLong(secondLocationContentItems.get(0).mDate),
                                                secondLocationContentItems);
                                    } else if (secondLocationListItems.size() > 0){
                                        secondLocationListItems.remove(secondLocationListItems.size() - 1);
                                    }
                                }
                            }
                        }

                        mListener.completedGetMediaList(response.isSuccessful(), dateListItems, firstLocationListItems, secondLocationListItems);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure reports false and passes null lists.
                        mIsWorking[0] = false;
                        mListener.completedGetMediaList(false, null, null, null);
                    }
                });
    }

    /**
     * Reads videos and photos from the media store through cr, merges them, and groups the result
     * like getMediaList, all on a new thread. The listener is called on that thread, so UI work
     * inside it has to be posted to the main thread. It shares busy slot 2 with
     * getMediaListWithLocationFromLocal, so a call while either is running is dropped.
     */
    public void getMediaListFromLocal(ContentResolver cr) {
        if (mIsWorking[2] == true) return;
        mIsWorking[2] = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The helpers are built inside the thread, so their queries run off the caller's
                // thread.
                VideoProviderHelper videoProvider = new VideoProviderHelper(cr);
                PhotoProviderHelper photoProvider = new PhotoProviderHelper(cr);

                ArrayList<ProviderItem> sortedArrayList = new ArrayList<>();

                ArrayList<ProviderItem> videos = videoProvider.getVideoPath("LFBOLD", "linkflow");
                ArrayList<ProviderItem> photos = photoProvider.getImagePath("LFBOLD", "linkflow");

                int videoCount = videos.size();
                int photoCount = photos.size();

                // merge videos and photos, newest first
                int videoIndex = 0;
                int photoIndex = 0;
                // Example, using title values: videos 9 and 5, photos 7, 5 and 3. Video 9 takes no
                // photo, since 9 > 7. Video 5 first takes photos 7 and 5, because a tie puts the
                // photo first, and stops at 3. The tail then adds 3, which gives 9, 7, 5 (photo),
                // 5 (video), 3.
                for(videoIndex = 0; videoIndex < videoCount; videoIndex++) {
                    ProviderItem video = videos.get(videoIndex);

                    long videoDateTime = Util.makeStringToCorrectLong(video.mTitle);
                    while (photoIndex < photoCount) {
                        // A photo goes before the current video while its value is at least the
                        // video's, so larger values come first. The result is in descending order
                        // only if each input list already is.
                        if (videoDateTime <= Util.makeStringToCorrectLong(photos.get(photoIndex).mTitle)) {
                            sortedArrayList.add(photos.get(photoIndex));
                            photoIndex++;
                        } else break;
                    }

                    sortedArrayList.add(videos.get(videoIndex));
                }

                // After the loop videoIndex equals videoCount, so every photo not yet taken is
                // appended in its own order; with no videos this is the whole photo list.
                if(videoIndex == videoCount && photoIndex < photoCount) {
                    while (photoIndex < photoCount) {
                        sortedArrayList.add(photos.get(photoIndex));
                        photoIndex++;
                    }
                }

                ArrayList<MediaListItem> dateListItems = new ArrayList<>();
                ArrayList<MediaListItem> firstLocationListItems = new ArrayList<>();
                ArrayList<MediaListItem> secondLocationListItems = new ArrayList<>();

                ArrayList<MediaContentItem> dateContentItems = new ArrayList<>();
                ArrayList<MediaContentItem> firstLocationContentItems = new ArrayList<>();
                ArrayList<MediaContentItem> secondLocationContentItems = new ArrayList<>();

                String groupDate = null;

                int mapKey = 0;

                // Grouping works as in getMediaList, but the items come from the merged store
                // results.
                for (ProviderItem item : sortedArrayList) {
                    String titleDate = item.mTitle.replaceAll(DATE_REGEX, "");
                    long dateTime = Util.makeStringToCorrectLong(item.mTitle);

                    if (groupDate == null) {
                        groupDate = titleDate;
                        dateListItems.add(new MediaListItem());
                        firstLocationListItems.add(new MediaListItem());
                        secondLocationListItems.add(new MediaListItem());
                    }   else {

                        if (!groupDate.equals(titleDate)) {

                            // dateContentItems is never empty here, since every item is added to
                            // it, so get(0) does not fail.
                            dateListItems.get(dateListItems.size() - 1).setData(
                                    dateContentItems.get(0).mDate,
                                    Util.makeStringToCorrectLong(dateContentItems.get(0).mDate),
                                    dateContentItems);
                            dateListItems.add(new MediaListItem());

                            if (firstLocationContentItems.size() > 0) {
                                firstLocationListItems.get(firstLocationListItems.size() - 1).setData(
                                        firstLocationContentItems.get(0).mDate,
                                        Util.makeStringToCorrectLong(firstLocationContentItems.get(0).mDate),
                                        firstLocationContentItems);
                                firstLocationListItems.add(new MediaListItem());
                            }

                            if (secondLocationContentItems.size() > 0) {
                                secondLocationListItems.get(secondLocationListItems.size() - 1).setData(
                                        secondLocationContentItems.get(0).mDate,
                                        Util.makeStringToCorrectLong(secondLocationContentItems.get(0).mDate),
                                        secondLocationContentItems);
                                secondLocationListItems.add(new MediaListItem());
                            }

                            dateContentItems.clear();
                            firstLocationContentItems.clear();
                            secondLocationContentItems.clear();
                            groupDate = titleDate;
                        }
                    }

                    int lastIndex = dateListItems.size() - 1;
                    // mType 0 is handled as a video: view type 1, a thumbnail from the video
                    // helper, and its duration kept. Any other type is handled as a photo, with
                    // the thumbnail from the photo helper and no duration.
                    if (item.mType == 0) {
                        int firstLocationLastIndex = firstLocationListItems.size() - 1;

                        // The thumbnail is looked up once and shared by both copies of the item.
                        Uri thumbnailUri = videoProvider.getThumbnailUri(item.mPath);

                        dateContentItems.add(new MediaContentItem(
                                mapKey,
                                item.getId(),
                                dateListItems.get(lastIndex),
                                1,
                                item.mPath,
                                item.mTitle,
                                thumbnailUri,
                                titleDate,
                                dateTime,
                                item.mDuration,
                                item.mSize,
                                item.mWidth,
                                item.mHeight));

                        firstLocationContentItems.add(new MediaContentItem(
                                mapKey,
                                item.getId(),
                                firstLocationListItems.get(firstLocationLastIndex),
                                1,
                                item.mPath,
                                item.mTitle,
                                thumbnailUri,
                                titleDate,
                                dateTime,
                                item.mDuration,
                                item.mSize,
                                item.mWidth,
                                item.mHeight));

                        dateListItems.get(lastIndex).addMap(mapKey, firstLocationListItems.get(firstLocationLastIndex));
                        firstLocationListItems.get(firstLocationLastIndex).addMap(mapKey++, dateListItems.get(lastIndex));
                    } else {
                        int secondLocationLastIndex = secondLocationListItems.size() - 1;

                        Uri thumbnailUri = photoProvider.getThumbnailUri(item.mPath);

                        dateContentItems.add(new MediaContentItem(
                                mapKey,
                                item.getId(),
                                dateListItems.get(lastIndex),
                                2,
                                item.mPath,
                                item.mTitle,
                                thumbnailUri,
                                titleDate,
                                dateTime,
                                item.mSize,
                                item.mWidth,
                                item.mHeight));

                        secondLocationContentItems.add(new MediaContentItem(
                                mapKey,
                                item.getId(),
                                secondLocationListItems.get(secondLocationLastIndex),
                                2,
                                item.mPath,
                                item.mTitle,
                                thumbnailUri,
                                titleDate,
                                dateTime,
                                item.mSize,
                                item.mWidth,
                                item.mHeight));

                        dateListItems.get(lastIndex).addMap(mapKey, secondLocationListItems.get(secondLocationLastIndex));
                        secondLocationListItems.get(secondLocationLastIndex).addMap(mapKey++, dateListItems.get(lastIndex));
                    }
                }

                // Same cleanup as the remote path: filled last groups get their data and empty
                // trailing placeholders are removed.
                if (groupDate != null) {
                    if (dateContentItems.size() > 0) {
                        dateListItems.get(dateListItems.size() - 1).setData(
                                dateContentItems.get(0).mDate,
                                Util.makeStringToCorrectLong(dateContentItems.get(0).mDate),
                                dateContentItems);
                    } else if (dateListItems.size() > 0){
                        dateListItems.remove(dateListItems.size() - 1);
                    }

                    if (firstLocationContentItems.size() > 0) {
                        firstLocationListItems.get(firstLocationListItems.size() - 1).setData(
                                firstLocationContentItems.get(0).mDate,
                                Util.makeStringToCorrectLong(firstLocationContentItems.get(0).mDate),
                                firstLocationContentItems);
                    } else if (firstLocationListItems.size() > 0){
                        firstLocationListItems.remove(firstLocationListItems.size() - 1);
                    }

                    if (secondLocationContentItems.size() > 0) {
                        secondLocationListItems.get(secondLocationListItems.size() - 1).setData(
                                secondLocationContentItems.get(0).mDate,
                                Util.makeStringToCorrectLong(secondLocationContentItems.get(0).mDate),
                                secondLocationContentItems);
                    } else if (secondLocationListItems.size() > 0){
                        secondLocationListItems.remove(secondLocationListItems.size() - 1);
                    }
                }

                // Cleared before the callback, so the listener can start another local scan from
                // inside it.
                mIsWorking[2] = false;
                mListener.completedGetMediaList(true, dateListItems, firstLocationListItems, secondLocationListItems);
            }
        }).start();
    }

    /**
     * Takes busy slot 2, the same slot getMediaListFromLocal uses, and does nothing else; while
     * that slot is set, calls to either method return at once.
     */
    public void getMediaListWithLocationFromLocal(ArrayList<String> paths) {
        if (mIsWorking[2] == true) return;
        mIsWorking[2] = true;


    }

    /**
     * Asks the server to delete the given remote files in a single request. Success means exactly
     * HTTP 200, so any other status, including other 2xx codes, reports false. The same fileIds
     * list goes back to the listener on every outcome. An empty list is still sent, as an empty
     * array. The call is dropped while slot 1 is set.
     */
    public void delete(String accessToken, List<Long> fileIds) throws Exception {
        if (mIsWorking[1] == true) return;
        mIsWorking[1] = true;

        JSONObject body = new JSONObject();
        body.put("accessToken", accessToken);

        JSONArray fileIdsJsonArray = new JSONArray();
        // Each Long is unboxed here, so a null element throws NullPointerException before any
        // request is made.
        for (long fileId : fileIds) {
            fileIdsJsonArray.put(fileId);
        }

        body.put("fileIds", fileIdsJsonArray);

        Service service = WIFIManager.getRestApiClient().create(Service.class);
        service.delete(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // Logged at error level on every reply, whatever the status.
                        Log.e(TAG, "media model - delete : " + response.message());

                        mIsWorking[1] = false;
                        mListener.completedDelete(response.code() == 200, fileIds, null);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        mIsWorking[1] = false;
                        mListener.completedDelete(false, fileIds, null);
                    }
                });
    }

    /**
     * Deletes the file synchronously on the caller's thread, with no busy flag. A null path
     * reports false. Otherwise exists() is checked first, so a missing file reports false without
     * calling delete(). Only the file is removed; this method makes no call to the media store.
     */
    public void deleteFromLocal(MediaContentItem contentItem) {

        if (contentItem.getFilePath() != null) {
            File file = new File(contentItem.getFilePath());

            mListener.completedDelete(file.exists() && file.delete(), null, contentItem.getFilePath());
        } else {
            mListener.completedDelete(false, null, contentItem.getFilePath());
        }
    }

    /**
     * Fetches one remote file by its id and hands the body to a DownloadHelper. No busy flag is
     * used, so several downloads can run at once. Every outcome is reported to downloadListener,
     * never to mListener.
     */
    public void download(String accessToken, long fileId, DownloadHelper.DownloadListener downloadListener) throws Exception {
        Log.e(TAG, "download - " + fileId);

        JSONObject body = new JSONObject();
        body.put("accessToken", accessToken);

        Service service = WIFIManager.getRestApiClient().create(Service.class);

        service.downloadFile(String.valueOf(fileId), RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A non-2xx response has no body to copy, so it ends as a failed download.
                        if (response.body() == null) {
                            downloadListener.endDownload(false);
                            return;
                        }
                        // The helper gets the main looper and the listener, and takes over reading
                        // the streamed body.
                        DownloadHelper helper = new DownloadHelper(Looper.getMainLooper(), downloadListener);
                        helper.download(fileId, response.body());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network failures end the download as failed, the same way a reply
                        // without a body does.
                        downloadListener.endDownload(false);
                    }
                });
    }

    /**
     * The response is only logged and its body closed unread; nothing is saved, and the listener
     * is not called.
     */
    public void downloadGpxFile(String accessToken, String filename, DownloadHelper.DownloadListener downloadListener) throws Exception {
        Log.e(TAG, "download - " + filename);

        JSONObject body = new JSONObject();
        body.put("accessToken", accessToken);

        Service service = WIFIManager.getRestApiClient().create(Service.class);

        service.downloadGPXFile(filename, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.e(TAG, "download gpx file - on response : " + response.message());
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "download gpx file - on failure : " + t.getLocalizedMessage());
                    }
                });
    }

    /**
     * Fetches one page of remote media as a flat list with no grouping. It uses the same request
     * as getMediaList but its own busy flag, so the two can run at the same time. A response
     * without a body reports its own success with an empty list.
     */
    public void getMediaFromRemote(String accessToken, int skip, int take) throws Exception {
        if (mIsWorking[3]) return;
        mIsWorking[3] = true;

        final JSONObject body = new JSONObject();
        body.put("accessToken", accessToken);
        body.put("skip", skip);
        body.put("take", take);

        Service service = WIFIManager.getRestApiClient().create(Service.class);
        service.getMediaList("all", "desc", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Cleared before parsing, so the flag is released even if the parsing
                        // below throws.
                        mIsWorking[3] = false;

                        JsonObject data = response.body();
                        ArrayList<MediaContentItem> contentItemArrayList = new ArrayList<>();

                        if (data != null) {
                            data = data.getAsJsonObject("result");
                            if (data.has("items")) {
                                JsonArray itemArray = data.getAsJsonArray("items");
                                for (JsonElement element : itemArray) {
                                    data = element.getAsJsonObject();
                                    long fileId = data.get("id").getAsLong();
                                    String title = data.get("title").getAsString();
                                    String titleDate = title.replaceAll(DATE_REGEX, "");
                                    long dateTime = Util.makeStringToCorrectLong(title);

                                    // As in getMediaList, .mp4 in the title selects view type 1
                                    // and anything else selects 2. These items are built without
                                    // an owning group or mapKey.
                                    if (title.contains(".mp4")) {
                                        contentItemArrayList.add(new MediaContentItem(
                                                1,
                                                fileId,
                                                title,
                                                WIFIManager.getThumbnailUrl(fileId),
                                                titleDate,
                                                dateTime));
                                    } else {
                                        contentItemArrayList.add(new MediaContentItem(
                                                2,
                                                fileId,
                                                title,
                                                WIFIManager.getThumbnailUrl(fileId),
                                                titleDate,
                                                dateTime));
                                    }
                                }
                            }
                        }

                        mListener.completedGetMediaFromRemote(response.isSuccessful(), contentItemArrayList);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        mIsWorking[3] = false;
                        // A network failure passes null, unlike a reply without items, which
                        // passes an empty list.
                        mListener.completedGetMediaFromRemote(false, null);
                    }
                });
    }

    /**
     * Runs the same media-store scan and merge as getMediaListFromLocal on a new thread, but
     * returns one flat list in merged order, without groups. It uses its own slot 4, so it can run
     * alongside the grouped scan.
     */
    public void getMediaFromLocal(ContentResolver cr) {
        if (mIsWorking[4]) return;
        mIsWorking[4] = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoProviderHelper videoProvider = new VideoProviderHelper(cr);
                PhotoProviderHelper photoProvider = new PhotoProviderHelper(cr);

                ArrayList<ProviderItem> sortedArrayList = new ArrayList<>();

                ArrayList<ProviderItem> videos = videoProvider.getVideoPath("LFBOLD", "linkflow");
                ArrayList<ProviderItem> photos = photoProvider.getImagePath("LFBOLD", "linkflow");

                int videoCount = videos.size();
                int photoCount = photos.size();

                // merge videos and photos, newest first
                int videoIndex = 0;
                int photoIndex = 0;
                // Uses the same newest-first merge as getMediaListFromLocal: on a tie the photo
                // goes first, and the remaining photos are appended at the end.
                for(videoIndex = 0; videoIndex < videoCount; videoIndex++) {
                    ProviderItem video = videos.get(videoIndex);

                    long videoDateTime = Util.makeStringToCorrectLong(video.mTitle);
                    while (photoIndex < photoCount) {
                        if (videoDateTime <= Util.makeStringToCorrectLong(photos.get(photoIndex).mTitle)) {
                            sortedArrayList.add(photos.get(photoIndex));
                            photoIndex++;
                        } else break;
                    }

                    sortedArrayList.add(videos.get(videoIndex));
                }

                if(videoIndex == videoCount && photoIndex < photoCount) {
                    while (photoIndex < photoCount) {
                        sortedArrayList.add(photos.get(photoIndex));
                        photoIndex++;
                    }
                }

                ArrayList<MediaContentItem> contentItemArrayList = new ArrayList<>();

                for (ProviderItem item : sortedArrayList) {
                    String titleDate = item.mTitle.replaceAll(DATE_REGEX, "");
                    long dateTime = Util.makeStringToCorrectLong(item.mTitle);

                    if (item.mType == 0) {
                        // A video is kept only if both its duration and size are non-zero, so the
                        // list can hold fewer videos than the store returned. Photos are kept
                        // without any such check.
                        if (item.mDuration != 0 && item.mSize != 0) {
                            contentItemArrayList.add(new MediaContentItem(
                                    item.getId(),
                                    1,
                                    item.mPath,
                                    item.mTitle,
                                    videoProvider.getThumbnailUri(item.mPath),
                                    titleDate,
                                    dateTime,
                                    item.mDuration,
                                    item.mSize,
                                    item.mWidth,
                                    item.mHeight));
                        }
                    } else {
                        contentItemArrayList.add(new MediaContentItem(
                                item.getId(),
                                2,
                                item.mPath,
                                item.mTitle,
                                photoProvider.getThumbnailUri(item.mPath),
                                titleDate,
                                dateTime,
                                item.mSize,
                                item.mWidth,
                                item.mHeight));
                    }
                }

                // Cleared before the callback, so the listener can start another flat scan from
                // inside it.
                mIsWorking[4] = false;
                mListener.completedGetMediaFromLocal(true, contentItemArrayList);
            }
        }).start();
    }

    private interface Service {

        @POST("media/list/{type}/{sort}")
        Call<JsonObject> getMediaList(
                @Path("type") String type,
                @Path("sort") String sort,
                @Body RequestBody body);

        @POST("media/delete")
        Call<JsonObject> delete(@Body RequestBody body);

        @Streaming
        @POST("media/download/{fileId}")
        Call<ResponseBody> downloadFile(
                @Path("fileId") String fileId,
                @Body RequestBody body);

        /**
         * Streamed the same way; downloadGpxFile closes the body without reading it.
         */
        @Streaming
        @POST("media/download/gpx/{filename}")
        Call<ResponseBody> downloadGPXFile(
                @Path("filename") String filename,
                @Body RequestBody body);
    }
}
