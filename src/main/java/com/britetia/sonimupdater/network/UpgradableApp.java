package com.britetia.sonimupdater.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application entry as described by the server, holding its display name, package name and version.
 */
public class UpgradableApp {
    /**
     * Fields stay null when the object was built from a null JSON object.
     */
    private String mDisplayName;
    private String mPackageName;
    private String mVersionCode;

    /**
     * Use the static creator method to instantiate, then define getters/setters for the values.
     */
    private UpgradableApp() {

    }

    /**
     * Creator method. Handles any and all chatter in the JSON object.
     *
     * @param jsonObject json object
     *
     * @return the created UpgradableApp
     */
    public static UpgradableApp fromJSONObject(final JSONObject jsonObject) {
        final UpgradableApp app = new UpgradableApp();
        app.initializeFromJSONObject(jsonObject);
        return app;
    }

    /**
     * Initialize the UpgradableApp from a JSONObject.
     *
     * @param jsonObject json object
     */
    private void initializeFromJSONObject(final JSONObject jsonObject) {
        // Missing keys become empty strings, since optString falls back to "" rather than null.
        if (null != jsonObject) {
            setDisplayName(jsonObject.optString("DisplayName"));
            setPackageName(jsonObject.optString("PackageName"));
            // The version travels under the key "Version" but is held as the version code.
            setVersionCode(jsonObject.optString("Version"));
        }
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    ///////////////////////
    // GETTERS / SETTERS //
    ///////////////////////


    public void setDisplayName(final String displayName) {
        this.mDisplayName = displayName;
    }

    public void setPackageName(final String packageName) {
        this.mPackageName = packageName;
    }


    public void setVersionCode(final String versionCode) {
        this.mVersionCode = versionCode;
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

        obj.put("DisplayName", getDisplayName());
        obj.put("PackageName", getPackageName());
        obj.put("Version", getVersionCode());
        return obj;
    }

    /**
     * Public constructor for building an app directly; no field is checked or defaulted.
     */
    public UpgradableApp(String displayName, String packageName, String versionCode) {
        this.mDisplayName = displayName;
        this.mPackageName = packageName;
        this.mVersionCode = versionCode;
    }

}
