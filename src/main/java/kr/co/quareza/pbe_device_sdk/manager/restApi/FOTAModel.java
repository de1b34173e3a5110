/*
 * Uploads a local file to the server's "fota/upload" endpoint as one multipart part and reports
 * through Listener whether the server accepted it. upload builds the part from the file on disk
 * and creates the Service from the shared Retrofit client returned by
 * WIFIManager.getRestApiClient(). It then enqueues the call, so the result arrives asynchronously
 * through completedFileUpload. If the path does not name an existing file, nothing is sent and the
 * listener is never called.
 */
package kr.co.quareza.pbe_device_sdk.manager.restApi;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.File;

import kr.co.quareza.pbe_device_sdk.manager.network.wifi.WIFIManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public class FOTAModel {

    private final static String TAG = "FOTAModel";

    public interface Listener {
        void completedFileUpload(boolean result);
    }

    private interface Service {
        @Multipart
        @POST("fota/upload")
        Call<JsonObject> uploadFile(@Query("accessToken") String accessToken,
                                    @Part MultipartBody.Part file);
    }



    public void upload(String accessToken, String filePath, Listener listener){

        File file = new File(filePath);

        // A missing file returns quietly without calling the listener, so a caller waiting on
        // completedFileUpload gets no reply in that case.
        if(file.exists()) {
            try {

                RequestBody requestFile =
                        RequestBody.create(MediaType.parse("application/octet-stream"), file);

                // The form field is named "file", and the part carries the file's own name as its
                // filename.
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

                Service service = WIFIManager.getRestApiClient().create(Service.class);
                Call<JsonObject> call = service.uploadFile(accessToken, body);

                // onResponse reports true only for a 2xx reply; an error status or a transport
                // failure reports false.
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        listener.completedFileUpload(response.isSuccessful());
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // getMessage() can be null; concatenating "" turns it into the text "null"
                        // before logging.
                        Log.e(TAG, t.getMessage() + "");
                        listener.completedFileUpload(false);
                    }
                });

            } catch (Exception e) {
                // Only errors raised while building or enqueuing the request reach here, and they
                // are rethrown unchecked to the caller of upload; network errors arrive later
                // through onFailure instead.
                throw new RuntimeException(e);
            }
        }
    }
}
