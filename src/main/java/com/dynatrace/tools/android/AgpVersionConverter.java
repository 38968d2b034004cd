/*
 * Reads the Android Gradle Plugin version from the project's `AndroidComponentsExtension`. It
 * reduces that version to major and minor and rejects any pair missing from
 * `AgpVersionUtil.SUPPORTED_VERSIONS`.
 */
package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.variant.AndroidComponentsExtension;

import org.gradle.api.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgpVersionConverter {

    private static final Logger logger = LoggerFactory.getLogger("AgpVersionConverter");

    /**
     * Determines the Android Gradle Plugin Version.
     *
     * @param project Gradle Project to perform the version check on.
     * @return      Version of used Android Gradle Plugin
     */
    public AgpVersion determineAndroidPluginVersion(Project project) {
        // Gradle's `getByType` throws if no Android components extension is registered on this
        // project.
        AndroidComponentsExtension<?, ?, ?> androidExtension = project.getExtensions()
                .getByType(AndroidComponentsExtension.class);
        AndroidPluginVersion androidPluginVersion = androidExtension.getPluginVersion();

        // A preview build is only logged, not rejected; support is still decided by major and
        // minor alone.
        if (androidPluginVersion.getPreviewType() != null) {
            logger.info("[Dynatrace] Preview version of the Android Gradle plugin detected. For production builds a stable" +
                    " Android Gradle plugin version is recommended.");
        }
        // The patch level and preview suffix are dropped, e.g. 7.2.1 becomes (7, 2), which is in
        // the list.
        AgpVersion agpVersion = new AgpVersion(androidPluginVersion.getMajor(), androidPluginVersion.getMinor());
        // A version such as 8.0 is not in the list, so it throws here instead of being returned.
        if (!AgpVersionUtil.SUPPORTED_VERSIONS.contains(agpVersion)) {
            throw new RuntimeException(androidPluginVersion + " is not supported. " + "Make sure to use the latest version of"
                    + " the Dynatrace Android Gradle Plugin");
        }
        return agpVersion;
    }

}
