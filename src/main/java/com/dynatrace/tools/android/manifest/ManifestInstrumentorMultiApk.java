/*
 * Action that rewrites two manifests in place under the project's build/intermediates folder,
 * named after the sub-variant; a missing file is logged as a warning, or fails the build when
 * failsOnWarning is set.
 */
package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.Task;

/**
 * Instruments the merged and the packaged manifest that {@code process<V>Manifest} writes from
 * AGP 4.1 on.
 */
public class ManifestInstrumentorMultiApk implements Action<Task> {

    private final String subVariantName;
    private final boolean failsOnWarning;

    public ManifestInstrumentorMultiApk(String subVariantName, boolean failsOnWarning) {
        this.subVariantName = subVariantName;
        this.failsOnWarning = failsOnWarning;
    }

    @Override
    public void execute(Task task) {
        // For sub-variant debug this is
        // build/intermediates/merged_manifests/debug/AndroidManifest.xml, then
        // packaged_manifests/debug/AndroidManifest.xml.
        ManifestTransformationTask.instrumentManifests(task, failsOnWarning,
                "merged_manifests/" + subVariantName, "packaged_manifests/" + subVariantName);
    }
}
