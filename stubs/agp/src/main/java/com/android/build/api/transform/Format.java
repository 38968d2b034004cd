package com.android.build.api.transform;

/** Stand-in for AGP's output format of a transform. */
public enum Format {
    JAR, DIRECTORY
}
