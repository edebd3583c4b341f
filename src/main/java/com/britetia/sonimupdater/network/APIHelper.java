package com.britetia.sonimupdater.network;

import com.britetia.sonimupdater.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class APIHelper {
    private static final String TAG = "APIHelper";
    /**
     * Used by the two-argument enqueueWithRetry.
     */
    public static final int DEFAULT_RETRIES = 3;

    /**
     * Enqueue a call for retrying upto given number of times for any failures
     *
     * @param call      retrofit2 call
     * @param count     maximum number of retries allowed
     * @param callback  callback for the final response/failure after retries
     */
    public static <T> void enqueueWithRetry(Call<T> call, int count, final Callback<T> callback) {
        call.enqueue(new RetryableCallback<T>(call, count) {
            @Override
            public void onFinalResponse(Call<T> call, Response<T> response) {
                LogUtils.LOGD(TAG, "Final response after retry : " + response.code());
                callback.onResponse(call, response);
            }

            @Override
            public void onFinalFailure(Call<T> call, Throwable t) {
                LogUtils.LOGD(TAG, "Final response after retry failure : "+t.getMessage());
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * Any 2xx or 3xx counts as success, so 304 passes and 404 fails. The response must be
     * non-null.
     */
    public static boolean isCallSuccess(Response response) {
        int code = response.code();
        return code >= 200 && code < 400;
    }

    public static <T> void enqueueWithRetry(Call<T> call, final Callback<T> callback) {
       enqueueWithRetry(call,DEFAULT_RETRIES,callback);
    }
}
