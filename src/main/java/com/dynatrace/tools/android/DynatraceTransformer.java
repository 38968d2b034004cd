/*
 * Android Gradle plugin Transform that takes the compiled classes of the project, its subprojects
 * and external libraries, with provided-only classes visible as references. For each variant
 * invocation it picks a Configuration and passes it, the boot classpath and the instrumentation
 * flavor to AgpTransformer, which writes into the invocation's temporary directory.
 * Variant-specific configurations must be registered through addVariantSpecificConfiguration
 * before transform runs, because the lookup happens by variant name at that point. The enabled and
 * strict-mode flags are reported as parameter inputs, so changing either one forces a full,
 * non-incremental run.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.transformation.AgpTransformer;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformer to exploit the Android Gradle Plugin's build pipeline.
 */
class DynatraceTransformer extends Transform {

    private static final Logger logger = LoggerFactory.getLogger("DynatraceTransformer");

    private final DynatraceExtension extension;
    private final AppExtension appExtension;
    /**
     * Keyed by the exact variant name from the transform context; registering the same name again
     * replaces the earlier configuration.
     */
    private final Map<String, VariantConfiguration> variantSpecificConfiguration;
    private final InstrumentationFlavor instrumentationFlavor;

    DynatraceTransformer(
            DynatraceExtension extension,
            AppExtension appExtension,
            InstrumentationFlavor instrumentationFlavor) {
        this.extension = extension;
        this.appExtension = appExtension;
        this.variantSpecificConfiguration = new HashMap<>();
        this.instrumentationFlavor = instrumentationFlavor;
    }

    @Override
    public String getName() {
        return "dynatraceTransformer";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only class files are requested; resources pass through untouched.
        return ImmutableSet.<QualifiedContent.ContentType>of(QualifiedContent.DefaultContentType.CLASSES);
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // These scopes are consumed and must be written back by the transform.
        return ImmutableSet.of(
                QualifiedContent.Scope.PROJECT,
                QualifiedContent.Scope.EXTERNAL_LIBRARIES,
                QualifiedContent.Scope.SUB_PROJECTS);
    }

    @Override
    public Set<QualifiedContent.Scope> getReferencedScopes() {
        // Provided-only classes can be read for resolution but are not rewritten or emitted.
        return ImmutableSet.of(QualifiedContent.Scope.PROVIDED_ONLY);
    }

    @Override
    public boolean isIncremental() {
        // The actual incremental flag is read per invocation and forwarded to AgpTransformer.
        return true;
    }

    @Override
    public Map<String, Object> getParameterInputs() {
        // Values are compared between builds; a change to either flag makes the next run
        // non-incremental. Variant configurations are not part of this map.
        Map<String, Object> map = new HashMap<>();
        map.put("isPluginEnabled", extension.isPluginEnabled());
        map.put("isStrictMode", extension.isStrictMode());
        return map;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void transform(TransformInvocation transformInvocation) throws IOException {
        // Gradle's transformInvocation provides access to a temporary storage for our
        // transformation results:
        File tempDir = transformInvocation.getContext().getTemporaryDir();

        // determineConfiguration may return null or throw before any transformation starts; a null
        // configuration is still passed on to AgpTransformer.
        AgpTransformer agpTransformer = new AgpTransformer(determineConfiguration(transformInvocation), appExtension.getBootClasspath(), instrumentationFlavor);

        agpTransformer.transform(
                transformInvocation, tempDir.toPath(), transformInvocation.isIncremental());
    }

    public void addVariantSpecificConfiguration(
            String variantName, VariantConfiguration configuration) {
        // Last registration for a variant name wins.
        this.variantSpecificConfiguration.put(variantName, configuration);
    }

    /**
     * Determine the configuration that matches this {@link TransformInvocation}
     *
     * @param transformInvocation invocation for a single variant
     * @return either the default configuration or the variant-specific configuration or null
     */
    Configuration determineConfiguration(TransformInvocation transformInvocation) {

        // Checked first, so a disabled plugin yields null even for variants with their own
        // configuration.
        if (!extension.isPluginEnabled()) {
            logger.debug("Dynatrace Android Gradle plugin is disabled");
            return null;
        }

        String variantName = transformInvocation.getContext().getVariantName();
        // Exact match, e.g. "freeDebug" finds only a configuration registered as "freeDebug".
        VariantConfiguration configuration = variantSpecificConfiguration.get(variantName);
        if (configuration != null) {
            logger.debug("Variant '{}' will use configuration '{}'", variantName, configuration.getName());
            return configuration;
        }

        // Runs after the lookup, so a configuration registered for, say, "debugAndroidTest" is
        // still used; an unregistered "debugAndroidTest" returns null even in strict mode.
        if (variantName.endsWith("AndroidTest")) {
            logger.debug("Deactivate transformation for androidTest artifacts");
            return null;
        }

        // Strict mode turns a missing configuration into a failure, e.g. an unregistered "release"
        // variant throws instead of being left uninstrumented.
        if (extension.isStrictMode()) {
            throw new IllegalArgumentException(
                    "Variant '" + variantName + "' has no matching configuration");
        }
        logger.debug("Variant '{}' has no matching configuration", variantName);
        return null;
    }

}
