package com.android.build.api.variant;

/** Stand-in for AGP's variant builder type; the plugin only names it. */
public interface VariantBuilder {
}
