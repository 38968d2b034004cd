package com.dynatrace.tools.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides utility functionality regarding:
 *   - {@link AgpVersionUtil#SUPPORTED_VERSIONS}, which specifies all supported Android Gradle Plugin versions.
 *   - if {@link com.android.build.api.variant.AndroidComponentsExtension} is available on the classpath.
 */
@Deprecated
final class AgpVersionUtil {

    private AgpVersionUtil() { }

    /**
     * Exact major.minor pairs that both version checks accept. The list jumps from 4.2 to 7.0, so
     * 5.x, 6.x and anything after 7.3 are rejected.
     */
    @Deprecated
    public static final List<AgpVersion> SUPPORTED_VERSIONS = new ArrayList<>();
    static {
        SUPPORTED_VERSIONS.add(new AgpVersion(3, 1));
        SUPPORTED_VERSIONS.add(new AgpVersion(3, 2));
        SUPPORTED_VERSIONS.add(new AgpVersion(3, 3));
        SUPPORTED_VERSIONS.add(new AgpVersion(3, 4));
        SUPPORTED_VERSIONS.add(new AgpVersion(3, 5));
        SUPPORTED_VERSIONS.add(new AgpVersion(3, 6));
        SUPPORTED_VERSIONS.add(new AgpVersion(4, 0));
        SUPPORTED_VERSIONS.add(new AgpVersion(4, 1));
        SUPPORTED_VERSIONS.add(new AgpVersion(4, 2));
        SUPPORTED_VERSIONS.add(new AgpVersion(7, 0));
        SUPPORTED_VERSIONS.add(new AgpVersion(7, 1));
        SUPPORTED_VERSIONS.add(new AgpVersion(7, 2));
        SUPPORTED_VERSIONS.add(new AgpVersion(7, 3));
    }

    /**
     * Check if the Android Gradle plugin API is available, which contains
     * {@link com.android.build.api.variant.AndroidComponentsExtension}
     *
     * @return true if API is available
     */
    public static boolean isAndroidPluginVersionAvailable() {
        try {
            // Only the class's presence matters. It is looked up through this class's own loader.
            Class.forName("com.android.build.api.variant.AndroidComponentsExtension");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
