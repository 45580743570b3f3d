/*
 * Reports whether a version string is lower than the config's minimum Android version; with no
 * config, no version or no minimum the answer is always false.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.util.VersionUtils;

/** Compares the running app version with the minimum Android version of the app config. */
public class VersionChecker {

    private final AppConfig config;

    public VersionChecker(AppConfig config) {
        this.config = config;
    }

    /** True when the given version is lower than the config's minimum Android app version. */
    public boolean isOutdated(String version) {
        if (config == null || version == null) return false;
        String min = config.getMinAndroidAppVersion();
        if (min == null || min.length() == 0) return false;
        // compareVersions gives 1 when the first version is the lower one
        return VersionUtils.compareVersions(version, min) > 0;
    }
}
