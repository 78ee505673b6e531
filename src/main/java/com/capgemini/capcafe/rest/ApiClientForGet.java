/*
 * Lazily builds one shared Retrofit instance, caches it in a static field, and converts JSON
 * replies to model objects with Gson.
 */
package com.capgemini.capcafe.rest;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientForGet {

    /**
     * Relative endpoint paths are appended to this base, which must end in a slash for Retrofit to
     * accept it.
     */
    public static final String BASE_URL = "https://shop-sandbox.example/s/CebitCafeShop/dw/shop/v18_3/";
    private static Retrofit retrofit = null;


    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())                                                  //Here we are using the GsonConverterFactory to directly convert json data to object
                    .build();
        }
        return retrofit;
    }

}
