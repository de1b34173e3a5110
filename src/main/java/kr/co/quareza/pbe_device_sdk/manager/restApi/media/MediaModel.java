/*
 * Client for the server's media endpoints: paged listing of photo, video or all media, deletion by
 * id, and streamed download of one file. Each public method builds a JSON body carrying the access
 * token and creates the Service from WIFIManager.getRestApiClient(). It then enqueues the call, so
 * results arrive asynchronously through the listener interfaces. The three list methods differ
 * only in the type path segment and the listener method they call, and all three request "desc"
 * order. download hands a non-null streamed body to a new DownloadHelper, which writes it out and
 * reports through DownloadHelper.DownloadListener.
 */
package kr.co.quareza.pbe_device_sdk.manager.restApi.media;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;
import kr.co.quareza.pbe_device_sdk.manager.restApi.item.MediaItem;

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

public class MediaModel {

    public interface GetListener {
        void completedGetPhotoMedia(boolean result, ArrayList<MediaItem> list);
        void completedGetVideoMedia(boolean result, ArrayList<MediaItem> list);
        void completedGetAllMedia(boolean result, ArrayList<MediaItem> list);
    }

    public interface DeleteListener {
        void completedDelete(boolean result);
    }

    /**
     * Types, sort order and file ids travel in the URL path; the access token and other parameters
     * travel in a JSON request body.
     */
    private interface Service {
        @POST("media/list/{type}/{sort}")
        Call<JsonObject> getMediaList(@Path("type") String type, @Path("sort") String sort, @Body RequestBody body);

        @POST("media/delete")
        Call<JsonObject> delete(@Body RequestBody body);

        @POST("media/download/{fileId}")
        @Streaming
        Call<ResponseBody> downloadFile(@Path("fileId") String fileId, @Body RequestBody body);
    }

    /**
     * skip and take are sent unchecked, as JSON numbers in the body alongside the token.
     */
    public void getAllMediaList(String accessToken, int skip, int take, GetListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("accessToken", accessToken);
            json.put("skip", skip);
            json.put("take", take);

            Service service = WIFIManager.getRestApiClient().create(Service.class);
            // "all" and "desc" fill the path, giving media/list/all/desc.
            Call<JsonObject> call = service.getMediaList("all", "desc",
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // body() is null for non-2xx replies, and that case reports failure with an
                    // empty list. A body without "result" or "items", or an item without "id"
                    // or "title", throws inside the callback instead of calling the listener.
                    JsonObject root = response.body();
                    JsonArray items = null;

                    ArrayList<MediaItem> list = new ArrayList<>();

                    if (root != null) {
                        items = root.getAsJsonObject("result").getAsJsonArray("items");
                        for (JsonElement item : items) {
                            JsonObject object = item.getAsJsonObject();
                            list.add(new MediaItem(object.get("id").getAsString(), object.get("title").getAsString()));
                        }
                    }

                    // Success follows the HTTP status alone; a 2xx reply with an empty items array
                    // gives true and an empty list.
                    listener.completedGetAllMedia(response.isSuccessful(), list);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Transport failures give false and a new empty list, never null.
                    listener.completedGetAllMedia(false, new ArrayList<>());
                }
            });
        } catch (Exception e) {
            // Only errors raised before enqueue, such as while building the JSON or the service,
            // arrive here; they are rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as getAllMediaList except for the "video" path segment and completedGetVideoMedia,
     * including the behaviour on null bodies and missing fields.
     */
    public void getVideoMediaList(String accessToken, int skip, int take, GetListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("accessToken", accessToken);
            json.put("skip", skip);
            json.put("take", take);

            Service service = WIFIManager.getRestApiClient().create(Service.class);
            Call<JsonObject> call = service.getMediaList("video", "desc",
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject root = response.body();
                    JsonArray items = null;

                    ArrayList<MediaItem> list = new ArrayList<>();

                    if (root != null) {
                        items = root.getAsJsonObject("result").getAsJsonArray("items");
                        for (JsonElement item : items) {
                            JsonObject object = item.getAsJsonObject();
                            list.add(new MediaItem(object.get("id").getAsString(), object.get("title").getAsString()));
                        }
                    }

                    listener.completedGetVideoMedia(response.isSuccessful(), list);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    listener.completedGetVideoMedia(false, new ArrayList<>());
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as getAllMediaList except for the "photo" path segment and completedGetPhotoMedia,
     * including the behaviour on null bodies and missing fields.
     */
    public void getPhotoMediaList(String accessToken, int skip, int take, GetListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("accessToken", accessToken);
            json.put("skip", skip);
            json.put("take", take);

            Service service = WIFIManager.getRestApiClient().create(Service.class);
            Call<JsonObject> call = service.getMediaList("photo", "desc",
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject root = response.body();
                    JsonArray items = null;

                    ArrayList<MediaItem> list = new ArrayList<>();

                    if (root != null) {
                        items = root.getAsJsonObject("result").getAsJsonArray("items");
                        for (JsonElement item : items) {
                            JsonObject object = item.getAsJsonObject();
                            list.add(new MediaItem(object.get("id").getAsString(), object.get("title").getAsString()));
                        }
                    }

                    listener.completedGetPhotoMedia(response.isSuccessful(), list);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    listener.completedGetPhotoMedia(false, new ArrayList<>());
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends every id in fileIds in a single request; an empty list sends an empty array. Only a
     * 2xx reply counts as success.
     */
    public void delete(String accessToken, List<String> fileIds, DeleteListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("accessToken", accessToken);

            JSONArray deleteIds = new JSONArray();
            // A null fileIds throws NullPointerException here, which the catch below rethrows as
            // RuntimeException; duplicate ids are sent as given.
            for (String id : fileIds) {
                deleteIds.put(id);
            }
            // For ids "a" and "b", the body holds "fileIds":["a","b"] next to "accessToken".
            json.put("fileIds", deleteIds);

            Service service = WIFIManager.getRestApiClient().create(Service.class);
            Call<JsonObject> call = service.delete(
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    listener.completedDelete(response.isSuccessful());
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    listener.completedDelete(false);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On a response with a body, a new DownloadHelper thread is started per call to copy it, and the
     * listener's callbacks run on the main looper. Errors while building the request are only
     * printed and are not rethrown.
     */
    public void download(String accessToken, long fileId, DownloadHelper.DownloadListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("accessToken", accessToken);

            Service service = WIFIManager.getRestApiClient().create(Service.class);
            // The numeric id becomes decimal text in the path; for example, 42 requests
            // media/download/42.
            Call<ResponseBody> call = service.downloadFile("" + fileId,
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // body() is null for non-2xx replies, and that case reports failure without
                    // starting a helper.
                    ResponseBody body = response.body();
                    if (body == null) {
                        listener.endDownload(false);
                        return;
                    }
                    // Using the main looper makes beginDownload, progress and endDownload run on
                    // the main thread.
                    DownloadHelper helper = new DownloadHelper(Looper.getMainLooper(), listener);
                    // This can run before the helper's looper is ready; DownloadHelper then defers
                    // the start until onLooperPrepared.
                    helper.download(fileId, body);
                }

                // A transport failure reports failure through endDownload.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    listener.endDownload(false);
                }
            });
        } catch (Exception e) {
            // Printing instead of rethrowing means a failure here never reaches the listener, so
            // endDownload is not called.
            e.printStackTrace();
        }
    }
}
