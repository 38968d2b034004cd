package com.android.build.api.variant.impl;

import com.android.build.api.artifact.Artifacts;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.Variant;

import org.gradle.api.Project;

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

    /** Runs the {@code onVariants} callbacks for a new variant. */
    @SuppressWarnings("unchecked")
    public static void onVariant(Project project, String name, boolean application, Artifacts artifacts) {
        Variant variant = application ? new ApplicationVariant(name, artifacts) : new Variant(name, artifacts);
        project.getExtensions().getByType(AndroidComponentsExtension.class).variantCreated(variant);
    }
}
