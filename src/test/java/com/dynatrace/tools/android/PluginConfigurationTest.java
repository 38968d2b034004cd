/*
 * Checks on the example project how the plugin is applied and configured. This covers printing
 * which configuration each variant uses, the agent jars on the app's compile classpath, errors for
 * a plugin applied in the wrong place, validation of configuration values, strict mode, the
 * disabled plugin and the accepted AGP versions. Builds start with run, or with script when a
 * particular AGP version is wanted, after build files are edited by replacing text. Results are
 * checked by searching the output with contains or lacks.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.ExampleBuild.contains;
import static com.dynatrace.tools.android.ExampleBuild.lacks;

import org.junit.Test;

/** Applying the plugin, its DSL and the checks made while the build is configured. */
public class PluginConfigurationTest {

    /**
     * Replacement text for "}\n" in app/build.gradle. It keeps the closing brace and appends a
     * task that prints the file name of each compile-classpath entry, so the added agent jars can
     * be checked by name.
     */
    static final String PRINT_CLASSPATH = "}\ntask printClasspath { doLast { configurations.compileClasspath.each { println it.name } } }\n";

    @Test
    public void printsVariantAffiliationAndAddsAgents() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("app/build.gradle", "}\n", PRINT_CLASSPATH)
                .run(0, "printVariantAffiliation", ":app:printClasspath");
        contains(build.output, "> Task :app:printVariantAffiliation\n"
                + "Variant 'debug' will use configuration 'sampleConfig'\nVariant 'release' will use configuration 'sampleConfig'\n");
        // Both agent jars are expected, next to each other and in this order, because replay is
        // enabled in the default example.
        contains(build.output, "agent-android-8.237.1.1004.jar\nandroid-replay-agent-8.237.1.1004.jar");
        // session replay enabled after the plugin was applied
        build.replayFromApp().run(0, ":app:printClasspath");
        // Only the replay agent is checked here, because enabling replay from the app module must
        // still add it.
        contains(build.output, "android-replay-agent-8.237.1.1004.jar");
        // a library module: the variant API without the application's android extension
        build.edit("feature/build.gradle", "apply plugin: 'com.android.dynamic-feature'\n\ndependencies", "com.android.build.api.variant"
                + ".impl.VariantApi.register(project)\napply plugin: com.dynatrace.tools.android.InstrumentationPlugin\nif (false)");
        // This succeeds with exit 0, because the variant API alone must be enough for
        // printVariantAffiliation in the feature module.
        build.run(0, ":feature:printVariantAffiliation");
    }

    @Test
    public void rejectsMisappliedPlugin() throws Exception {
        // Putting java-library into the root build ahead of the plugin makes configuration fail.
        // The property passed on the next run turns this error off.
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "apply plugin:", "apply plugin: 'java-library'\napply plugin:");
        contains(build.run(1).output, "can't be directly applied to a Java- or Android-related module");
        build.run(0, "-Pdynatrace.ignoreBuildWarning=true");

        // Applying the plugin inside the feature module is rejected, because it is only allowed in
        // the root build.
        build = new ExampleBuild().edit("feature/build.gradle", "dependencies", "apply plugin: 'com.dynatrace.instrumentation'\ndependencies");
        contains(build.run(1).output, "must be applied in the top-level build.gradle");

        // Dropping ':app' from settings and turning feature's implementation lines into comments
        // leaves no application module, so the plugin has nothing valid to apply to.
        build = new ExampleBuild().edit("settings.gradle", "':app', ", "").edit("feature/build.gradle", "implementation", "//");
        contains(build.run(1).output, "can only be applied to Android application projects");
    }

    @Test
    public void verifiesConfigurationWhenConfigured() throws Exception {
        // A timeout of 50 is below the accepted minimum of 100, so the build fails during
        // configuration without any task being named.
        ExampleBuild build = new ExampleBuild().configure("userActions { timeout 50 }").run(1);
        contains(build.output, "Invalid configuration 'sampleConfig': For property 'timeout' values below 100 are not accepted");
    }

    @Test
    public void strictModeNeedsAConfigurationForEachVariant() throws Exception {
        ExampleBuild build = new ExampleBuild().configure("variantFilter 'rel'");
        contains(build.run(1).output, "found that matches variant: 'debug'");
        // With strictMode false, the unmatched debug variant is only reported, and release still
        // gets sampleConfig.
        build.edit("build.gradle", "dynatrace {", "dynatrace {\nstrictMode false").run(0, ":app:printVariantAffiliation");
        contains(build.output, "Variant 'debug' has no matching configuration\nVariant 'release' will use");

        // An empty dynatrace block fails even without strict mode being touched.
        build = new ExampleBuild().edit("build.gradle", "dynatrace {", "dynatrace {}\nif (false) {");
        contains(build.run(1).output, "No configuration for the Dynatrace Android Gradle plugin found!");
    }

    @Test
    public void disabledPluginUsesNoConfiguration() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "dynatrace {", "dynatrace {\npluginEnabled false")
                .run(0, ":app:printVariantAffiliation");
        contains(build.output, "Variant 'debug' has no matching configuration");
    }

    @Test
    public void acceptsOnlySupportedAgpVersions() throws Exception {
        ExampleBuild build = new ExampleBuild();
        // With false as the third argument, the rejection message gives the version without
        // quotes, unlike the legacy message.
        contains(build.script(1, "7.4.0", false).output, "Android Gradle Plugin version 7.4.0 is not supported.");
        // A beta version is accepted, and only noted in the info-level log.
        contains(build.script(0, "7.3.0-beta01", false, "--info").output, "[Dynatrace] Preview version");
        // A stable supported version gives no preview note.
        lacks(build.script(0, "7.0.4", false, "--info").output, "Preview");
    }
}
