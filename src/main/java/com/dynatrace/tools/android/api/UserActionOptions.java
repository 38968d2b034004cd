/*
 * Serializable holder of the user action switch, two integer limits, the empty-actions flag, and a
 * UserActionSensors object that the sensors block edits in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import javax.inject.Inject;

import org.gradle.api.Action;

/** The options of user action monitoring. */
public class UserActionOptions implements Serializable {

    private boolean enabled = true;
    /**
     * Defaults to 500. The setter does no range check, so zero or negative values pass through
     * unchanged.
     */
    private int timeout = 500;
    /**
     * Defaults to 60000. Nothing ties it to timeout, so a maxDuration below the timeout is
     * accepted.
     */
    private int maxDuration = 60000;
    private boolean emptyActions = false;
    private final UserActionSensors sensors;

    /**
     * The no-argument form makes its own sensors object. VariantConfiguration uses the injected
     * form with an instantiated one instead.
     */
    public UserActionOptions() {
        this(new UserActionSensors());
    }

    @Inject
    public UserActionOptions(UserActionSensors sensors) {
        this.sensors = sensors;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public boolean isEmptyActions() {
        return emptyActions;
    }

    public void setEmptyActions(boolean emptyActions) {
        this.emptyActions = emptyActions;
    }

    public UserActionSensors getSensors() {
        return sensors;
    }

    public void sensors(Action<? super UserActionSensors> action) {
        // Edits the same final sensors object in place.
        action.execute(sensors);
    }
}
