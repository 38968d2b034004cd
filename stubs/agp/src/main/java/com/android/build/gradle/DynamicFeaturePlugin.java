package com.android.build.gradle;

/** Stand-in for AGP's {@code com.android.dynamic-feature} plugin. */
public class DynamicFeaturePlugin extends AppPlugin {

    @Override
    protected boolean isApplication() {
        return false;
    }
}
