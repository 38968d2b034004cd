package com.android.build.api.transform;

/** Stand-in for AGP's change status of a transform input. */
public enum Status {
    NOTCHANGED, ADDED, CHANGED, REMOVED
}
