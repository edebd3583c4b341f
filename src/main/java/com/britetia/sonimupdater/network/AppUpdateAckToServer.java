/*
 * Holds the fields of one update acknowledgement and converts them to and from org.json objects.
 * fromJSONObject fills every field except the token, which is set only through setToken.
 */
package com.britetia.sonimupdater.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acknowledgment message sent to the server after an app update.
 */
public class AppUpdateAckToServer {
    private String mIMEI;
    private String mToken;
    private String mPkgName;
    private String mNewVersion;
    private int mNewVersionCode;
    private int mOldVersionCode;
    private int mStatus;

    public static AppUpdateAckToServer fromJSONObject(JSONObject json) {
        AppUpdateAckToServer ack = new AppUpdateAckToServer();
        ack.initializeFromJSONObject(json);
        return ack;
    }

    /**
     * Missing keys fall back to optString's empty string and optInt's 0. A null json leaves every
     * field at its default instead of throwing.
     */
    private void initializeFromJSONObject(JSONObject json) {
        if (json != null) {
            setImei(json.optString("IMEI"));
            setmStatus(json.optInt("Status"));
            setmPkgName(json.optString("PkgName"));
            setmOldVersionCode(json.optInt("OldVersionCode"));
            setmNewVersionCode(json.optInt("NewVersionCode"));
            setmNewVersion(json.optString("NewVersion"));
        }
    }

    public String getImei() {
        return mIMEI;
    }

    public String getToken() {
        return mToken;
    }

    public String getmNewVersion() {
        return mNewVersion;
    }

    public int getmNewVersionCode() {
        return mNewVersionCode;
    }

    public int getmOldVersionCode() {
        return mOldVersionCode;
    }

    public String getmPkgName() {
        return mPkgName;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setImei(String mIMEI) {
        this.mIMEI = mIMEI;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public void setmNewVersion(String mNewVersion) {
        this.mNewVersion = mNewVersion;
    }

    public void setmNewVersionCode(int mNewVersionCode) {
        this.mNewVersionCode = mNewVersionCode;
    }

    public void setmOldVersionCode(int mOldVersionCode) {
        this.mOldVersionCode = mOldVersionCode;
    }

    public void setmPkgName(String mPkgName) {
        this.mPkgName = mPkgName;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("IMEI",getImei());
        json.put("Status",getmStatus());
        json.put("PkgName",getmPkgName());
        // JSONObject.put with a null value drops the key, so an unset token or other string is
        // left out of the body rather than sent as null.
        json.put("Token",getToken());
        // Version details are only sent for a successful update
        if (getmStatus() == 1000) {
            // For status 1000 the body carries seven keys. Any other status, such as 0 from a
            // missing "Status", sends only IMEI, Status, PkgName and Token.
            json.put("NewVersionCode", getmNewVersionCode());
            json.put("OldVersionCode", getmOldVersionCode());
            json.put("NewVersion", getmNewVersion());
        }
        return json;
    }
}
