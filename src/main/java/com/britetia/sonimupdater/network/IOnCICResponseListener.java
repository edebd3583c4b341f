/*
 * Callback for the outcome of a request that yields a CICResponse.
 */
package com.britetia.sonimupdater.network;

public interface IOnCICResponseListener {

    void onSuccess(int responseCode,CICResponse response);

    void onError(int responseCode,String errorMessage);
}
