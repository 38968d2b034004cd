package com.dynatrace.tools.android;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

/**
 * Applying the plugin, its DSL and the checks made while the build is configured.
 */
public class PluginConfigurationTest {

    static final String PRINT_CLASSPATH =
            "\ntask printClasspath { doLast { configurations.compileClasspath.each { println it.name } } }\n";

    @Test
    public void printsVariantAffiliation() throws Exception {
        ExampleBuild build = new ExampleBuild().run(0, "printVariantAffiliation");
        assertThat(build.output, containsString("> Task :app:printVariantAffiliation\n"
                + "Variant 'debug' will use configuration 'sampleConfig'\n"
                + "Variant 'release' will use configuration 'sampleConfig'"));
    }

    @Test
    public void addsAgentsToApi() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("app/build.gradle", "}\n", "}\n" + PRINT_CLASSPATH)
                .run(0, ":app:printClasspath");
        assertThat(build.output, containsString("agent-android-8.237.1.1004.jar"));
        assertThat(build.output, containsString("android-replay-agent-8.237.1.1004.jar"));
    }

    @Test
    public void rejectsMisappliedPlugin() throws Exception {
        String rootModule = "The Dynatrace Android Gradle plugin can't be directly applied to a Java- or Android-related module";
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "apply plugin:", "apply plugin: 'java-library'\napply plugin:");
        assertThat(build.run(1, "printVariantAffiliation").output, containsString(rootModule));
        build.run(0, "-Pdynatrace.ignoreBuildWarning=true", "printVariantAffiliation");

        build = new ExampleBuild().edit("feature/build.gradle", "dependencies", "apply plugin: 'com.dynatrace.instrumentation'\ndependencies");
        assertThat(build.run(1).output, containsString("must be applied in the top-level build.gradle"));

        build = new ExampleBuild().edit("settings.gradle", "':app', ", "").edit("feature/build.gradle", "implementation", "//");
        assertThat(build.run(1).output, containsString("can only be applied to Android application projects"));
    }

    @Test
    public void verifiesConfigurationWhenConfigured() throws Exception {
        ExampleBuild build = new ExampleBuild().configure("userActions { timeout 50 }").run(1);
        assertThat(build.output, containsString("Invalid configuration 'sampleConfig': For property 'timeout' values below 100 are not accepted"));
    }

    @Test
    public void strictModeNeedsAConfigurationForEachVariant() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "sampleConfig {", "sampleConfig {\nvariantFilter 'rel'");
        assertThat(build.run(1).output, containsString("found that matches variant: 'debug'"));
        build.edit("build.gradle", "dynatrace {", "dynatrace {\nstrictMode false").run(0, ":app:printVariantAffiliation");
        assertThat(build.output, containsString("Variant 'debug' has no matching configuration\n"
                + "Variant 'release' will use configuration 'sampleConfig'"));

        build = new ExampleBuild().edit("build.gradle", "dynatrace {", "dynatrace {}\nif (false) {");
        assertThat(build.run(1).output, containsString("No configuration for the Dynatrace Android Gradle plugin found!"));
    }

    @Test
    public void disabledPluginUsesNoConfiguration() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "dynatrace {", "dynatrace {\npluginEnabled false")
                .run(0, ":app:printVariantAffiliation");
        assertThat(build.output, containsString("Variant 'debug' has no matching configuration"));
    }

    @Test
    public void acceptsOnlySupportedAgpVersions() throws Exception {
        ExampleBuild build = new ExampleBuild();
        assertThat(build.runScript(1, "7.4.0", false).output,
                containsString("Android Gradle Plugin version 7.4.0 is not supported."));
        assertThat(build.runScript(0, "7.3.0-beta01", false, "--info").output,
                containsString("[Dynatrace] Preview version of the Android Gradle plugin detected."));
        assertThat(build.runScript(0, "7.0.4", false).output, not(containsString("Preview")));
    }
}
