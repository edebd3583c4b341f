package com.britetia.sonimupdater.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the update server, carrying the package name, locale, token, protocol id and IMEI.
 */
public class UpgradableAppRequest {
    private String mImei;
    private String mLocale;
    private String mPackageName;
    private String mProtocolId;
    private String mToken;

    /**
     * Creator method. Handles any and all chatter in the JSON object.
     *
     * @param jsonObject json object
     *
     * @return the created UpgradableAppRequest
     */
    public static UpgradableAppRequest fromJSONObject(final JSONObject jsonObject) {
        final UpgradableAppRequest app = new UpgradableAppRequest();
        app.initializeFromJSONObject(jsonObject);
        return app;
    }

    /**
     * Initialize the UpgradableAppRequest from a JSONObject.
     *
     * @param jsonObject JSON Object
     */
    private void initializeFromJSONObject(final JSONObject jsonObject) {
        // Each missing key is stored as an empty string, not null, because optString falls back to
        // "".
        if (null != jsonObject) {
            setPackageName(jsonObject.optString("PackageName"));
            setLocale(jsonObject.optString("Locale"));
            setToken(jsonObject.optString("Token"));
            setProtocolId(jsonObject.optString("ProtocolId"));
            // The IMEI is read from the upper case key "IMEI", matching toJSONObject.
            setImei(jsonObject.optString("IMEI"));
        }
    }

    ///////////////////////
    // GETTERS / SETTERS //
    ///////////////////////

    public String getImei() {
        return mImei;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getProtocolId() {
        return mProtocolId;
    }

    public String getToken() {
        return mToken;
    }



    public void setImei(final String imei) {
        this.mImei = imei;
    }

    public void setLocale(final String locale) {
        this.mLocale = locale;
    }

    public void setPackageName(final String packageName) {
        this.mPackageName = packageName;
    }

    public void setProtocolId(final String protocolId) {
        this.mProtocolId = protocolId;
    }

    public void setToken(final String token) {
        this.mToken = token;
    }


    /**
     * Serialize this object in JSON.
     *
     * @return jsonObject json object
     *
     * @throws JSONException json exception
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject obj = new JSONObject();

        obj.put("PackageName", getPackageName());
        obj.put("Locale", getLocale());
        obj.put("Token", getToken());
        obj.put("ProtocolId", getProtocolId());
        obj.put("IMEI", getImei());
        return obj;
    }
}
