package com.android.build.api;

import com.android.Version;

/**
 * Stand-in for AGP's plugin version, parsed from {@link Version#ANDROID_GRADLE_PLUGIN_VERSION}
 * ({@code major.minor.micro[-preview]}).
 */
public final class AndroidPluginVersion {

    private final String version = Version.ANDROID_GRADLE_PLUGIN_VERSION;

    private int part(int index) {
        return Integer.parseInt(version.split("-")[0].split("\\.")[index]);
    }

    public int getMajor() {
        return part(0);
    }

    public int getMinor() {
        return part(1);
    }

    /** @return the preview type, e.g. "beta" for 7.3.0-beta01, or null for a stable version */
    public String getPreviewType() {
        return version.contains("-") ? version.substring(version.indexOf('-') + 1).replaceAll("\\d+$", "") : null;
    }

    @Override
    public String toString() {
        return "Android Gradle Plugin version " + version;
    }
}
