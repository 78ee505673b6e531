/*
 * Lazily creates one Retrofit for the push service with a Gson converter and returns it on every
 * later call. The client adds no headers, so any header a call needs is not added here.
 */
package com.capgemini.capcafe.rest;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance for the push service (send).
 */
public class ApiClientForNotification {

    public static final String BASE_URL = "https://push.example/fcm/";
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

}
