/*
 * Serializable holder of one behavioral events switch, rage tap detection, which stays off unless
 * the build script turns it on.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

/** The options of behavioral events. */
public class BehavioralEventsOptions implements Serializable {

    private boolean detectRageTaps = false;

    public boolean isDetectRageTaps() {
        return detectRageTaps;
    }

    public void setDetectRageTaps(boolean detectRageTaps) {
        this.detectRageTaps = detectRageTaps;
    }
}
