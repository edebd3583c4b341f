/*
 * Callback for the outcome of a request that yields an UpgradableAppResponse.
 */
package com.britetia.sonimupdater.network;

public interface IOnUpgradableAppResponseListener {

    void onSuccess(int responseCode,UpgradableAppResponse response);

    void onError(int responseCode,String errorMessage);
}
