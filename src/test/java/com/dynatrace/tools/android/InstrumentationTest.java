/*
 * End-to-end tests of the plugin on the example project: a shared debug build of the app and
 * feature modules is assembled once and inspected through ExampleBuild, while tests that change
 * settings or sources start their own copy. Assertions read the rendered bytecode of instrumented
 * classes, the build log and the written manifests.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.ExampleBuild.contains;
import static com.dynatrace.tools.android.ExampleBuild.lacks;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Assembling a variant instruments the app's classes: the pipeline, every sensor and the agent's
 * configuration.
 */
public class InstrumentationTest {

    private static final String SOURCES = "app/src/main/java/com/example/sample/";
    /**
     * Prefix of agent calls as ExampleBuild.code renders them.
     */
    private static final String API = "InstrumentorAPI.";
    private static ExampleBuild example;

    @BeforeClass
    public static void assembleExample() throws Exception {
        // --debug puts the per-class Instrumented lines and other debug messages into the captured
        // output.
        example = new ExampleBuild().run(0, "--debug", ":app:assembleDebug", ":feature:assembleDebug");
    }

    @Test
    public void everySensorCallsTheAgentAtItsTarget() throws Exception {
        // startsWith means the replay process start is the first call in onCreate.
        assertTrue(example.code("SampleApplication", "onCreate").startsWith(API + "startReplayProcess "));
        // The agent call sits directly before the call to Application.onCreate, as adjacent
        // tokens.
        contains(example.code("SampleApplication", "onCreate"), API + "onApplicationCreate Application.onCreate");
        String onCreate = example.code("MainActivity", "onCreate");
        // Each listed framework call is expected as a call on the agent API in onCreate.
        for (String call : new String[]{"setOnCheckedChangedListener", "loadUrl", "setAcceptCookie", "setWebViewClient", "setOnScrollListener",
                "addOnScrollListener", "setOnScrollChangeListener", "notifyDataSetChanged", "notifyRecyclerViewDataSetChanged"}) {
            contains(onCreate, API + call + " ");
        }
        // The original listener setter no longer appears, so the call is replaced rather than
        // wrapped.
        lacks(onCreate, "RadioGroup.setOnCheckedChangeListener");
        // Each callback starts with an agent call of the same name, so the sensor runs at method
        // entry.
        for (String listener : new String[]{"onClick", "onItemClick", "onItemSelected", "onMenuItemClick", "onOptionsItemSelected",
                "onLocationChanged", "onPageSelected", "onRefresh"}) {
            assertTrue(example.code("MainActivity", listener).startsWith(API + listener + " "));
        }
        for (String call : new String[]{"openConnection", "connect", "getResponseCode", "execute", "OkHttp" + API + "build",
                "OkHttp" + API + "execute", "OkHttp" + API + "enqueue"}) {
            // OkHttp entries are matched as written; the others get the agent API prefix.
            contains(example.code("NetworkRequests", "run"), call.startsWith("OkHttp") ? call : API + call);
        }
        // The whole method must be exactly the agent call followed by the call to
        // Fragment.onResume.
        assertEquals(API + "onFragmentResumed Fragment.onResume ", example.code("SampleFragment", "onResume"));
        // The library Fragment class itself is not reported as instrumented.
        lacks(example.output, "Instrumented androidx/fragment/app/Fragment\n");
    }

    @Test
    public void manifestFollowingTheManifestTaskHoldsThePermissions() throws Exception {
        // The instrumentation task runs right after the app's manifest task, and the feature
        // module gets none.
        contains(example.output, "> Task :app:processDebugManifest\n> Task :app:instrumentDebugManifestWithDynatrace\n");
        lacks(example.output, ":feature:instrumentDebugManifestWithDynatrace");
        example.assertPermissionsOnce("outputs/manifest/debug");
    }

    @Test
    public void writesPresetAndStartupIntoApplication() throws Exception {
        // Preset settings appear as string constants; the surrounding spaces match whole tokens.
        String code = example.code("SampleApplication", "onCreate");
        for (String preset : new String[]{"userOptIn=true", "graceTime=500", "crashReporting=true", "monitoredDomains=.example.com",
                "instrumentationFlavor=DEFAULT"}) {
            contains(code, " " + preset + " ");
        }
        // The preset call carries the application id, beacon URL and true, and startup follows it
        // directly.
        contains(code, API + "applyPresetConfiguration a1b2c3d4-sample-app https://bf00000.example.com/mbeacon true "
                + API + "startup ");
    }

    @Test
    public void disabledConfigurationAndTestVariantsCopyClassesUnchanged() throws Exception {
        // With enabled false the class bytes equal the javac output and the packaged manifest
        // equals the source manifest.
        ExampleBuild build = new ExampleBuild().configure("enabled false").run(0, ":app:assembleDebug");
        byte[] compiled = Files.readAllBytes(build.dir.resolve("app/build/intermediates/javac/debug/classes/com/example/sample/MainActivity.class"));
        assertArrayEquals(compiled, Files.readAllBytes(build.classes("debug").resolve("MainActivity.class")));
        assertEquals(Files.readString(build.dir.resolve("app/src/main/AndroidManifest.xml")),
                Files.readString(build.dir.resolve("app/build/outputs/manifest/debug/AndroidManifest.xml")));

        // Adds an Application subclass under androidTest, then removes enabled false so
        // instrumentation is on again for the app.
        Path test = Files.createDirectories(build.dir.resolve(SOURCES.replace("main", "androidTest")));
        Files.writeString(test.resolve("TestApplication.java"), "package com.example.sample; class TestApplication extends android.app.Application {}");
        build.edit("build.gradle", "enabled false", "").run(0, ":app:assembleDebugAndroidTest");
        // Even with instrumentation enabled, the test variant's class holds no reference to the
        // agent API.
        assertFalse(new String(Files.readAllBytes(build.classes("debugAndroidTest").resolve("TestApplication.class"))).contains(API));
    }

    @Test
    public void incrementalRunReinstrumentsOnlyWhatChanged() throws Exception {
        ExampleBuild build = new ExampleBuild().run(0, ":app:assembleDebug");
        // Changing one string in one source gives an incremental run in which exactly one class is
        // instrumented again; the split count is matches plus one, so 1 means a single
        // Instrumented line.
        build.edit(SOURCES + "NetworkRequests.java", "www.", "www2.").run(0, "--debug", ":app:assembleDebug");
        contains(build.output, "Start incremental transformation");
        assertEquals(1, build.output.split("\nInstrumented ").length - 1);
        contains(build.output, "\nInstrumented com/example/sample/NetworkRequests\n");
        contains(build.code("NetworkRequests", "run"), "https://www2.example.com/");

        // Deleting a source stays incremental and removes the class from the output.
        Files.delete(build.dir.resolve(SOURCES + "SampleFragment.java"));
        lacks(build.run(0, "--debug", ":app:assembleDebug").output, "Switch from incremental");
        assertFalse(Files.exists(build.classes("debug").resolve("SampleFragment.class")));

        // Adding an interface to the Application class forces the switch to a full run.
        build.edit(SOURCES + "SampleApplication.java", "Application {", "Application implements Runnable {\npublic void run() {}");
        contains(build.run(0, "--debug", ":app:assembleDebug").output, "Switch from incremental to non-incremental");

        // Deleting the file the transformer keeps in its tmp folder also forces a full run.
        Files.delete(build.dir.resolve("app/build/tmp/transformClassesWithDynatraceTransformerForDebug/transform.ser"));
        contains(build.run(0, "--debug", ":app:assembleDebug").output, "Switch from incremental");
    }

    @Test
    public void excludedClassesAndMethodsStayUntouched() throws Exception {
        // Exclusions by class, by method, by package and by class name pattern, each checked
        // below.
        ExampleBuild build = new ExampleBuild().configure("exclude { classes 'com.example.sample.NetworkRequests'\n"
                + "methods 'com.example.sample.MainActivity.onClick'\npackages 'androidx'\nfilter { className '.*SampleFragment' } }").run(0, "--debug", ":app:assembleDebug");
        lacks(build.code("NetworkRequests", "run"), API);
        lacks(build.code("MainActivity", "onClick"), API);
        contains(build.code("MainActivity", "onItemClick"), API);
        assertEquals("", build.code("SampleFragment", "onResume"));
        // The log lists excluded classes and methods one per indented line, methods with their
        // descriptor.
        contains(build.output, "excluded from instrumentation:\n");
        contains(build.output, "\n  androidx.fragment.app.Fragment\n  androidx.recyclerview.widget.RecyclerView\n");
        contains(build.output, "\n  com.example.sample.MainActivity.onClick(Landroid/view/View;)V\n");
    }

    @Test
    public void failsOnRejectedBytecodeAndOnWarnings() throws Exception {
        // a click listener whose onClick returns a value from a void method
        ClassWriter listener = new ClassWriter(0);
        // A class implementing View.OnClickListener, assembled by hand with ASM.
        listener.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "Broken", null, "java/lang/Object", new String[]{"android/view/View$OnClickListener"});
        MethodVisitor onClick = listener.visitMethod(Opcodes.ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null);
        onClick.visitVarInsn(Opcodes.ALOAD, 1);
        // onClick is void but returns the View with ARETURN; ClassWriter(0) computes no frames or
        // limits, so visitMaxs gives a stack of 1 and two locals, this and the View.
        onClick.visitInsn(Opcodes.ARETURN);
        onClick.visitMaxs(1, 2);
        // The broken class reaches the build as a jar dependency of the app, with bytecode
        // verification on for debug.
        ExampleBuild build = new ExampleBuild().configure("debug { byteCodeVerification true }")
                .edit("app/build.gradle", "dependencies {", "dependencies {\nimplementation files('broken.jar')");
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(build.dir.resolve("app/broken.jar")))) {
            jar.putNextEntry(new ZipEntry("Broken.class"));
            jar.write(listener.toByteArray());
        }
        // The build fails with exit code 1 naming the class, and error.class.dump appears in the
        // task's tmp folder.
        contains(build.run(1, ":app:assembleDebug").output, "Bytecode verification failed for Broken");
        assertTrue(Files.exists(build.dir.resolve("app/build/tmp/transformClassesWithDynatraceTransformerForDebug/error.class.dump")));

        build = new ExampleBuild().configure("debug { failOnWarnings true }");
        // An Application subclass with a final onCreate; with failOnWarnings the warning about it
        // fails the build.
        Files.writeString(build.dir.resolve(SOURCES + "FinalApplication.java"), "package com.example.sample; public class FinalApplication"
                + " extends android.app.Application { public final void onCreate() {}\n public static class Late extends FinalApplication {} }");
        contains(build.run(1, ":app:assembleDebug").output, "method onCreate of com.example.sample.FinalApplication is final");
    }

    @Test
    public void failsWithoutAgentsOnTheClassPath() throws Exception {
        for (String agent : new String[]{"agent-android", "android-replay-agent"}) {
            // Excluding the module from every configuration removes that agent from the app; the
            // build must fail before writing any classes.
            ExampleBuild build = new ExampleBuild().edit("app/build.gradle", "dependencies {",
                    "configurations.all { exclude module: '" + agent + "' }\ndependencies {").run(1, ":app:assembleDebug");
            contains(build.output, agent.contains("replay") ? "lacks the Dynatrace session replay agent" : "lacks the Dynatrace agent (");
            assertFalse(Files.exists(build.classes("debug")));
        }
    }

    @Test
    public void sensorSwitchesRemoveOnlyWhatTheyName() throws Exception {
        // Turns off the click and OkHttp sensors and removes the location monitoring line and one
        // enabled flag; the checks below show that only the named sensors are gone.
        ExampleBuild build = new ExampleBuild().configure("userActions { sensors { click false } }\nwebRequests { sensors { okHttp false } }")
                .edit("build.gradle", "locationMonitoring true", "").edit("build.gradle", "enabled true\n                domains", "domains")
                .run(0, ":app:assembleDebug");
        lacks(build.code("MainActivity", "onClick"), API);
        contains(build.code("MainActivity", "onItemClick"), API);
        lacks(build.code("MainActivity", "onLocationChanged"), API);
        lacks(build.code("MainActivity", "onCreate"), API + "loadUrl");
        contains(build.code("MainActivity", "onCreate"), API + "setWebViewClient");
        // connect and getResponseCode stay agent calls while the OkHttpClient.Builder calls remain
        // plain.
        contains(build.code("NetworkRequests", "run"), API + "connect " + API + "getResponseCode OkHttpClient$Builder.<init> OkHttpClient$Builder.build");

        // Turning off whole categories removes their sensors and sets webRequestTiming=false in
        // the preset.
        build = new ExampleBuild().configure("userActions { enabled false }\nwebRequests { enabled false }").run(0, ":app:assembleDebug");
        lacks(build.code("MainActivity", "onItemClick"), API);
        lacks(build.code("NetworkRequests", "run"), API);
        contains(build.code("SampleApplication", "onCreate"), " webRequestTiming=false ");
    }

    @Test
    public void appWithoutOkHttpBuilds() throws Exception {
        // Removes the OkHttp dependency and rewrites NetworkRequests to use only java.net.URL; the
        // build still succeeds and openConnection is instrumented.
        ExampleBuild build = new ExampleBuild().edit("app/build.gradle", "implementation 'com.squareup.okhttp3:okhttp:3.14.9'", "");
        Files.writeString(build.dir.resolve(SOURCES + "NetworkRequests.java"), "package com.example.sample; public class NetworkRequests"
                + " implements Runnable { public void run() { try { new java.net.URL(\"x\").openConnection(); } catch (Exception e) { } } }");
        contains(build.run(0, ":app:assembleDebug").code("NetworkRequests", "run"), API + "openConnection");
    }

    @Test
    public void autoStartSettingsReachTheAgent() throws Exception {
        // Replaces the application id and beacon URL lines with enabled false, which yields
        // autoStart=false and no startup call.
        String code = new ExampleBuild().edit("build.gradle", "applicationId 'a1b2c3d4-sample-app'\n                beaconUrl "
                + "'https://bf00000.example.com/mbeacon'", "enabled false").run(0, ":app:assembleDebug").code("SampleApplication", "onCreate");
        contains(code, " autoStart=false ");
        lacks(code, API + "startup");

        // Renaming beaconUrl to agentPath flips the boolean after the URL to false, with startup
        // still called.
        code = new ExampleBuild().edit("build.gradle", "beaconUrl", "agentPath").run(0, ":app:assembleDebug").code("SampleApplication", "onCreate");
        contains(code, " https://bf00000.example.com/mbeacon false " + API + "startup ");
    }

    @Test
    public void instrumentationFlavorComesFromProperty() throws Exception {
        // The mixed-case property value Flutter yields FLUTTER in the preset; an unknown value
        // fails the build with a parse message.
        ExampleBuild build = new ExampleBuild().run(0, "-Pdynatrace.instrumentationFlavor=Flutter", ":app:assembleDebug");
        contains(build.code("SampleApplication", "onCreate"), " instrumentationFlavor=FLUTTER ");
        contains(build.run(1, "-Pdynatrace.instrumentationFlavor=swift").output, "Can't parse value from property 'dynatrace.instrumentationFlavor'");
    }

    @Test
    public void sessionReplayOffAddsNoReplaySensorOrAgent() throws Exception {
        // Turns session replay off by flipping the last nested enabled flag in the root script,
        // and runs :app:printClasspath so the log can be checked for the replay agent.
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "enabled true\n            }\n        }", "enabled false\n            }\n        }")
                .edit("app/build.gradle", "}\n", PluginConfigurationTest.PRINT_CLASSPATH).run(0, ":app:assembleDebug", ":app:printClasspath");
        lacks(build.output, "android-replay-agent");
        lacks(build.code("SampleApplication", "onCreate"), "startReplayProcess");
        lacks(build.code("MainActivity", "onCreate"), API + "setWebViewClient");
    }
}
