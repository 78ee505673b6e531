/*
 * Lazily builds one Retrofit instance on the first getClient call and returns it on later calls.
 * The interceptor reads the static tocken on every request, so a token stored after the client
 * exists still applies. When the token is null the request goes out unchanged.
 */
package com.capgemini.capcafe.rest;

import com.capgemini.capcafe.app.Const;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance for the shop API. Once a login has stored its token in
 * tocken, every request carries it as the Authorization header.
 */
public class ApiClient {

    /**
     * Retrofit needs a base URL ending in a slash, and trim removes stray whitespace before the
     * slash is added.
     */
    public static final String BASE_URL = Const.BASE_URL.trim() + "/";
    public static String tocken;
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                if (tocken != null) {
                    // The token is sent as stored, with no scheme prefix, and replaces any
                    // Authorization header already on the request.
                    request = request.newBuilder().header("Authorization", tocken).build();
                }
                return chain.proceed(request);
            }).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

}
