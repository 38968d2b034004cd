/*
 * Runs the example project through the plugin's path for Android Gradle Plugin versions that lack
 * the variant API, choosing the version as the second argument of script. Each check starts from a
 * new ExampleBuild, edits project files by replacing text, runs tasks, and then looks for
 * fragments in the output, the generated app code or the intermediate manifests. Runs whose
 * checked text is an error message pass 1 as the first argument; the others pass 0.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.ExampleBuild.contains;

import org.junit.Test;

/** The legacy path: AGP without the variant API. */
public class LegacyPluginTest {

    /**
     * The permission line found in the example app's manifest. The era test replaces it so that
     * each AGP version sees a different set of permissions.
     */
    private static final String INTERNET = "<uses-permission android:name=\"android.permission.INTERNET\" />";


    @Test
    public void printsAffiliationAndInstruments() throws Exception {
        // With 4.2.0, both variants are expected to resolve to the single sampleConfig, and the
        // assembled SampleApplication.onCreate must call the replay start callback.
        ExampleBuild build = new ExampleBuild().script(0, "4.2.0", true, ":app:printVariantAffiliation", ":app:assembleDebug");
        contains(build.output, "Variant 'debug' will use configuration 'sampleConfig'\n"
                + "Variant 'release' will use configuration 'sampleConfig'");
        contains(build.code("SampleApplication", "onCreate"), "InstrumentorAPI.startReplayProcess");
        // Inserting pluginEnabled false at the top of the dynatrace block leaves debug without a
        // configuration, even though sampleConfig is still declared.
        contains(build.edit("build.gradle", "dynatrace {", "dynatrace {\npluginEnabled false")
                .script(0, "4.2.0", true, ":app:printVariantAffiliation").output, "'debug' has no matching");
        // When session replay is switched on from the app module instead of the root build,
        // onCreate must still get the replay call.
        contains(new ExampleBuild().replayFromApp().script(0, "4.2.0", true, ":app:assembleDebug").code("SampleApplication", "onCreate"),
                "InstrumentorAPI.startReplayProcess");
    }

    @Test
    public void rejectsUnsupportedAndUnknownVersions() throws Exception {
        ExampleBuild build = new ExampleBuild();
        // 2.3.0 and 7.4.0 are both expected to be rejected as unsupported, with the version
        // printed in quotes.
        for (String version : new String[]{"2.3.0", "7.4.0"}) {
            contains(build.script(1, version, true).output, "Android Gradle Plugin version \"" + version + "\" is not supported.");
        }
        // A two-part version such as 7.3 gets the "unknown" message instead of the "not supported"
        // one.
        contains(build.script(1, "7.3", true).output, "Unknown Android Gradle Plugin version \"7.3\" detected");
    }

    @Test
    public void verifiesEveryConfigurationAfterEvaluation() throws Exception {
        // Closing the dynatrace block at once and putting its old body under if (false) leaves no
        // configuration declared at all.
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "dynatrace {", "dynatrace {}\nif (false) {");
        contains(build.script(1, "4.2.0", true).output, "No configuration for the Dynatrace Android Gradle plugin found!");
        // The added configuration 'unused' sets only a variantFilter. The check after evaluation
        // must report it for its missing applicationId, even though it matches no variant.
        build = new ExampleBuild().edit("build.gradle", "configurations {", "configurations {\nunused { variantFilter 'none' }");
        contains(build.script(1, "4.2.0", true).output, "Invalid configuration 'unused': Invalid value for property 'applicationId'");
    }

    @Test
    public void legacyInstrumentorOfEachAgpEraChangesItsManifests() throws Exception {
        // the app's manifest asks for no permission, INTERNET, or both
        String[][] eras = {{"3.2.1", "", "manifests/full/debug"},
                {"3.4.2", INTERNET, "merged_manifests/debug", "bundle_manifest/debug/processDebugManifest/bundle-manifest"},
                {"4.0.1", INTERNET + INTERNET.replace("INTERNET", "ACCESS_NETWORK_STATE"), "merged_manifests/debug", "bundle_manifest/debug"},
                {"4.2.0", INTERNET, "merged_manifests/debug", "packaged_manifests/debug"}};
        // Each era holds the AGP version, the text that replaces INTERNET in the manifest, and
        // then one or more intermediate folders to check. For example, 3.2.1 checks only
        // manifests/full/debug, while the other eras check two folders each.
        for (String[] era : eras) {
            ExampleBuild build = new ExampleBuild().edit("app/src/main/AndroidManifest.xml", INTERNET, era[1]).script(0, era[0], true, ":app:assembleDebug");
            for (int i = 2; i < era.length; i++) {
                build.assertPermissionsOnce("intermediates/" + era[i]);
            }
        }
        // variantFilter 'rel' leaves debug unmatched, and the failure is expected while
        // processDebugManifest runs.
        ExampleBuild build = new ExampleBuild().configure("variantFilter 'rel'").script(1, "4.2.0", true, ":app:assembleDebug");
        contains(build.output, "> Task :app:processDebugManifest\n* What went wrong:\n"
                + "No configuration for the Dynatrace Android Gradle plugin found that matches variant: 'debug'");
    }
}
