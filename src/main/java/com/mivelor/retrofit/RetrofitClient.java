/*
 * Lazily builds one shared Retrofit instance for the licence server, with Gson converting bodies
 * and RxJava 2 adapting calls into observables.
 */
package com.mivelor.retrofit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The licence server's Retrofit instance, built on first use.
 */
public class RetrofitClient {

    private static final String BASE_URL = "https://licence.mivelor.com/";

    private static Retrofit instance;

    /**
     * Synchronized so two threads calling first at once cannot each build an instance; later calls
     * return the cached one.
     */
    public static synchronized Retrofit getInstance() {
        if (instance == null) {
            instance = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return instance;
    }
}
