package com.britetia.sonimupdater.utils;

/**
 * The update server's default address and the endpoint paths that ApiEndPointUtils appends to it.
 * Each GET path ends where the encrypted request is appended.
 */
public class Constants {
    // host[:port]; the PREF_BASE_URL setting overrides it.
    public static final String BASE_URL = "localhost:8443";
    /**
     * No "?data=" here: nothing is appended to this path.
     */
    public static final String SEND_PUBLIC_KEY_IMEI = "/updater/publickey";
    public static final String RECEIVE_TOKEN_URL = "/updater/token?data=";
    public static final String CIC_URL = "/updater/cic?data=";
    public static final String APP_DATA_URL = "/updater/appdata?data=";
    public static final String ACK_DATA_URL = "/updater/ack?data=";
}
