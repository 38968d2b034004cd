/*
 * Applied to the root project, this plugin checks the Gradle version and that no older copy of the
 * plugin is on the classpath. Unless the ignore property is "true", it also rejects use outside
 * the root project or alongside Android or Java module plugins there. It then registers the
 * "dynatrace" extension and hooks every subproject so that applying the Android application or
 * dynamic-feature plugin also applies an instrumentation plugin, picked once by Android Gradle
 * plugin version. The application hook sets a shared flag, and a build listener fails the build
 * after all projects are evaluated if the flag was never set.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.gradle.BuildListener;
import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.plugins.PluginManager;
import org.gradle.internal.reflect.Instantiator;

/**
 * The {@link Plugin} implementation for the Dynatrace agent.
 */
public class DynatracePlugin implements Plugin<Project> {

    /**
     * Read with project.findProperty; only a value that Boolean.parseBoolean accepts as true, such
     * as "true" or "TRUE", turns the placement checks off.
     */
    private static final String IGNORE_BUILD_WARNING = "dynatrace.ignoreBuildWarning";

    /**
     * Appended to each placement-check failure so the message names the property and how to set
     * it.
     */
    private static final String ERROR_MSG =
            " If you are sure that the plugin is applied correctly, you can deactivate the "
                    + "build checks with the Gradle project property '-P"
                    + IGNORE_BUILD_WARNING
                    + "=true'.";

    private final Instantiator instantiator;
    /**
     * Written by the subproject application-plugin callbacks and read by the listener in
     * projectsEvaluated; dynamic-feature modules never set it, so a build whose subprojects have
     * only dynamic features still fails.
     */
    private final AtomicBoolean isApplicationPluginApplied = new AtomicBoolean(false);

    @Inject
    public DynatracePlugin(Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    /**
     * @return the Gradle artifact specifying the Dynatrace agent
     */
    public static String agentDependency() {
        return "com.dynatrace.agent:agent-android:"
                + Version.getVersion();
    }

    /**
     * Create the extension for Dynatrace configuration.
     *
     * @param project the Gradle project the plugin is applied to
     * @return the Dynatrace configuration
     */
    static DynatraceExtension createExtension(Project project, Instantiator instantiator) {
        // Registers the extension under the name "dynatrace", passing project and instantiator as
        // constructor arguments of DynatraceExtension.
        return project.getExtensions()
                .create(
                        "dynatrace",
                        DynatraceExtension.class,
                        project,
                        instantiator);
    }

    @Override
    public void apply(Project project) {
        // Both environment checks run before any extension or hook is registered, so a failing
        // check leaves the project untouched.
        Utils.verifyGradleVersion();
        if (Utils.isOldPluginApplied()) {
            throw new GradleException(
                    "Your build script classpath also contains an older version of the Dynatrace "
                            + "Android Gradle plugin. You must remove the old version from your "
                            + "build script classpath.");
        }

        // findProperty returns null when the property is absent, and parseBoolean(null) is false,
        // so the checks are on by default.
        boolean ignoreBuildWarning =
                Boolean.parseBoolean((String) project.findProperty(IGNORE_BUILD_WARNING));
        if (!ignoreBuildWarning) {
            // Reference comparison: any project other than the root fails here.
            if (project != project.getRootProject()) {
                throw new GradleException(
                        "The Dynatrace Android Gradle plugin must be applied in the top-level "
                                + "build.gradle (or build.gradle.kts) file." + ERROR_MSG);
            }
            // Throws as soon as one of the watched plugins is applied to this root project;
            // withPlugin also runs it at once if that plugin is already present.
            Action<AppliedPlugin> cancelBuildAction =
                    appliedPlugin -> {
                        throw new GradleException(
                                "The Dynatrace Android Gradle plugin can't be directly applied "
                                        + "to a Java- or Android-related module. It must be "
                                        + "applied in the top-level build.gradle "
                                        + "(or build.gradle.kts) file (see "
                                        + "https://developer.android.com/studio/build#build-files "
                                        + ")." + ERROR_MSG);
                    };
            detectCommonModules(project.getPluginManager(), cancelBuildAction);
        }

        // Created only after the checks pass, and only on the root project.
        createExtension(project, instantiator);

        Action<? super ObjectConfigurationAction> applyPluginAction;
        // The choice is made once and the same action is reused for every subproject.
        if (AgpVersionUtil.isAndroidPluginVersionAvailable()) {
            applyPluginAction = h -> h.plugin(InstrumentationPlugin.class);
        } else {

            applyPluginAction = h -> h.plugin(LegacyInstrumentationPlugin.class);
        }

        // Configures every subproject below the root, nested ones included, but not the root
        // itself.
        project.subprojects(
                subproject -> {
                    Action<AppliedPlugin> appliedPluginAction =
                            appliedPlugin -> {
                                // The instrumentation plugin is applied before the flag is set, so
                                // a failure while applying it leaves the flag false.
                                subproject.apply(applyPluginAction);
                                isApplicationPluginApplied.set(true);
                            };
                    subproject
                            .getPluginManager()
                            .withPlugin("com.android.application", appliedPluginAction);
                    // Dynamic-feature modules are instrumented as well but do not count as
                    // application modules for the final check.
                    subproject
                            .getPluginManager()
                            .withPlugin(
                                    "com.android.dynamic-feature",
                                    appliedPlugin -> subproject.apply(applyPluginAction));
                });
        // The listener runs after every project is evaluated, by which time all withPlugin
        // callbacks for plugins applied in build scripts have fired.
        project.getGradle().addBuildListener(new VerifyApplicationModuleListener());
    }

    /**
     * Registers the same failing action for the application, library, dynamic-feature, instant-app
     * and java-library plugin ids, so whichever is applied first aborts the build.
     */
    private void detectCommonModules(
            PluginManager pluginManager, Action<AppliedPlugin> appliedPluginAction) {
        pluginManager.withPlugin("com.android.application", appliedPluginAction);
        pluginManager.withPlugin("com.android.library", appliedPluginAction);
        pluginManager.withPlugin("com.android.dynamic-feature", appliedPluginAction);
        detectInstantAppModules(pluginManager, appliedPluginAction);
        pluginManager.withPlugin("java-library", appliedPluginAction);
    }

    /**
     * Covers the instant-app and feature plugin ids, which the method marks as deprecated.
     */
    @Deprecated
    private void detectInstantAppModules(
            PluginManager pluginManager, Action<AppliedPlugin> appliedPluginAction) {
        pluginManager.withPlugin("com.android.instantapp", appliedPluginAction);
        pluginManager.withPlugin("com.android.feature", appliedPluginAction);
    }

    /**
     * Only projectsEvaluated does anything; the other callbacks are empty.
     */
    private class VerifyApplicationModuleListener implements BuildListener {

        public void buildStarted(Gradle gradle) {}

        @Override
        public void settingsEvaluated(Settings settings) {}

        @Override
        public void projectsLoaded(Gradle gradle) {}

        @Override
        public void projectsEvaluated(Gradle gradle) {
            // Not guarded by the ignore property, so this check runs even when the placement
            // checks are switched off.
            if (!isApplicationPluginApplied.get()) {
                throw new GradleException(
                        "The Dynatrace Android Gradle Plugin can only be applied to Android "
                                + "application projects");
            }
        }

        @Override
        public void buildFinished(BuildResult buildResult) {}
    }
}
