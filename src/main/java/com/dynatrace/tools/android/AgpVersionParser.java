package com.dynatrace.tools.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.GradleException;

/**
 * Provides functionality to:
 *   - parse Android Gradle Plugin versions.
 *   - determine the used Android Gradle Plugin version from the version class of the Android Gradle Plugin.
 * @deprecated Use {@link org.gradle.api.Project#getExtensions()} com.android.build.api.variant.AndroidComponentsExtension#getPluginVersion()
 */
@Deprecated
public class AgpVersionParser {

    /**
     * parse version strings of the form major.minor.(...)
     * this will only work with the described format
     * @param rawVersion String to parse the version from.
     * @return parsed version of the provided String, or null if it does not match the format.
     */
    public AgpVersion parse(String rawVersion) {
        // The whole string must match and a third segment is required. "7.3.1" gives 7.3,
        // "7.3.0-beta" gives 7.3, and "7.3" gives null. A digit run beyond int range makes
        // parseInt throw NumberFormatException.
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\..*");
        Matcher versionMatcher = pattern.matcher(rawVersion);
        if (!versionMatcher.matches()) {
            return null;
        }
        int major = Integer.parseInt(versionMatcher.group(1));
        int minor = Integer.parseInt(versionMatcher.group(2));
        return new AgpVersion(major, minor);
    }

    /**
     * Determines the Android Gradle Plugin Version.
     *
     * @return              Version of used Android Gradle Plugin
     */
    public AgpVersion determineAgpVersionLegacy() {
        Class<?> clazz;
        try {
            // Tries com.android.Version first, then com.android.builder.model.Version. If neither
            // is found, the project is treated as non-Android.
            clazz = Class.forName("com.android.Version");
        } catch (ClassNotFoundException e) {
            try {
                clazz = Class.forName("com.android.builder.model.Version");
            } catch (ClassNotFoundException ex) {
                throw new GradleException("The Dynatrace Android Gradle Plugin can only be applied to Android projects");
            }
        }

        String rawVersion;
        try {
            // get(null) reads a static field. A missing field, non-static field or non-String
            // value all end in the same RuntimeException.
            rawVersion = (String) clazz.getDeclaredField("ANDROID_GRADLE_PLUGIN_VERSION").get(null);
        } catch (Exception e) {
            throw new RuntimeException("Unknown Android Gradle Plugin version detected");
        }

        AgpVersion agpVersion = parse(rawVersion);
        if (agpVersion == null) {
            throw new RuntimeException("Unknown Android Gradle Plugin version \"" + rawVersion + "\" detected");
        }
        // A version that parses but is not in the supported list is rejected, e.g. "7.4.0".
        if (!AgpVersionUtil.SUPPORTED_VERSIONS.contains(agpVersion)) {
            throw new RuntimeException("Android Gradle Plugin version \"" + rawVersion + "\" is not supported. "
                    + "Make sure to use the latest version of the Dynatrace Android Gradle Plugin");
        }
        return agpVersion;
    }
}
