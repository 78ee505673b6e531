/*
 * Lazily builds one Retrofit whose interceptor adds "Bearer " plus the static tocken to every
 * request while tocken is non-null. The token is read per request, so storing it after getClient
 * has run still takes effect. ApiClientForMarketingCloudStatus reads the same field.
 */
package com.capgemini.capcafe.rest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance for the Marketing Cloud data rows; once requestToken has stored
 * the access token in tocken, it goes out as a Bearer Authorization header.
 */
public class ApiClientForMarketingCloudOther {

    public static final String BASE_URL = "https://marketing-rest.example/hub/v1/dataevents/";
    /**
     * tocken holds the bare token, because the interceptor adds the Bearer prefix and storing a
     * prefixed token would send the prefix twice.
     */
    public static String tocken;    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                        Request request = chain.request();
                        if (tocken != null) {
                            request = request.newBuilder().header("Authorization", "Bearer " + tocken).build();
                        }
                        return chain.proceed(request);
                    }).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

}
