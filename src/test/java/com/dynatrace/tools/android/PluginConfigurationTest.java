package com.dynatrace.tools.android;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

/**
 * Applying the plugin, its DSL and the checks made while the build is configured.
 */
public class PluginConfigurationTest {

    static final String PRINT_CLASSPATH = "}\ntask printClasspath { doLast { configurations.compileClasspath.each { println it.name } } }\n";

    @Test
    public void printsVariantAffiliationAndAddsAgents() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("app/build.gradle", "}\n", PRINT_CLASSPATH)
                .run(0, "printVariantAffiliation", ":app:printClasspath");
        assertThat(build.output, containsString("> Task :app:printVariantAffiliation\n"
                + "Variant 'debug' will use configuration 'sampleConfig'\nVariant 'release' will use configuration 'sampleConfig'\n"));
        assertThat(build.output, containsString("agent-android-8.237.1.1004.jar\nandroid-replay-agent-8.237.1.1004.jar"));
    }

    @Test
    public void rejectsMisappliedPlugin() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "apply plugin:", "apply plugin: 'java-library'\napply plugin:");
        assertThat(build.run(1).output, containsString("can't be directly applied to a Java- or Android-related module"));
        build.run(0, "-Pdynatrace.ignoreBuildWarning=true");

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
        ExampleBuild build = new ExampleBuild().configure("variantFilter 'rel'");
        assertThat(build.run(1).output, containsString("found that matches variant: 'debug'"));
        build.edit("build.gradle", "dynatrace {", "dynatrace {\nstrictMode false").run(0, ":app:printVariantAffiliation");
        assertThat(build.output, containsString("Variant 'debug' has no matching configuration\nVariant 'release' will use"));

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
        assertThat(build.script(1, "7.4.0", false).output, containsString("Android Gradle Plugin version 7.4.0 is not supported."));
        assertThat(build.script(0, "7.3.0-beta01", false, "--info").output, containsString("[Dynatrace] Preview version"));
        assertThat(build.script(0, "7.0.4", false, "--info").output, not(containsString("Preview")));
    }
}
