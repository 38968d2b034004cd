package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.AgpVersion;
import com.dynatrace.tools.android.util.Utils;

import org.gradle.api.Action;
import org.gradle.api.Task;

/**
 * Instruments the merged manifest and the bundle manifest that {@code process<V>Manifest} writes
 * from AGP 3.3 to 4.0; before 3.6 the bundle manifest lies in a folder named after the task.
 */
public class ManifestInstrumentorAppBundle implements Action<Task> {

    private final String subVariantName;
    private final AgpVersion agpVersion;
    private final boolean failsOnWarning;

    public ManifestInstrumentorAppBundle(String subVariantName, AgpVersion agpVersion, boolean failsOnWarning) {
        this.subVariantName = subVariantName;
        this.agpVersion = agpVersion;
        this.failsOnWarning = failsOnWarning;
    }

    @Override
    public void execute(Task task) {
        String bundleManifest = "bundle_manifest/" + subVariantName;
        if (agpVersion.compareTo(new AgpVersion(3, 6)) < 0) {
            bundleManifest += "/process" + Utils.capitalize(subVariantName) + "Manifest/bundle-manifest";
        }
        ManifestTransformationTask.instrumentManifests(task, failsOnWarning, "merged_manifests/" + subVariantName, bundleManifest);
    }
}
