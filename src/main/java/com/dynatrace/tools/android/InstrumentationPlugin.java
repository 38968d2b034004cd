/*
 * Gradle plugin that wires bytecode and manifest instrumentation into an Android module. It finds
 * the extension, failing the build when none exists, and for application modules adds the agent
 * libraries to the `api` configuration. Through the variant API, each variant is matched to a
 * verified configuration. That match is recorded in the `printVariantAffiliation` task, and
 * enabled configurations get a manifest transformation task on application variants. Modules with
 * an `AppExtension` also get the legacy `Transform`. After evaluation, each variant's transform
 * task receives that variant's configuration, its inputs and outputs, and its caching rule.
 */
package com.dynatrace.tools.android;

import com.android.build.api.artifact.SingleArtifact;
import com.android.build.api.transform.Transform;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.Variant;
import com.android.build.api.variant.VariantBuilder;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.Optional;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.api.tasks.TaskProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The InstrumentationPlugin determines which bytecode/manifest transformer (it also accepts configurations) might be used.<br/>
 * Furthermore it sets up tasks for bytecode/manifest transformations.
 */
public class InstrumentationPlugin implements Plugin<Project> {

    /**
     * The logger name is a fixed string rather than the class, so log output shows exactly
     * "InstrumentationPlugin".
     */
    private static final Logger logger = LoggerFactory.getLogger("InstrumentationPlugin");

    /**
     * Name of a Gradle property read from the root project and parsed into the
     * `InstrumentationFlavor` passed to the transformer.
     */
    static final private String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";

    /**
     * The root project's extension wins over the module's own, so a block in the root build script
     * applies to every module; returns null when neither project registered the extension.
     */
    static DynatraceExtension determineExtension(final Project project) {
        // search for the root Project first, then fall back to the current project
        DynatraceExtension extension = project.getRootProject().getExtensions().findByType(DynatraceExtension.class);
        if (extension == null) {
            extension = project.getExtensions().findByType(DynatraceExtension.class);
        }

        return extension;
    }

    @Override
    public void apply(final Project project) {

        final DynatraceExtension extension = determineExtension(project);
        if (extension == null) {
            throw new GradleException("No Dynatrace extension found");
        }

        //determine which version of the android plugin will be used
        AgpVersion agpVersion = new AgpVersionConverter().determineAndroidPluginVersion(project);

        // `getByType` fails when no Android components extension is registered, so the Android
        // Gradle plugin has to be applied before this one.
        AndroidComponentsExtension<?,VariantBuilder,Variant> androidExtension = project.getExtensions().getByType(AndroidComponentsExtension.class);

        // Library modules skip the automatic agent dependencies and only get the variant-level
        // setup below.
        final boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");

        if (isApplicationModule) {
            configureDependencies(project, extension);
        }

        // Registered once per project; each variant callback below adds one entry to its mapping.
        TaskProvider<PrintVariantAffiliationTask> pvTask = createPrintVariantAffiliationTask(project);

        //Set up bytecode + manifest instrumentation through the variant API
        androidExtension.onVariants(androidExtension.selector().all(), (variant) -> {

                // Can throw in strict mode; an empty result means the plugin is disabled or no
                // configuration matched this variant name.
                Optional<VariantConfiguration> configuration = getVerifiedConfiguration(variant, extension);

                //Add affiliation between buildVariant and variantConfiguration.
                pvTask.configure(task -> task.getVariantMapping().put(variant.getName(), configuration.map(VariantConfiguration::getName)));

                //if variantConfiguration present && configuration enabled is true => add tasks
                configuration.ifPresent(config -> {
                    // A matched but disabled configuration is still listed by the print task, yet
                    // gets no instrumentation tasks.
                    if (config.isEnabled()) {
                        setupBytecodeInstrumentation(variant, project, extension, config, agpVersion);
                        //Manifest instrumentation is only available for application variants, so cast & test is necessary
                        // => For library modules only Java instrumentation is possible!
                        if (variant instanceof ApplicationVariant) {
                            setupManifestInstrumentation((ApplicationVariant) variant, project, extension);
                        }
                    }
                });
        });

        //Bytecode instrumentation through the legacy Transform API
        AppExtension appExtension = project.getExtensions().findByType(AppExtension.class);
        // Without an `AppExtension` there is no legacy transform to register, so setup ends after
        // the variant API part.
        if (appExtension == null) {
            return;
        }

        // Throws a `GradleException` here, during `apply`, when the flavor property cannot be
        // parsed.
        final DynatraceTransformer transformer = createDynatraceTransformer(project, extension, appExtension);

        // The transform is registered while the plugin is applied, whereas its per-variant task
        // setup is deferred to `afterEvaluate`, where the generated tasks are looked up by name.
        appExtension.registerTransform(transformer);

        // Computed once from the transformer; each variant's task name is this prefix plus the
        // capitalized variant name.
        final String genericTaskName = generateTransformTaskNamePrefix(transformer);

        project.afterEvaluate(evaluatedProject -> {
            appExtension.getApplicationVariants().configureEach(applicationVariant -> {
                // A disabled plugin yields an empty result, so the transformer gets no
                // configuration for the variant and the task's build cache is switched off.
                final Optional<VariantConfiguration> result = !extension.isPluginEnabled() ? Optional.empty() :
                        VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName());

                setupBytecodeInstrumentationLegacy(
                    project,
                    appExtension,
                    transformer,
                    genericTaskName,
                    applicationVariant,
                    result
                );
            });
        });
    }

    private TaskProvider<PrintVariantAffiliationTask> createPrintVariantAffiliationTask(Project project) {
        // `register` only creates the task when something requests it, such as running it from the
        // command line.
        return project.getTasks().register("printVariantAffiliation", PrintVariantAffiliationTask.class, task -> {
            task.setGroup("transformation");
            task.setDescription("Prints which Dynatrace variant configuration is used for each variant");
        });
    }

    /**
     * Strict mode with no configurations at all fails before the plugin-enabled check, so it fails
     * even when the plugin is disabled. Otherwise a matched configuration must pass verification,
     * and a missing match fails only in strict mode.
     */
    private Optional<VariantConfiguration> getVerifiedConfiguration(Variant variant, DynatraceExtension extension) {

        if (extension.isStrictMode() && extension.getConfigurations().isEmpty()) {
            throw new GradleException(
                "No configuration for the Dynatrace Android Gradle plugin found! Please copy the configuration block from the instrumentation wizard to the proper location."
            );
        }
        if (!extension.isPluginEnabled()) {
            return Optional.empty();
        }
        // The configuration is chosen by the variant name, for example "debug" or "freeRelease".
        final Optional<VariantConfiguration> result = VariantConfigurationUtil.determineVariantConfiguration(extension, variant.getName());
        if (result.isPresent()) {
            final VariantConfiguration config = result.get();
            // Verification errors are prefixed with the configuration's name so the failing block
            // can be found in the build script.
            VerificationUtil.verifyVariantConfiguration("Invalid configuration '" + config.getName() + "': ", config);
            return result;
        } else if (extension.isStrictMode()) {
            throw new GradleException(
                "No configuration for the Dynatrace Android Gradle plugin found that matches variant: '" + variant.getName() + "'"
            );
        } else {
            //nothing todo...
            return Optional.empty();
        }
    }

    private void setupBytecodeInstrumentation(Variant variant, Project project, DynatraceExtension extension, VariantConfiguration configuration, AgpVersion agpVersion) {
        logger.debug("Variant " + variant.getName() + " will be instrumented");
    }


    private void setupManifestInstrumentation(ApplicationVariant variant, Project project, DynatraceExtension extension) {
        // One task per variant; for a variant named "debug" the name becomes
        // "instrumentDebugManifestWithDynatrace".
        TaskProvider<ManifestTransformationTask> manifestTransformTask = project.getTasks().register(
                "instrument" + Utils.capitalize(variant.getName()) + "ManifestWithDynatrace",
                ManifestTransformationTask.class);
        // The task reads the merged manifest through `getInputManifest` and writes
        // `getInstrumentedManifest`, which then replaces the merged manifest for every later
        // consumer of that artifact.
        variant.getArtifacts()
            .use(manifestTransformTask)
            .wiredWithFiles(ManifestTransformationTask::getInputManifest, ManifestTransformationTask::getInstrumentedManifest)
            .toTransform(SingleArtifact.MERGED_MANIFEST.INSTANCE);
    }

    /**
     * Automatically configures the dependencies to include the agent libraries into the apk.<br/>
     * If any configuration enables session replay, the replay agent dependency is also added.
     * @param project - the current project
     * @param extension - the dynatrace extension for this project
     */
    private void configureDependencies(final Project project, final DynatraceExtension extension) {
        // `getByName` fails when the module has no `api` configuration.
        final Configuration config = project.getConfigurations().getByName("api");
        // `withDependencies` runs when the configuration is resolved, not now, so it sees the
        // whole build script.
        config.withDependencies(dependencies -> dependencies.add(project.getDependencies().create(DynatracePlugin.agentDependency())));
        config.withDependencies(dependencies -> {
            // Evaluated at resolution time, so a configuration that enables session replay still
            // adds the replay agent even when it is declared after the plugin is applied.
            if(extension.getConfigurations().stream().anyMatch(it -> it.getSessionReplay().isEnabled())) {
                dependencies.add(project.getDependencies().create("com.dynatrace.agent:android-replay-agent:" + Version.getVersion()));
            }
        });
    }

    /**
     * Creates the DynatraceTransformer
     * with the instrumentation flavor read from the gradle property dynatrace.instrumentationFlavor.
     * @param project
     * @param extension
     * @param appExtension
     * @return the created DynatraceTransformer
     */
    private DynatraceTransformer createDynatraceTransformer(
            final Project project,
            final DynatraceExtension extension,
            final AppExtension appExtension
    ) {
        // Parse failures surface as a `GradleException` that keeps the original exception as its
        // cause.
        final InstrumentationFlavor instrFlavor;
        try {
            // `findProperty` returns null when the property is not set.
            instrFlavor = new InstrumentationFlavorParser().parse((String) project.getRootProject().findProperty(INSTRUMENTATION_FLAVOR));
        } catch (IllegalArgumentException ex) {
            throw new GradleException("Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", ex);
        }
        return new DynatraceTransformer(extension, appExtension, instrFlavor);
    }

    // legacy Transform API
    private void setupBytecodeInstrumentationLegacy(
            final Project project,
            final AppExtension appExtension,
            final DynatraceTransformer transformer,
            final String genericTaskName,
            final com.android.build.gradle.api.ApplicationVariant applicationVariant,
            final Optional<VariantConfiguration> result
    ) {
        // `named` fails when no task with this name exists, for example "transformClassesWithXFor"
        // plus "Debug" for a transformer named "x".
        final TaskProvider<Task> transformTaskProvider = project.getTasks().named(
                genericTaskName + Utils.capitalize(applicationVariant.getName())
        );
        transformTaskProvider.configure(
                configureTransformTask(appExtension, applicationVariant, transformer, result)
        );
    }


    /**
     * Returns an action that runs when the transform task is configured. That action feeds the
     * configuration to the shared transformer, declares the task inputs and outputs, and decides
     * whether the task's output may be cached.
     */
    private Action<? super Task> configureTransformTask(
            final AppExtension androidExt,
            final com.android.build.gradle.api.ApplicationVariant applicationVariant,
            final DynatraceTransformer transformer,
            final Optional<VariantConfiguration> result
    ) {

        return task -> {

            final TaskInputs input = task.getInputs();
            final TaskOutputs output = task.getOutputs();

            // Caching stays off unless an enabled configuration was found for the variant.
            boolean caching = false;

            if (result.isPresent()) {
                final VariantConfiguration origConf = result.get();
                // Stores the configuration inside the shared transformer, keyed by variant name,
                // so it can be looked up for this variant.
                transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);

                //make the configuration an input to the transform task, so that changes will be recognized and reset the cache for this task
                input.property("variantConfiguration", VariantConfigurationUtil.copy(origConf));
                // A present but disabled configuration still becomes a task input, yet keeps
                // caching off.
                caching = origConf.isEnabled();
            }
            // With name-only path sensitivity, moving the SDK to another directory does not
            // invalidate the task, as long as the file names and contents stay the same.
            input
                    .files(androidExt.getBootClasspath())
                    .withPropertyName("bootClasspath")
                    .withPathSensitivity(PathSensitivity.NAME_ONLY);

            // Declares the file "transform.ser" in the task's temporary directory as an output
            // named "incrementalState".
            output
                    .file(new File(task.getTemporaryDir(), "transform.ser"))
                    .withPropertyName("incrementalState");

            // Without an enabled configuration the task's outputs are never stored in the build
            // cache.
            if (!caching) {
                output.cacheIf((unused) -> false);
            }
        };
    }

    private String generateTransformTaskNamePrefix(final Transform transformer) {
        // Input type names such as CLASSES are converted to upper camel case, sorted and joined
        // with "And". For a transformer named "x" consuming CLASSES and RESOURCES, this yields
        // "transformClassesAndResourcesWithXFor".
        return "transform" + transformer.getInputTypes().stream().map(inputType -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL,inputType.name())).sorted().collect(Collectors.joining("And")) + "With" + Utils.capitalize(transformer.getName()) + "For";
    }

}
