package com.dynatrace.tools.android.util;

import com.dynatrace.tools.android.Version;

import java.io.IOException;
import java.util.Collections;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

/** Helpers shared by the plugins. */
public final class Utils {

    /** The oldest Gradle that has every Gradle API the plugin calls ({@code ObjectFactory.fileProperty}). */
    private static final GradleVersion MIN_GRADLE_VERSION = GradleVersion.version("5.0");

    private Utils() {
    }

    public static String capitalize(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public static void verifyGradleVersion() {
        if (GradleVersion.current().compareTo(MIN_GRADLE_VERSION) < 0) {
            throw new GradleException("The Dynatrace Android Gradle plugin requires " + MIN_GRADLE_VERSION
                    + " or newer, but this build uses " + GradleVersion.current());
        }
    }

    /** @return whether the build script class path holds another copy of this plugin's classes */
    public static boolean isOldPluginApplied() {
        String versionClass = Version.class.getName().replace('.', '/') + ".class";
        try {
            return Collections.list(Utils.class.getClassLoader().getResources(versionClass)).size() > 1;
        } catch (IOException e) {
            return false;
        }
    }
}
