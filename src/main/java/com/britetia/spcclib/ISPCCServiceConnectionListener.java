package com.britetia.spcclib;

/**
 * Told whether the connection to the system service is up.
 */
public interface ISPCCServiceConnectionListener {

    /**
     * isConnected reflects the state of the connection when the call is made.
     */
    void onServiceConnectionResult(boolean isConnected);
}
