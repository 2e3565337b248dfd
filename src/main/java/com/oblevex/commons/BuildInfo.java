/*
 * Holds fixed build constants for this library: its package name, version code and name, source
 * revision, build type, and whether the build is debuggable or minified.
 */
package com.oblevex.commons;

public final class BuildInfo {
    public static final String packageName = "com.oblevex.commons";
    public static final int versionCode = 10400900;
    public static final String versionName = "1.4.9";
    public static final String gitRevision = "";
    public static final String buildType = "release";
    public static final boolean debuggable = false;
    public static final boolean minified = false;
}
