package com.dynatrace.tools.android;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

/**
 * The legacy path: AGP without the variant API.
 */
public class LegacyPluginTest {

    @Test
    public void printsAffiliationAndInstruments() throws Exception {
        ExampleBuild build = new ExampleBuild().script(0, "4.2.0", true, ":app:printVariantAffiliation", ":app:assembleDebug");
        assertThat(build.output, containsString("Variant 'debug' will use configuration 'sampleConfig'\n"
                + "Variant 'release' will use configuration 'sampleConfig'"));
        assertThat(build.code("SampleApplication", "onCreate"), containsString("InstrumentorAPI.startReplayProcess"));
    }

    @Test
    public void rejectsUnsupportedAndUnknownVersions() throws Exception {
        ExampleBuild build = new ExampleBuild();
        for (String version : new String[]{"2.3.0", "7.4.0"}) {
            assertThat(build.script(1, version, true).output,
                    containsString("Android Gradle Plugin version \"" + version + "\" is not supported."));
        }
        assertThat(build.script(1, "7.3", true).output, containsString("Unknown Android Gradle Plugin version \"7.3\" detected"));
    }

    @Test
    public void verifiesEveryConfigurationAfterEvaluation() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "dynatrace {", "dynatrace {}\nif (false) {");
        assertThat(build.script(1, "4.2.0", true).output, containsString("No configuration for the Dynatrace Android Gradle plugin found!"));
        build = new ExampleBuild().edit("build.gradle", "configurations {", "configurations {\nunused { variantFilter 'none' }");
        assertThat(build.script(1, "4.2.0", true).output, containsString("Invalid configuration 'unused': Invalid value for property 'applicationId'"));
    }
}
