/*
 * Plain bean with three string fields and matching accessors; the version code is kept as text.
 * Gson maps fields by name, so renaming a field changes the JSON keys and breaks reading values
 * stored earlier.
 */
package com.britetia.sonimupdater.utils;

/**
 * The package being installed, stored as JSON by PackageDownloader and read back by
 * InstallResultReceiver.
 */
public class PackageDetailsModel {

    private String packageName;
    private String versionCode;
    private String displayName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
