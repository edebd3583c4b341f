/*
 * Models one application entry of an update server reply. fromJSONObject builds an empty instance
 * and fills it from the JSON, and toJSONObject writes it back under the same keys plus a derived
 * file path. setPackageName also decides whether the entry updates this app itself, by asking
 * AppUpdater for the running application's package name, so that application must be available
 * before any parsing. The local download path is not read from the JSON: it is always derived from
 * the last segment of the URL, placed under the public Downloads directory.
 */
package com.britetia.sonimupdater.network;

import android.os.Environment;

import com.britetia.sonimupdater.AppUpdater;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application entry of the server reply, read from a JSON object such as:
 *
 * <pre>
 *         {
 *           "PackageName": &lt;name of package&gt;,
 *           "DisplayName": &lt;Display Name for this app&gt;,
 *           "Version": &lt;Version to upgrade to&gt;,
 *           "URL": &lt;Uri to fetch this app from&gt;,
 *           "MD5": &lt;MD5 sum of this file&gt;,
 *           "RestartAfterUpgrade": &lt;true|false&gt;,
 *           "PreRestartPrompt": [],
 *           "UseTransportService": &lt;int&gt;,
 *           "SilentUpgrade": &lt;true|false&gt;,
 *           "PreDownloadPrompt": [],
 *           "PostDownloadPrompt": [],
 *           "MustUpdateBy": &lt;time&gt;
 *         }
 * </pre>
 */
public class UpgradableAppResponse implements Serializable {
    private String mDisplayName;
    private String mMD5;
    private String mPackageName;
    private String mURL;
    private String mVersionCode;
    /**
     * Stays false unless the JSON contains RestartAfterUpgrade.
     */
    private boolean mShouldRestartAfterUpgrade = false;
    private List<String> mPreRestartPrompt;
    /**
     * Defaults to 2 when UseTransportService is absent; it is read and written through the
     * preferred network type accessors.
     */
    private int mUseTransportService = 2;
    /**
     * Stays true unless the JSON contains SilentUpgrade, so an entry with no such key is treated
     * as silent.
     */
    private boolean mIsSilentUpgrade = true;
    private List<String> mPreDownloadPrompt;
    private List<String> mPostDownloadPrompt;
    private String mMustUpdateBy;
    /**
     * Parsing never sets this and toJSONObject does not write it, so only setForcedUpgrade changes
     * it and the value is lost in a JSON round trip.
     */
    private boolean mIsForcedUpgrade = false;
    /**
     * Derived in setPackageName rather than read from JSON, and not written by toJSONObject.
     */
    private boolean mSelfAppUpdate = false;
    private long mDownloadRefId;
    /**
     * Key under which toJSONObject stores filePath; parsing does not read this key back but
     * recomputes the path from the URL.
     */
    private String FILEPATH = "fileLocation";
    private String filePath;
    /**
     * Both of these are read with optInt, so they are 0 when the key is absent.
     */
    private int installAction;
    private int launchPostInstall;
    private String dependentPackage;
    private String dependentPackageVersion;

    /**
     * Creator method. Handles any and all chatter in the JSON object.
     *
     * @param jsonObject json object
     *
     * @return the created UpgradableAppResponse
     */
    public static UpgradableAppResponse fromJSONObject(final JSONObject jsonObject)
                    throws JSONException {
        final UpgradableAppResponse app = new UpgradableAppResponse();
        app.initializeFromJSONObject(jsonObject);
        return app;
    }

    /**
     * Initialize the UpgradableAppResponse from a JSONObject.
     *
     * @param jsonObject json object
     */
    private void initializeFromJSONObject(final JSONObject jsonObject) throws JSONException {
        // A null object leaves every field at its initial value, including null prompt lists and a
        // null path.
        if (null != jsonObject) {
            // optString yields an empty string for a missing key, so after parsing these text
            // fields are empty rather than null.
            setDisplayName(jsonObject.optString("DisplayName"));
            // Besides storing the name, this sets the self-update flag.
            setPackageName(jsonObject.optString("PackageName"));
            setVersionCode(jsonObject.optString("Version"));
            setURL(jsonObject.optString("URL"));
            setMD5(jsonObject.optString("MD5"));
            // The has checks keep the field defaults when a key is missing instead of overwriting
            // them with optBoolean's false.
            if (jsonObject.has("RestartAfterUpgrade")) {
                setShouldRestartAfterUpgrade(jsonObject.optBoolean("RestartAfterUpgrade"));
            }

            // Each list is created anew even when its key is absent, so after parsing a non-null
            // object the prompt getters return empty lists, never null.
            mPreRestartPrompt = new ArrayList<String>();
            if (jsonObject.has("PreRestartPrompt")) {
                // getJSONArray throws JSONException when the key exists but is not an array, and
                // that exception leaves fromJSONObject.
                JSONArray array = jsonObject.getJSONArray("PreRestartPrompt");
                for (int i = 0; i < array.length(); i++) {
                    String prompt = array.getString(i);
                    mPreRestartPrompt.add(prompt);
                }
            }

            if (jsonObject.has("UseTransportService")) {
                setPreferredNetworkType(jsonObject.optInt("UseTransportService"));
            }
            if (jsonObject.has("SilentUpgrade")) {
                setSilentUpgrade(jsonObject.optBoolean("SilentUpgrade"));
            }

            mPreDownloadPrompt = new ArrayList<String>();
            if (jsonObject.has("PreDownloadPrompt")) {
                JSONArray array = jsonObject.getJSONArray("PreDownloadPrompt");
                for (int i = 0; i < array.length(); i++) {
                    String prompt = array.getString(i);
                    mPreDownloadPrompt.add(prompt);
                }
            }

            mPostDownloadPrompt = new ArrayList<String>();
            if (jsonObject.has("PostDownloadPrompt")) {
                JSONArray array = jsonObject.getJSONArray("PostDownloadPrompt");
                for (int i = 0; i < array.length(); i++) {
                    String prompt = array.getString(i);
                    mPostDownloadPrompt.add(prompt);
                }
            }
            setMustUpdateBy(jsonObject.optString("MustUpdateBy"));
            // optLong gives 0 when the key is absent, so a fresh server reply has no reference id,
            // while one written by toJSONObject restores it.
            setDownloadRefId(jsonObject.optLong("DownloadRefId"));
            String fileName = new File(getURL()).getName();
            setPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/"
                                            + fileName);
            setInstallAction(jsonObject.optInt("InstallAction"));
            setLaunchPostInstall(jsonObject.optInt("LaunchPostInstall"));
            // optString makes both dependency fields empty strings, not null, when the server
            // sends none.
            setDependentPackage(jsonObject.optString("DependentPackage"));
            setDependentPackageVersion(jsonObject.optString("DependentPackageVersion"));
        }
    }

    ///////////////////////
    // GETTERS / SETTERS //
    ///////////////////////

    public String getDependentPackage() {
        return dependentPackage;
    }

    public String getDependentPackageVersion() {
        return dependentPackageVersion;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public long getDownloadRefId() {
        return mDownloadRefId;
    }

    public int getInstallAction() {
        return installAction;
    }

    public int getLaunchPostInstall() {
        return launchPostInstall;
    }

    public String getMD5() {
        return mMD5;
    }

    public String getMustUpdateBy() {
        return mMustUpdateBy;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPath() {
        return filePath;
    }

    public List<String> getPostDownloadPrompt() {
        return mPostDownloadPrompt;
    }

    public List<String> getPreDownloadPrompt() {
        return mPreDownloadPrompt;
    }

    public List<String> getPreRestartPrompt() {
        return mPreRestartPrompt;
    }

    public int getPreferredNetworkType() {
        return mUseTransportService;
    }

    public String getURL() {
        return mURL;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    public boolean isForcedUpgrade() {
        return mIsForcedUpgrade;
    }

    public boolean isSelfAppUpdate() {
        return mSelfAppUpdate;
    }

    public boolean isSilentUpgrade() {
        return mIsSilentUpgrade;
    }

    public void setDependentPackage(String dependentPackage) {
        this.dependentPackage = dependentPackage;
    }

    public void setDependentPackageVersion(String dependentPackageVersion) {
        this.dependentPackageVersion = dependentPackageVersion;
    }

    public void setDisplayName(final String displayName) {
        this.mDisplayName = displayName;
    }

    public void setDownloadRefId(final long downloadRefId) {
        this.mDownloadRefId = downloadRefId;
    }

    public void setForcedUpgrade(final boolean isForcedUpgrade) {
        this.mIsForcedUpgrade = isForcedUpgrade;
    }

    public void setInstallAction(final int installAction) {
        this.installAction = installAction;
    }

    public void setLaunchPostInstall(final int launchPostInstall) {
        this.launchPostInstall = launchPostInstall;
    }

    public void setMD5(final String md5) {
        this.mMD5 = md5;
    }

    public void setMustUpdateBy(final String mustUpdateBy) {
        this.mMustUpdateBy = mustUpdateBy;
    }

    public void setPackageName(final String packageName) {
        this.mPackageName = packageName;
        // Compared without regard to case against the running application's package; a null name
        // gives false because equalsIgnoreCase returns false for null.
        this.setSelfAppUpdate(AppUpdater.getApplication().getPackageName().equalsIgnoreCase(packageName));
    }

    public void setPath(final String filePath) {
        this.filePath = filePath;
    }

    /**
     * Stored under the field behind the UseTransportService key, so getPreferredNetworkType
     * returns what the JSON called UseTransportService.
     */
    public void setPreferredNetworkType(final int useTransportService) {
        mUseTransportService = useTransportService;
    }

    public void setSelfAppUpdate(final boolean selfAppUpdate) {
        this.mSelfAppUpdate = selfAppUpdate;
    }

    public void setShouldRestartAfterUpgrade(final boolean shouldRestartAfterUpgrade) {
        this.mShouldRestartAfterUpgrade = shouldRestartAfterUpgrade;
    }

    public void setSilentUpgrade(final boolean isSilentUpgrade) {
        this.mIsSilentUpgrade = isSilentUpgrade;
    }

    public void setURL(final String url) {
        this.mURL = url;
    }

    public void setVersionCode(final String versionCode) {
        this.mVersionCode = versionCode;
    }

    public boolean shouldRestartAfterUpgrade() {
        return mShouldRestartAfterUpgrade;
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

        // The keys match those that initializeFromJSONObject reads, so this output can be fed back
        // to fromJSONObject; the path then comes from the URL again and the self-update flag from
        // PackageName.
        obj.put("PackageName", getPackageName());
        obj.put("DisplayName", getDisplayName());
        obj.put("Version", getVersionCode());
        obj.put("URL", getURL());
        obj.put("MD5", getMD5());
        obj.put("RestartAfterUpgrade", shouldRestartAfterUpgrade());
        // Each prompt list is wrapped in a new JSONArray; after parsing a non-null object the
        // lists are never null.
        obj.put("PreRestartPrompt", new JSONArray(getPreRestartPrompt()));
        obj.put("UseTransportService", getPreferredNetworkType());
        obj.put("SilentUpgrade", isSilentUpgrade());
        obj.put("PreDownloadPrompt", new JSONArray(getPreDownloadPrompt()));
        obj.put("PostDownloadPrompt", new JSONArray(getPostDownloadPrompt()));
        obj.put("MustUpdateBy", getMustUpdateBy());
        obj.put("DownloadRefId", getDownloadRefId());
        // The path goes under the "fileLocation" key, which the parser ignores.
        obj.put(FILEPATH, getPath());
        obj.put("InstallAction", getInstallAction());
        obj.put("LaunchPostInstall", getLaunchPostInstall());
        obj.put("DependentPackage", getDependentPackage());
        obj.put("DependentPackageVersion", getDependentPackageVersion());
        return obj;
    }

}
