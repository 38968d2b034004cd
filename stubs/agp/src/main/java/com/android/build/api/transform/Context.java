package com.android.build.api.transform;

import java.io.File;

/** Stand-in for the context of a transform run: its variant and temporary folder. */
public class Context {

    private final String variantName;
    private final File temporaryDir;

    public Context(String variantName, File temporaryDir) {
        this.variantName = variantName;
        this.temporaryDir = temporaryDir;
    }

    public String getVariantName() {
        return variantName;
    }

    public File getTemporaryDir() {
        return temporaryDir;
    }
}
