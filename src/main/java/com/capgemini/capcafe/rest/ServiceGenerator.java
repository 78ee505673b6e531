/*
 * Each call builds a fresh OkHttp client and Retrofit on ApiClient.BASE_URL and returns the
 * service. Nothing is cached, and ApiClient's token interceptor is not used.
 */
package com.capgemini.capcafe.rest;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a shop API service whose requests carry HTTP Basic credentials, for the customer login.
 */
public class ServiceGenerator {

    public static <S> S createService(Class<S> serviceClass, String username, String password) {
        // Computed once per call as "Basic " plus the base64 of username:password, so for example
        // a and b give "Basic YTpi".
        String credentials = Credentials.basic(username, password);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().header("Authorization", credentials).build())).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiClient.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }

}
