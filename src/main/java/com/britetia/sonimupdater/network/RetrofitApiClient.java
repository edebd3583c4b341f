/*
 * Builds one Retrofit instance lazily on the first call, using HTTPS on Constants.BASE_URL and
 * decoding JSON with Gson; later calls return that same instance.
 */
package com.britetia.sonimupdater.network;

import com.britetia.sonimupdater.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitApiClient {
    private static Retrofit retrofitApiClient = null;
    public static Retrofit retrofitGetInstance() {
        if (retrofitApiClient == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("https://" + Constants.BASE_URL);
            builder.addConverterFactory(GsonConverterFactory.create());
            retrofitApiClient = builder.build();
        }
        return retrofitApiClient;
    }
}
