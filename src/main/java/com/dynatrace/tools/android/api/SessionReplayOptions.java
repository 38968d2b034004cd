/*
 * Serializable holder of the session replay switch, which stays off until the build script sets it
 * to true.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

/** The options of session replay. */
public class SessionReplayOptions implements Serializable {

    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
