package com.britetia.sonimupdater.network;

import com.britetia.sonimupdater.utils.Constants;
import com.britetia.sonimupdater.utils.PreferenceUtils;
import com.britetia.sonimupdater.utils.StringUtils;

public class ApiEndPointUtils {


    public static String getAckToServerUrl(String encodedParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(PreferenceUtils.getBaseURL()).
                append(Constants.ACK_DATA_URL);

        if(StringUtils.isNotEmpty(encodedParams)) {
            sb.append(encodedParams);
        }

        return sb.toString();
    }

    public static String getCICUrl(String encodedParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(PreferenceUtils.getBaseURL()).
                append(Constants.CIC_URL);

        if(StringUtils.isNotEmpty(encodedParams)) {
            sb.append(encodedParams);
        }

        return sb.toString();
    }

    /**
     * Takes no parameters, so the result is always just scheme, base and path.
     */
    public static String getPublicKeyUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(PreferenceUtils.getBaseURL()).
                append(Constants.SEND_PUBLIC_KEY_IMEI);

        return sb.toString();
    }

    public static String getTokenUrl(String encodedParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(PreferenceUtils.getBaseURL()).
                append(Constants.RECEIVE_TOKEN_URL);

        if(StringUtils.isNotEmpty(encodedParams)) {
            sb.append(encodedParams);
        }

        return sb.toString();
    }

    public static String getUpgradableAppDataUrl(String encodedParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(PreferenceUtils.getBaseURL()).
                append(Constants.APP_DATA_URL);

        if(StringUtils.isNotEmpty(encodedParams)) {
            sb.append(encodedParams);
        }

        return sb.toString();
    }
}
