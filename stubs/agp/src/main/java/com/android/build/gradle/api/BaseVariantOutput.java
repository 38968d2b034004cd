package com.android.build.gradle.api;

/** Stand-in for an output of a legacy variant: the folder name its files go to. */
public class BaseVariantOutput {

    private final String dirName;

    public BaseVariantOutput(String dirName) {
        this.dirName = dirName;
    }

    public String getDirName() {
        return dirName;
    }
}
