/*
 * Declares the updater's HTTP calls for Retrofit. Each takes its address through @Url, which is
 * resolved against the client's base URL so an absolute address replaces it, and returns the raw
 * ResponseBody for the caller to parse.
 */
package com.britetia.sonimupdater.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface RetrofitApiInterface {

    @GET
    Call<ResponseBody> getAcknowledgeResponse(@Url String url);

    @GET
    Call<ResponseBody> getAppDataResponse(@Url String url);

    @GET
    Call<ResponseBody> getUpgradeAppDataResponse(@Url String url);

    @GET
    Call<ResponseBody> retreiveToken(@Url String url);

    /**
     * The CipherKey is serialized into the request body by the converter of the Retrofit instance
     * that creates this interface.
     */
    @POST
    Call<ResponseBody> sendKeyAndImei(@Url String url, @Body CipherKey param);
}
