package com.dynatrace.tools.android;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The merged manifest of an application variant gets the agent's permissions once: through the
 * variant API, and through the legacy instrumentor of each AGP era.
 */
public class ManifestInstrumentationTest {

    private static final String MANIFEST = "app/src/main/AndroidManifest.xml";
    private static final String INTERNET = "<uses-permission android:name=\"android.permission.INTERNET\" />";

    private static void assertPermissionsOnce(ExampleBuild build, String path) throws Exception {
        String manifest = Files.readString(build.dir.resolve("app/build/" + path + "/AndroidManifest.xml"));
        assertEquals(manifest, 2, manifest.split("android.permission.(INTERNET|ACCESS_NETWORK_STATE)").length - 1);
        assertThat(manifest, containsString("<activity android:name=\".MainActivity\"/>"));
    }

    @Test
    public void instrumentedManifestFollowsTheManifestTask() throws Exception {
        ExampleBuild build = new ExampleBuild().run(0, ":app:assembleDebug", ":feature:assembleDebug");
        assertThat(build.output, containsString("> Task :app:processDebugManifest\n> Task :app:instrumentDebugManifestWithDynatrace\n"));
        assertThat(build.output, not(containsString(":feature:instrumentDebugManifestWithDynatrace")));
        assertPermissionsOnce(build, "outputs/manifest/debug");

        build = new ExampleBuild().configure("enabled false").run(0, ":app:assembleDebug");
        assertEquals(Files.readString(build.dir.resolve(MANIFEST)), Files.readString(build.dir.resolve("app/build/outputs/manifest/debug/AndroidManifest.xml")));
    }

    @Test
    public void legacyInstrumentorOfEachAgpEraChangesItsManifests() throws Exception {
        // the app's manifest asks for no permission, INTERNET, or both
        String[][] eras = {{"3.2.1", "", "manifests/full/debug"},
                {"3.4.2", INTERNET, "merged_manifests/debug", "bundle_manifest/debug/processDebugManifest/bundle-manifest"},
                {"4.0.1", INTERNET + INTERNET.replace("INTERNET", "ACCESS_NETWORK_STATE"), "merged_manifests/debug", "bundle_manifest/debug"},
                {"4.2.0", INTERNET, "merged_manifests/debug", "packaged_manifests/debug"}};
        for (String[] era : eras) {
            ExampleBuild build = new ExampleBuild().edit(MANIFEST, INTERNET, era[1]).script(0, era[0], true, ":app:assembleDebug");
            for (int i = 2; i < era.length; i++) {
                assertPermissionsOnce(build, "intermediates/" + era[i]);
            }
        }
        ExampleBuild build = new ExampleBuild().configure("variantFilter 'rel'").script(1, "4.2.0", true, ":app:assembleDebug");
        assertThat(build.output, containsString("> Task :app:processDebugManifest\n* What went wrong:\n"
                + "No configuration for the Dynatrace Android Gradle plugin found that matches variant: 'debug'"));
    }
}
