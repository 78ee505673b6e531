/*
 * Lazily builds one Retrofit on the same base URL as ApiClientForMarketingCloudOther but with its
 * own OkHttp client. It keeps no token of its own: each request reads
 * ApiClientForMarketingCloudOther.tocken, so both clients switch to a new token at once. Without a
 * token, requests go out with no Authorization header.
 */
package com.capgemini.capcafe.rest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance for the Marketing Cloud order status rows; it sends the access
 * token that ApiClientForMarketingCloudOther holds, when there is one.
 */
public class ApiClientForMarketingCloudStatus {

    public static final String BASE_URL = "https://marketing-rest.example/hub/v1/dataevents/";
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                        Request request = chain.request();
                        if (ApiClientForMarketingCloudOther.tocken != null) {
                            // Uses the same "Bearer " prefix as the Other client, so both send an
                            // identical header.
                            request = request.newBuilder().header("Authorization", "Bearer " + ApiClientForMarketingCloudOther.tocken).build();
                        }
                        return chain.proceed(request);
                    }).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

}
