/*
 * Serializable holder of the lifecycle switch, on by default, and a LifecycleSensors object that
 * the sensors block edits in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import javax.inject.Inject;

import org.gradle.api.Action;

/** The options of lifecycle monitoring. */
public class LifecycleOptions implements Serializable {

    private boolean enabled = true;
    private final LifecycleSensors sensors;

    /**
     * Without an instantiator, this creates its own sensors object with default values.
     */
    public LifecycleOptions() {
        this(new LifecycleSensors());
    }

    /**
     * VariantConfiguration reaches this through the instantiator, passing a sensors object it
     * created itself.
     */
    @Inject
    public LifecycleOptions(LifecycleSensors sensors) {
        this.sensors = sensors;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LifecycleSensors getSensors() {
        return sensors;
    }

    public void sensors(Action<? super LifecycleSensors> action) {
        // The action changes the one final sensors object, which is never replaced.
        action.execute(sensors);
    }
}
