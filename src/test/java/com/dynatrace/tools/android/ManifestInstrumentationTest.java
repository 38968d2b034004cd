package com.dynatrace.tools.android;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The merged manifest of an application variant gets the agent's permissions: through the variant
 * API, and through the legacy instrumentor of each AGP era.
 */
public class ManifestInstrumentationTest {

    private static String manifest(ExampleBuild build, String path) throws Exception {
        return Files.readString(build.dir.resolve("app/build/" + path + "/AndroidManifest.xml"));
    }

    @Test
    public void instrumentedManifestFollowsTheManifestTask() throws Exception {
        ExampleBuild build = new ExampleBuild().run(0, ":app:assembleDebug", ":feature:assembleDebug");
        assertThat(build.output, containsString("> Task :app:processDebugManifest\n> Task :app:instrumentDebugManifestWithDynatrace\n"));
        assertThat(build.output, not(containsString(":feature:instrumentDebugManifestWithDynatrace")));
        String manifest = manifest(build, "outputs/manifest/debug");
        assertEquals(1, manifest.split("android.permission.ACCESS_NETWORK_STATE").length - 1);

        build = new ExampleBuild().configure("enabled false").run(0, ":app:assembleDebug");
        assertEquals(Files.readString(build.dir.resolve("app/src/main/AndroidManifest.xml")), manifest(build, "outputs/manifest/debug"));
    }

    @Test
    public void legacyInstrumentorOfEachAgpEraChangesItsManifests() throws Exception {
        String[][] eras = {{"3.2.1", "manifests/full/debug"},
                {"3.4.2", "merged_manifests/debug", "bundle_manifest/debug/processDebugManifest/bundle-manifest"},
                {"4.0.1", "merged_manifests/debug", "bundle_manifest/debug"}, {"4.2.0", "merged_manifests/debug", "packaged_manifests/debug"}};
        for (String[] era : eras) {
            ExampleBuild build = new ExampleBuild().script(0, era[0], true, ":app:assembleDebug");
            for (int i = 1; i < era.length; i++) {
                assertThat(manifest(build, "intermediates/" + era[i]), containsString("android.permission.ACCESS_NETWORK_STATE"));
            }
        }
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "sampleConfig {", "sampleConfig {\nvariantFilter 'rel'");
        build.script(1, "4.2.0", true, ":app:assembleDebug");
        assertThat(build.output, containsString("> Task :app:processDebugManifest\n"));
        assertThat(build.output, containsString("found that matches variant: 'debug'"));
    }
}
