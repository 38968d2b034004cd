package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.Task;

/** Instruments the manifest that {@code process<V>Manifest} writes for an APK up to AGP 3.2. */
public class ManifestInstrumentorApk implements Action<Task> {

    private final String subVariantName;
    private final boolean failsOnWarning;

    public ManifestInstrumentorApk(String subVariantName, boolean failsOnWarning) {
        this.subVariantName = subVariantName;
        this.failsOnWarning = failsOnWarning;
    }

    @Override
    public void execute(Task task) {
        ManifestTransformationTask.instrumentManifests(task, failsOnWarning, "manifests/full/" + subVariantName);
    }
}
