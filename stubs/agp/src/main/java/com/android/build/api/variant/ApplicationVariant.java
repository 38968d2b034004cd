package com.android.build.api.variant;

import com.android.build.api.artifact.Artifacts;

/** Stand-in for the variant of an application module. */
public class ApplicationVariant extends Variant {

    public ApplicationVariant(String name, Artifacts artifacts) {
        super(name, artifacts);
    }
}
