/*
 * Asks the server for the latest firmware version and reports the result to the Listener given at
 * construction. Each checkLatestVersion call builds a Retrofit service from the shared client and
 * enqueues one asynchronous POST. Both the response and the failure callback report through
 * completedGetLatestFirmwareVersion.
 */
package com.quareza.e1000.model;

import com.google.gson.JsonObject;
import com.quareza.e1000.helper.RestApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.POST;

public class FirmwareCheckModel {
    public interface Service {
        @POST("/pb/firmware/version/get")
        Call<JsonObject> checkLatestVersion();
    }

    public interface Listener {
        void completedGetLatestFirmwareVersion(boolean isSuccess, int code, String version);
    }

    private final Listener mListener;

    public FirmwareCheckModel(Listener listener) {
        this.mListener = listener;
    }

    public void checkLatestVersion() {
        RestApiClient.getInstance().create(Service.class).checkLatestVersion().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Defaults reported when the body is missing or the server reports no success:
                // false, -1, null. A success without a result object reports true, -1, null.
                boolean isSuccess = false;
                int code = -1;
                String version = null;
                JsonObject body = response.body();
                if (body != null) {
                    isSuccess = body.get("success").getAsBoolean();
                    if (isSuccess && body.has("result")) {
                        JsonObject result = body.getAsJsonObject("result");
                        code = result.get("code").getAsInt();
                        version = result.get("version").getAsString();
                    }
                }
                mListener.completedGetLatestFirmwareVersion(isSuccess, code, version);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure reports the same values as a missing body.
                mListener.completedGetLatestFirmwareVersion(false, -1, null);
            }
        });
    }
}
