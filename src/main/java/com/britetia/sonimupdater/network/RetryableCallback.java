/*
 * Each retry enqueues a clone of the original call with this same callback object. One retry
 * counter therefore spans every attempt, and subclasses see only the final outcome.
 */
package com.britetia.sonimupdater.network;

import com.britetia.sonimupdater.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retries a failed call, or one whose response APIHelper.isCallSuccess rejects, up to the given
 * number of times; the last response or failure then goes to onFinalResponse or onFinalFailure.
 */
public abstract class RetryableCallback<T> implements Callback<T> {

    private static final String TAG = RetryableCallback.class.getSimpleName();
    private final Call<T> mCall;
    private final int mMaxRetries;
    /**
     * Counts the retries already enqueued across all clones. With maxRetries 0, the first result
     * goes straight to the final handlers.
     */
    private int mRetryCount = 0;

    public RetryableCallback(Call<T> call, int maxRetries) {
        mCall = call;
        mMaxRetries = maxRetries;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // retry() runs only for a rejected response, and a rejected response becomes final once
        // retries are used up. For example, with maxRetries 2, two rejected responses each enqueue
        // a clone and the third goes to onFinalResponse.
        if (APIHelper.isCallSuccess(response) || !retry()) {
            onFinalResponse(call, response);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        LogUtils.LOGE(TAG, "Call failed: " + t.getMessage());
        if (!retry()) {
            onFinalFailure(call, t);
        }
    }

    private boolean retry() {
        if (mRetryCount >= mMaxRetries) {
            return false;
        }
        mRetryCount++;
        LogUtils.LOGD(TAG, "Retrying " + mRetryCount + " of " + mMaxRetries);
        // A Retrofit call can be executed only once, so a fresh clone is enqueued instead of mCall
        // itself.
        mCall.clone().enqueue(this);
        return true;
    }

    public abstract void onFinalResponse(Call<T> call, Response<T> response);

    public abstract void onFinalFailure(Call<T> call, Throwable t);
}
