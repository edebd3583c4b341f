/*
 * Callback contract receiving a package name and an integer return code.
 */
package com.britetia.sonimupdater.installapihelper;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName,int returnCode);
}
