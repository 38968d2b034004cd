package com.android.build.api.variant;

/** Stand-in for AGP's variant selector; every selection selects all variants. */
public class VariantSelector {

    public VariantSelector all() {
        return this;
    }
}
