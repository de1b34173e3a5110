/*
 * Builds one shared Retrofit client, with Gson converting JSON bodies, on first request and
 * returns that same client on every later call; image URLs are built separately from a base URL.
 */
package com.quareza.e1000.helper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * REST API 구성하는 기능
 */
public class RestApiClient {
    private static Retrofit RETROFIT;

    private static String mBaseIP;

    private static final String[] BASE_URLS = {
            "http://203.0.113.10"
    };

    public static Retrofit getInstance() {
        // The system property is read only here, so changing it after the first call leaves the
        // base URL unchanged.
        if (RETROFIT == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            RETROFIT = new Retrofit.Builder()
                    // -De1000.update_server=http://127.0.0.1:PORT points the app at an update server on this machine
                    .baseUrl(System.getProperty("e1000.update_server", BASE_URLS[0]))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return RETROFIT;
    }

    public static String getImageUrl(String fileName) {
        // Uses the first base URL as written, not the system property; "a.png" gives that base
        // plus "/event/a.png".
        return BASE_URLS[0] + "/event/" + fileName;
    }
}
