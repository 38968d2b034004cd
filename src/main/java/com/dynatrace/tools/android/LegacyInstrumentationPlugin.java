/*
 * Adds a build transform and manifest post-processing to an Android build through the older
 * Transform API. apply registers one shared transformer and a report task, adds the agent
 * dependencies to the api configuration of application modules, and defers the rest to
 * afterEvaluate. Once the build script has filled in the extension, that step validates the
 * configurations. Then, for each application variant, it finds the matching variant configuration.
 * It hands that configuration to the transformer from the variant's transform task, and attaches a
 * manifest action to the variant's process…Manifest task.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorApk;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorAppBundle;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorMultiApk;
import com.dynatrace.tools.android.manifest.StrictErrorAction;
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

@Deprecated
public class LegacyInstrumentationPlugin implements Plugin<Project> {
  private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";

  /**
   * Builds the name prefix used later to look up each variant's transform task. Every input type
   * constant goes from UPPER_UNDERSCORE to UPPER_CAMEL (CLASSES becomes Classes), the results are
   * sorted and joined with And, and With, the capitalized transform name and For follow. Input
   * types CLASSES and RESOURCES give transformClassesAndResourcesWith<Name>For, and the caller
   * appends the variant name.
   */
  private static String generateTransformTaskNamePrefix(Transform transformer) {
    return "transform"
        + transformer
            .getInputTypes()
            .stream()
            .map(inputType -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, inputType.name())) //NOSONAR
            .sorted()
            .collect(Collectors.joining("And"))
        + "With"
        + Utils.capitalize(transformer.getName())
        + "For";
  }

  @SuppressWarnings("WeakerAccess")
  static DynatraceExtension determineExtension(Project project) {
    // An extension on the root project wins over one on the module itself; null means neither
    // exists, which apply turns into a build failure.
    DynatraceExtension extension =
        project.getRootProject().getExtensions().findByType(DynatraceExtension.class);
    if (extension == null) {
      extension = project.getExtensions().findByType(DynatraceExtension.class);
    }
    return extension;
  }

  @Override
  public void apply(Project project) {
    // Determined once and captured by the afterEvaluate lambdas, where it picks the manifest
    // instrumentor.
    AgpVersion agpVersion = new AgpVersionParser().determineAgpVersionLegacy();
    final AppExtension androidExt = project.getExtensions().getByType(AppExtension.class);

    DynatraceExtension extension = determineExtension(project);

    if (extension == null) {
      throw new GradleException("No Dynatrace extension found");
    }

    InstrumentationFlavor instrFlavor;
    try {
      instrFlavor = new InstrumentationFlavorParser().parse((String) project.getRootProject().findProperty(INSTRUMENTATION_FLAVOR));
    } catch (IllegalArgumentException e) {
      // The parser's IllegalArgumentException is rethrown as a GradleException naming the
      // property, keeping the original as cause.
      throw new GradleException("Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", e);
    }
    // A single transformer serves all variants; configureTransformTask adds each variant's
    // configuration to it when that variant's transform task is configured.
    DynatraceTransformer transformer = new DynatraceTransformer(extension, androidExt, instrFlavor);
    androidExt.registerTransform(transformer);

    project.getTasks().register("printVariantAffiliation", LegacyPrintVariantAffiliationTask.class, printVariantAffiliationTask -> {
      printVariantAffiliationTask.setGroup("transformation");
      printVariantAffiliationTask.setDescription("Prints which Dynatrace variant configuration is used for each variant");
    });

    // Only application modules get the agent dependencies and manifest handling; other modules
    // only get the transform.
    boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");
    if (isApplicationModule) {
      //noinspection deprecation
      Configuration config = project.getConfigurations().getByName("api");
      // withDependencies runs when the api configuration is resolved, not now, so the dependency
      // is added lazily.
      config.withDependencies(dependencies -> dependencies.add(project.getDependencies().create(DynatracePlugin.agentDependency())));

      config.withDependencies(dependencies -> {
        // Evaluated at resolution time, so configurations declared after apply are taken into
        // account; the replay agent uses this plugin's own version string.
        if (extension.getConfigurations().stream().anyMatch(it -> it.getSessionReplay().isEnabled())) {
          dependencies.add(project.getDependencies().create("com.dynatrace.agent:android-replay-agent:" + Version.getVersion()));
        }
      });
    }

    project.afterEvaluate(evaluatedProject -> {
      // This check does not look at isPluginEnabled, so strict mode without any configuration
      // fails the build even when the plugin is disabled.
      if (extension.isStrictMode() && extension.getConfigurations().isEmpty()) {
        throw new GradleException(
            "No configuration for the Dynatrace Android Gradle plugin found! "
                + "Please copy the configuration block from the instrumentation wizard to the proper location.");
      }

      // configureEach also validates configurations added later; each error message is prefixed
      // with the configuration's name.
      if (extension.isPluginEnabled()) {
        extension
            .getConfigurations()
            .configureEach(
                variantConfiguration ->
                    VerificationUtil.verifyVariantConfiguration(
                        "Invalid configuration '" + variantConfiguration.getName() + "': ", variantConfiguration));
      }
      final String genericTaskName = generateTransformTaskNamePrefix(transformer);
      androidExt
          .getApplicationVariants()
          .configureEach(
              applicationVariant -> {
                // A disabled plugin yields an empty result: the transform task then gets no
                // configuration and no caching, and both manifest branches below are skipped.
                Optional<VariantConfiguration> result = !extension.isPluginEnabled()
                    ? Optional.empty()
                    : VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName());

                // named fails with an unknown-task error if the generated name does not match an
                // existing task.
                TaskProvider<Task> transformTaskProvider = project
                    .getTasks()
                    .named(genericTaskName + Utils.capitalize(applicationVariant.getName()));

                transformTaskProvider.configure(configureTransformTask(androidExt, applicationVariant, transformer, result));

                if (isApplicationModule) {
                  if (result.isPresent()) {
                    final VariantConfiguration conf = result.get();
                    // A configuration that exists but is disabled leaves the manifest task
                    // untouched.
                    if (conf.isEnabled()) {
                      TaskProvider<Task> manifestTaskProvider = project
                          .getTasks()
                          .named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");

                      manifestTaskProvider.configure(configureManifestTask(applicationVariant, agpVersion, conf.getDebug().isFailOnWarnings()));
                    }
                  }
                  // add a variant specific manifest error action in case we don't have a configuration for the given variant
                  else if (extension.isStrictMode() && extension.isPluginEnabled()) {
                    TaskProvider<Task> manifestTaskProvider = project
                        .getTasks()
                        .named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");

                    manifestTaskProvider.configure(configureManifestTaskError(applicationVariant.getName()));
                  }
                }
              });
    });
  }

  /**
   * Returns the configure action for one variant's transform task. With a configuration, the
   * original goes to the shared transformer under the variant name, and the result of
   * VariantConfigurationUtil.copy becomes the input property, so configuration changes make the
   * task out of date. Build caching stays allowed only when that configuration is enabled.
   */
  private Action<? super Task> configureTransformTask(AppExtension androidExt,
      ApplicationVariant applicationVariant,
      DynatraceTransformer transformer, Optional<VariantConfiguration> result
  ) {
    return task -> {
      TaskInputs input = task.getInputs();
      TaskOutputs output = task.getOutputs();

      boolean caching = false;

      if (result.isPresent()) {
        final VariantConfiguration origConf = result.get();

        transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);

        input.property("variantConfiguration", VariantConfigurationUtil.copy(origConf));

        caching = origConf.isEnabled();
      }

      // NAME_ONLY makes only file names of the boot classpath count toward up-to-date checks and
      // cache keys, not their absolute locations.
      input.files(androidExt.getBootClasspath())
          .withPropertyName("bootClasspath")
          .withPathSensitivity(PathSensitivity.NAME_ONLY);

      // The transform's serialized incremental state lives in the task's temporary directory and
      // is declared as output so it is tracked and cached with the task.
      output.file(new File(task.getTemporaryDir(), "transform.ser"))
          .withPropertyName("incrementalState");

      if (!caching) {
        // No configuration, or a disabled one, turns off build caching for this task.
        output.cacheIf(t -> false);
      }
    };
  }

  /**
   * Returns the configure action for a variant's manifest task. failsOnWarning is declared as
   * input so toggling it reruns the task. Each variant output gets its own doLast instrumentor,
   * chosen by the Android Gradle plugin version.
   */
  private Action<? super Task> configureManifestTask(
      ApplicationVariant applicationVariant,
      AgpVersion agpVersion,
      boolean failsOnWarning) {
    return manifestProcessorTask -> {
      TaskInputs input = manifestProcessorTask.getInputs();
      input.property("failsOnWarning", failsOnWarning);

      applicationVariant
          .getOutputs()
          .configureEach(
              variantOutput -> {
                // generate the subVariantName by replacing previously used path separators.
                String subVariantName = variantOutput.getDirName().replaceAll("[/$\\\\]", "");

                // At or below 3.2 the APK instrumentor is used, above 3.2 up to 4.0 the app bundle
                // one, and above 4.0 the multi-APK one; a parsed 3.5 takes the middle branch.
                if (agpVersion.compareTo(new AgpVersion(3, 2)) <= 0) {
                  manifestProcessorTask.doLast(
                  new ManifestInstrumentorApk(subVariantName, failsOnWarning));
                } else if (agpVersion.compareTo(new AgpVersion(4, 0)) <= 0) {
                  manifestProcessorTask.doLast(
                      new ManifestInstrumentorAppBundle(subVariantName, agpVersion, failsOnWarning));
                } else {
                  manifestProcessorTask.doLast(
                  new ManifestInstrumentorMultiApk(subVariantName, failsOnWarning));
                }
              });
    };
  }

  /**
   * Used for variants without a matching configuration under strict mode; the variant name is
   * declared as input and StrictErrorAction runs after the manifest task's own work.
   */
  private Action<? super Task> configureManifestTaskError(String variantName) {
    return manifestProcessorTask -> {
      TaskInputs input = manifestProcessorTask.getInputs();
      input.property("strictModeError", variantName);
      manifestProcessorTask.doLast(new StrictErrorAction(variantName));
    };
  }
}
