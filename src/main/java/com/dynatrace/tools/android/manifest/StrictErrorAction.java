/*
 * Gradle action, built with the variant name, that throws as soon as it runs, so any task it is
 * attached to fails the build with that name in the message.
 */
package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/** Fails the build in strict mode: no configuration matches the variant. */
public class StrictErrorAction implements Action<Task> {

    private final String variantName;

    public StrictErrorAction(String variantName) {
        this.variantName = variantName;
    }

    @Override
    public void execute(Task task) {
        throw new GradleException(
                "No configuration for the Dynatrace Android Gradle plugin found that matches variant: '" + variantName + "'");
    }
}
