package com.android;

/**
 * Stand-in for AGP's version class. The version is read from the system property
 * {@code android.gradle.plugin.version} (default 7.3.1), so that other AGP versions can be tried.
 */
public final class Version {

    public static final String ANDROID_GRADLE_PLUGIN_VERSION =
            System.getProperty("android.gradle.plugin.version", "7.3.1");

    private Version() {
    }
}
