/*
 * Models the body of a CIC request: device identity, carrier codes, this app's package and
 * version, a protocol id and the list of installed apps. fromJSONObject reads the same keys that
 * toJSONObject writes, except token and type, which come only from setToken and the static
 * setCommunicationType. skuId and productName are read and written only when the device model
 * contains XP3900 or XP5900. On other models they stay null and never reach the JSON.
 */
package com.britetia.sonimupdater.network;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request object sent for a Check In Check (CIC) call.
 */
public class CICRequest {
    private String Token;
    private String mPhoneModel;
    private String mPhoneVersion;
    private String mIMEI;
    private String mMCC;
    private String mMNC;
    private String mPackageName;
    private Integer mVersionCode;
    private String mVersion;
    private String mProtocolId;
    private String skuId;
    private String mProductName;
    private List<UpgradableApp> mAppList = new ArrayList<>();
    /**
     * Static, so one value is shared by every instance. Changing it also changes the "type" of
     * requests already built but not yet serialized.
     */
    private static int mCommunicationType;


    public static CICRequest fromJSONObject(JSONObject json) throws JSONException {
        CICRequest cicRequest = new CICRequest();
        cicRequest.initializeFromJSONObject(json);
        return cicRequest;
    }

    private void initializeFromJSONObject(JSONObject json) throws JSONException {
        if (json != null) {
            setPhoneModel(json.optString("PhoneModel"));
            setPhoneVersion(json.optString("PhoneVersion"));
            setIMEI(json.optString("IMEI"));
            setMCC(json.optString("MCC"));
            setMNC(json.optString("MNC"));
            setPackageName(json.optString("PackageName"));
            // A missing VCode becomes 0 through optInt rather than null, so a parsed request
            // always has a version code.
            setVersionCode(json.optInt("VCode"));
            setVersion(json.optString("Version"));
            setProtocolId(json.optString("ProtocolId"));
            // The model is tested with contains, so any model name that includes either string
            // qualifies, such as XP5900 followed by a suffix.
            if(android.os.Build.MODEL.contains("XP3900") || android.os.Build.MODEL.contains("XP5900")) {
                setSkuId(json.optString("skuId"));
                setProductName(json.optString("productName"));
            }
            populateAppList(json.optJSONArray("AppList"));
        }
    }

    /**
     * The list is replaced before reading, so a missing "AppList" gives an empty list. An element
     * that is not an object makes getJSONObject throw and abandons the whole parse.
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

    public static void setCommunicationType(int type) {
        mCommunicationType = type;
    }
    public int getCommunicationType() {
        return mCommunicationType;
    }
    public String getIMEI() {
        return mIMEI;
    }

    /**
     * Returns the stored list itself, so changes the caller makes appear in the next toJSONObject;
     * the setter likewise keeps the caller's list.
     */
    public List<UpgradableApp> getInstalledAppList() {
        return mAppList;
    }

    public String getMCC() {
        return mMCC;
    }

    public String getMNC() {
        return mMNC;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPhoneModel() {
        return mPhoneModel;
    }

    public String getPhoneVersion() {
        return mPhoneVersion;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProtocolId() {
        return mProtocolId;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getToken() {
        return Token;
    }

    public String getVersion() {
        return mVersion;
    }

    public Integer getVersionCode() {
        return mVersionCode;
    }


    public void setIMEI(String IMEI) {
        this.mIMEI = IMEI;
    }

    public void setInstalledAppList(List<UpgradableApp> mAppList) {
        this.mAppList = mAppList;
    }

    public void setMCC(String mMCC) {
        this.mMCC = mMCC;
    }

    public void setMNC(String mMNC) {
        this.mMNC = mMNC;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public void setPhoneModel(String mPhoneModel) {
        this.mPhoneModel = mPhoneModel;
    }

    public void setPhoneVersion(String mPhoneVersion) {
        this.mPhoneVersion = mPhoneVersion;
    }

    public void setProductName(String mProductName) {
        this.mProductName = mProductName;
    }

    public void setProtocolId(String mProtocolId) {
        this.mProtocolId = mProtocolId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setToken(String token) {
        Token = token;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public void setVersionCode(Integer mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    /**
     * Null fields, such as the token when setToken was never called, are omitted by put rather
     * than sent as JSON null. "type" is always present because an int cannot be null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Token",getToken());
        json.put("PhoneModel",getPhoneModel());
        json.put("PhoneVersion",getPhoneVersion());
        json.put("IMEI",getIMEI());
        json.put("MCC",getMCC());
        json.put("MNC",getMNC());
        json.put("PackageName",getPackageName());
        json.put("VCode",getVersionCode());
        json.put("Version",getVersion());
        json.put("ProtocolId",getProtocolId());
        json.put("type",getCommunicationType());
        if(android.os.Build.MODEL.contains("XP3900") || android.os.Build.MODEL.contains("XP5900")) {
            json.put("skuId", getSkuId());
            json.put("productName", getProductName());
        }
        JSONArray array = new JSONArray();
        // The app list must not be null here; an empty list still writes "AppList" as an empty
        // array.
        for (UpgradableApp app : getInstalledAppList()) {
            JSONObject appJSON = app.toJSONObject();
            array.put(appJSON);
        }
        json.put("AppList",array);
        return json;
    }
}
