/*
 * Parses a CIC response into its protocol id, token, next-CIC value and list of offered apps.
 * Every top-level field is read with opt calls, so fromJSONObject can only fail while reading the
 * app list entries.
 */
package com.britetia.sonimupdater.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response object returned for a Check In Check (CIC) request.
 */
public class CICResponse {
    private String mProtocolId;
    private String mToken;
    /**
     * Kept as the raw string from the response; no date parsing happens here, and a missing key
     * becomes an empty string.
     */
    private String mNextCIC;
    private List<UpgradableApp> mAppList;

    public static CICResponse fromJSONObject(JSONObject json) throws JSONException {
        CICResponse response = new CICResponse();
        response.initializeFromJSONObject(json);
        return response;
    }

    private void initializeFromJSONObject(JSONObject json) throws JSONException {
        if (json != null) {
            setProtocolId(json.optString("ProtocolId"));
            setToken(json.optString("Token"));
            setNextCIC(json.optString("NextCIC"));
            populateAppList(json.optJSONArray("AppList"));
        }
    }

    /**
     * Each entry becomes an UpgradableApp in array order. A missing array yields an empty list
     * rather than null.
     */
    private void populateAppList(JSONArray appListJSONArray) throws JSONException {
        mAppList = new ArrayList<>();
        if (appListJSONArray == null) return;

        for (int i = 0; i < appListJSONArray.length(); i++) {
            JSONObject jsonObject = appListJSONArray.getJSONObject(i);
            UpgradableApp app = UpgradableApp.fromJSONObject(jsonObject);
            mAppList.add(app);

        }
    }

    private JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ProtocolId", getProtocolId());
        json.put("Token", getToken());
        json.put("NextCIC", getNextCIC());

        JSONArray array = new JSONArray();
        for (UpgradableApp app : getAppList()) {
            JSONObject appJSON = app.toJSONObject();
            array.put(appJSON);
        }
        json.put("AppList", array);
        return json;
    }

    /**
     * Null for an instance made with new CICResponse() or from a null json, since only
     * populateAppList creates the list.
     */
    public List<UpgradableApp> getAppList() {
        return mAppList;
    }

    public String getNextCIC() {
        return mNextCIC;
    }

    public String getProtocolId() {
        return mProtocolId;
    }

    public String getToken() {
        return mToken;
    }

    public void setNextCIC(String mNextCIC) {
        this.mNextCIC = mNextCIC;
    }

    public void setProtocolId(String mProtocolId) {
        this.mProtocolId = mProtocolId;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }
}
