/*
 * Declares one callback, connectedToCBS, which receives whether the VPN is on.
 */
package com.britetia.sonimupdater.app;

public interface ICBSConnectivityListener {
    void connectedToCBS(boolean isVPNOn);
}
