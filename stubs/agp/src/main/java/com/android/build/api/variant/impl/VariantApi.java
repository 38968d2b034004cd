package com.android.build.api.variant.impl;

import com.android.build.api.artifact.Artifacts;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.Variant;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;

/**
 * Stand-in glue between the application plugin and the variant API; it is left out of the legacy
 * jar with the rest of the variant API.
 */
public final class VariantApi {

    private VariantApi() {
    }


    public static void register(Project project) {
        project.getExtensions().add(AndroidComponentsExtension.class, "androidComponents", new AndroidComponentsExtension<>());
    }

    /**
     * Runs the {@code onVariants} callbacks for a new variant.
     *
     * @return the merged manifest after every registered transformation, and the task producing it
     */
    @SuppressWarnings("unchecked")
    public static Map.Entry<File, TaskProvider<? extends Task>> onVariant(
            Project project, String name, boolean application, File manifest, TaskProvider<? extends Task> producer) {
        Artifacts artifacts = new Artifacts(manifest, producer);
        Variant variant = application ? new ApplicationVariant(name, artifacts) : new Variant(name, artifacts);
        project.getExtensions().getByType(AndroidComponentsExtension.class).variantCreated(variant);
        return new AbstractMap.SimpleEntry<>(artifacts.getManifest(), artifacts.getManifestProducer());
    }
}
