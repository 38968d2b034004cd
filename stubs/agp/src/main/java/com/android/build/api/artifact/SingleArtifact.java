package com.android.build.api.artifact;

/** Stand-in for AGP's single-file artifact types; only the merged manifest is served. */
public abstract class SingleArtifact {

    private SingleArtifact() {
    }

    /** The merged {@code AndroidManifest.xml} of a variant. */
    public static final class MERGED_MANIFEST extends SingleArtifact {
        public static final MERGED_MANIFEST INSTANCE = new MERGED_MANIFEST();
    }
}
