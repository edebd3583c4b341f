/*
 * Holds the library version string that SPCCServiceProvider logs on construction.
 */
package com.britetia.spcclib;

public class VersionInfo {

    public final static String version = "4.1.0";
}
