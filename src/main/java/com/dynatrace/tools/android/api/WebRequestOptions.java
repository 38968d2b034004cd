/*
 * Serializable holder of the web request switch, on by default, and a WebRequestSensors object
 * that the sensors block edits in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import javax.inject.Inject;

import org.gradle.api.Action;

/** The options of web request monitoring. */
public class WebRequestOptions implements Serializable {

    private boolean enabled = true;
    private final WebRequestSensors sensors;

    public WebRequestOptions() {
        this(new WebRequestSensors());
    }

    /**
     * Used through the instantiator by VariantConfiguration, which passes in a sensors object it
     * created itself.
     */
    @Inject
    public WebRequestOptions(WebRequestSensors sensors) {
        this.sensors = sensors;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public WebRequestSensors getSensors() {
        return sensors;
    }

    public void sensors(Action<? super WebRequestSensors> action) {
        action.execute(sensors);
    }
}
