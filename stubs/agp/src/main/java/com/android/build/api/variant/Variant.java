/*
 * A concrete class with only a name and artifacts; AGP's Variant is an interface.
 */
package com.android.build.api.variant;

import com.android.build.api.artifact.Artifacts;

/** Stand-in for AGP's variant: its name and its artifacts. */
public class Variant {

    private final String name;
    private final Artifacts artifacts;

    public Variant(String name, Artifacts artifacts) {
        this.name = name;
        this.artifacts = artifacts;
    }

    public String getName() {
        return name;
    }

    public Artifacts getArtifacts() {
        return artifacts;
    }
}
