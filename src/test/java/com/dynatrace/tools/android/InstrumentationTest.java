package com.dynatrace.tools.android;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Assembling a variant instruments the app's classes: the pipeline and every sensor.
 */
public class InstrumentationTest {

    private static ExampleBuild example;

    @BeforeClass
    public static void assembleExample() throws Exception {
        example = new ExampleBuild().run(0, ":app:assembleDebug");
    }

    @Test
    public void instrumentsApplicationAndCompoundButtons() throws Exception {
        assertEquals("InstrumentorAPI.startReplayProcess", example.code("SampleApplication", "onCreate").get(0));
        assertThat(example.code("MainActivity", "onCreate"), hasItems("InstrumentorAPI.setOnCheckedChangedListener"));
        assertThat(example.code("MainActivity", "onCreate"), not(hasItem("RadioGroup.setOnCheckedChangeListener")));
    }

    @Test
    public void everySensorCallsTheAgentAtItsTarget() throws Exception {
        assertThat(example.code("MainActivity", "onCreate"), hasItems("InstrumentorAPI.loadUrl", "InstrumentorAPI.setAcceptCookie"));
        for (String listener : List.of("onClick", "onItemClick", "onItemSelected", "onMenuItemClick", "onOptionsItemSelected",
                "onLocationChanged", "onPageSelected", "onRefresh")) {
            assertEquals("InstrumentorAPI." + listener, example.code("MainActivity", listener).get(0));
        }
        assertThat(example.code("NetworkRequests", "run"), hasItems("InstrumentorAPI.openConnection", "InstrumentorAPI.connect",
                "InstrumentorAPI.getResponseCode", "OkHttpInstrumentorAPI.build", "OkHttpInstrumentorAPI.execute",
                "OkHttpInstrumentorAPI.enqueue", "InstrumentorAPI.execute"));
        assertThat(example.code("SampleApplication", "onCreate"), hasItem("InstrumentorAPI.onApplicationCreate"));
    }

    @Test
    public void everySessionReplaySensorCallsTheAgent() throws Exception {
        assertThat(example.code("MainActivity", "onCreate"), hasItems("InstrumentorAPI.setWebViewClient",
                "InstrumentorAPI.setOnScrollListener", "InstrumentorAPI.addOnScrollListener", "InstrumentorAPI.setOnScrollChangeListener",
                "InstrumentorAPI.notifyDataSetChanged", "InstrumentorAPI.notifyRecyclerViewDataSetChanged"));
        assertEquals(List.of("InstrumentorAPI.onFragmentResumed", "Fragment.onResume"), example.code("SampleFragment", "onResume"));
    }

    @Test
    public void writesPresetAndStartupIntoApplication() throws Exception {
        List<String> code = example.code("SampleApplication", "onCreate");
        assertThat(code, hasItems("userOptIn=true", "graceTime=500", "crashReporting=true", "monitoredDomains=.example.com",
                "hybridApp=true", "instrumentationFlavor=DEFAULT", "InstrumentorAPI.applyPresetConfiguration",
                "a1b2c3d4-sample-app", "https://bf00000.example.com/mbeacon", "InstrumentorAPI.startup"));
        assertTrue(code.indexOf("InstrumentorAPI.applyPresetConfiguration") < code.indexOf("InstrumentorAPI.startup"));
    }

    @Test
    public void disabledConfigurationCopiesClassesUnchanged() throws Exception {
        ExampleBuild build = new ExampleBuild().configure("enabled false").run(0, ":app:assembleDebug");
        byte[] compiled = Files.readAllBytes(build.dir.resolve("app/build/intermediates/javac/debug/classes/com/example/sample/MainActivity.class"));
        assertArrayEquals(compiled, Files.readAllBytes(build.classes("debug").resolve("MainActivity.class")));

        Files.createDirectories(build.dir.resolve("app/src/androidTest/java/com/example/sample"));
        Files.writeString(build.dir.resolve("app/src/androidTest/java/com/example/sample/TestApplication.java"),
                "package com.example.sample; class TestApplication extends android.app.Application {}");
        build.configure("").edit("build.gradle", "enabled false", "").run(0, ":app:assembleDebugAndroidTest");
        assertFalse(new String(Files.readAllBytes(build.classes("debugAndroidTest").resolve("TestApplication.class"))).contains("InstrumentorAPI"));
    }

    @Test
    public void incrementalRunReinstrumentsOnlyChangedClasses() throws Exception {
        ExampleBuild build = new ExampleBuild().run(0, ":app:assembleDebug");
        build.edit("app/src/main/java/com/example/sample/NetworkRequests.java", "www.", "www2.").run(0, "--debug", ":app:assembleDebug");
        assertThat(build.output, containsString("Start incremental transformation"));
        assertEquals(List.of("Instrumented com/example/sample/NetworkRequests"),
                build.output.lines().filter(line -> line.startsWith("Instrumented")).collect(java.util.stream.Collectors.toList()));
        assertThat(build.code("NetworkRequests", "run"), hasItem("https://www2.example.com/"));

        Files.delete(build.dir.resolve("app/src/main/java/com/example/sample/SampleFragment.java"));
        build.run(0, "--debug", ":app:assembleDebug");
        assertThat(build.output, not(containsString("Switch from incremental")));
        assertFalse(Files.exists(build.classes("debug").resolve("SampleFragment.class")));

        build.edit("app/src/main/java/com/example/sample/SampleApplication.java", "Application {", "Application implements Runnable {\npublic void run() {}")
                .run(0, "--debug", ":app:assembleDebug");
        assertThat(build.output, containsString("Switch from incremental to non-incremental transformation"));

        Files.delete(build.dir.resolve("app/build/tmp/transformClassesWithDynatraceTransformerForDebug/transform.ser"));
        assertThat(build.run(0, "--debug", ":app:assembleDebug").output, containsString("Switch from incremental"));
    }

    @Test
    public void excludedClassesAndMethodsStayUntouched() throws Exception {
        ExampleBuild build = new ExampleBuild().configure("exclude { classes 'com.example.sample.NetworkRequests'\n"
                + "methods 'com.example.sample.MainActivity.onClick'\nfilter { className '.*Fragment' } }")
                .run(0, "--debug", ":app:assembleDebug");
        assertThat(build.code("NetworkRequests", "run"), not(hasItem("InstrumentorAPI.connect")));
        assertThat(build.code("MainActivity", "onClick"), not(hasItem("InstrumentorAPI.onClick")));
        assertThat(build.code("MainActivity", "onItemClick"), hasItem("InstrumentorAPI.onItemClick"));
        assertEquals(List.of(), build.code("SampleFragment", "onResume"));
        assertThat(build.output, containsString("The following classes/methods have been excluded from instrumentation:\n"));
        assertThat(build.output, containsString("\n  com.example.sample.MainActivity.onClick(Landroid/view/View;)V\n"));
        assertThat(build.output, containsString("\n  com.example.sample.SampleFragment\n"));
    }

    @Test
    public void failsOnRejectedBytecodeAndOnWarnings() throws Exception {
        // a click listener whose onClick returns a value from a void method
        ClassWriter listener = new ClassWriter(0);
        listener.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "broken/Listener", null, "java/lang/Object", new String[]{"android/view/View$OnClickListener"});
        MethodVisitor onClick = listener.visitMethod(Opcodes.ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null);
        onClick.visitVarInsn(Opcodes.ALOAD, 1);
        onClick.visitInsn(Opcodes.ARETURN);
        onClick.visitMaxs(1, 2);
        ExampleBuild build = new ExampleBuild().configure("debug { byteCodeVerification true }")
                .edit("app/build.gradle", "dependencies {", "dependencies {\nimplementation files('broken.jar')");
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(build.dir.resolve("app/broken.jar")))) {
            jar.putNextEntry(new ZipEntry("broken/Listener.class"));
            jar.write(listener.toByteArray());
        }
        assertThat(build.run(1, ":app:assembleDebug").output, containsString("Bytecode verification failed for broken/Listener"));
        assertTrue(Files.exists(build.dir.resolve("app/build/tmp/transformClassesWithDynatraceTransformerForDebug/error.class.dump")));

        build = new ExampleBuild().configure("debug { failOnWarnings true }");
        Files.writeString(build.dir.resolve("app/src/main/java/com/example/sample/FinalApplication.java"),
                "package com.example.sample; public class FinalApplication extends android.app.Application {\n"
                        + "public final void onCreate() {}\n public static class Late extends FinalApplication {} }");
        assertThat(build.run(1, ":app:assembleDebug").output, containsString("method onCreate of com.example.sample.FinalApplication is final"));
    }

    @Test
    public void failsWithoutAgentsOnTheClassPath() throws Exception {
        for (String agent : List.of("agent-android", "android-replay-agent")) {
            ExampleBuild build = new ExampleBuild()
                    .edit("app/build.gradle", "dependencies {", "configurations.all { exclude module: '" + agent + "' }\ndependencies {");
            assertThat(build.run(1, ":app:assembleDebug").output, containsString(agent.equals("agent-android")
                    ? "lacks the Dynatrace agent (" : "lacks the Dynatrace session replay agent"));
            assertFalse(Files.exists(build.classes("debug")));
        }
    }

    @Test
    public void sensorSwitchesRemoveOnlyWhatTheyName() throws Exception {
        ExampleBuild build = new ExampleBuild().configure("userActions { sensors { click false } }\nwebRequests { sensors { okHttp false } }")
                .edit("build.gradle", "locationMonitoring true", "").edit("build.gradle", "enabled true\n                domains", "domains")
                .run(0, ":app:assembleDebug");
        assertThat(build.code("MainActivity", "onClick"), not(hasItem("InstrumentorAPI.onClick")));
        assertThat(build.code("MainActivity", "onItemClick"), hasItem("InstrumentorAPI.onItemClick"));
        assertThat(build.code("MainActivity", "onLocationChanged"), not(hasItem("InstrumentorAPI.onLocationChanged")));
        assertThat(build.code("MainActivity", "onCreate"), not(hasItem("InstrumentorAPI.loadUrl")));
        assertThat(build.code("MainActivity", "onCreate"), hasItem("InstrumentorAPI.setWebViewClient"));
        assertThat(build.code("NetworkRequests", "run"), hasItems("InstrumentorAPI.connect", "OkHttpClient$Builder.build"));

        build = new ExampleBuild().configure("userActions { enabled false }\nwebRequests { enabled false }").run(0, ":app:assembleDebug");
        assertThat(build.code("MainActivity", "onItemClick"), not(hasItem("InstrumentorAPI.onItemClick")));
        assertThat(build.code("NetworkRequests", "run"), not(hasItem("InstrumentorAPI.connect")));
        assertThat(build.code("SampleApplication", "onCreate"), hasItem("webRequestTiming=false"));
    }

    @Test
    public void appWithoutOkHttpBuilds() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("app/build.gradle", "implementation 'com.squareup.okhttp3:okhttp:3.14.9'", "");
        Files.writeString(build.dir.resolve("app/src/main/java/com/example/sample/NetworkRequests.java"), "package com.example.sample;\n"
                + "public class NetworkRequests implements Runnable { public void run() { new java.net.URL(\"x\").openConnection(); } }"
                .replace("run() {", "run() { try {").replace("; }", "; } catch (java.io.IOException e) { } }"));
        assertThat(build.run(0, ":app:assembleDebug").code("NetworkRequests", "run"), hasItem("InstrumentorAPI.openConnection"));
    }

    @Test
    public void autoStartSettingsReachTheAgent() throws Exception {
        String startup = "applicationId 'a1b2c3d4-sample-app'\n                beaconUrl 'https://bf00000.example.com/mbeacon'";
        List<String> code = new ExampleBuild().edit("build.gradle", startup, "enabled false")
                .run(0, ":app:assembleDebug").code("SampleApplication", "onCreate");
        assertThat(code, hasItem("autoStart=false"));
        assertThat(code, not(hasItem("InstrumentorAPI.startup")));

        code = new ExampleBuild().edit("build.gradle", "beaconUrl", "agentPath")
                .run(0, ":app:assembleDebug").code("SampleApplication", "onCreate");
        assertEquals(List.of("https://bf00000.example.com/mbeacon", "false", "InstrumentorAPI.startup"),
                code.subList(code.indexOf("InstrumentorAPI.startup") - 2, code.indexOf("InstrumentorAPI.startup") + 1));
    }

    @Test
    public void instrumentationFlavorComesFromProperty() throws Exception {
        ExampleBuild build = new ExampleBuild().run(0, "-Pdynatrace.instrumentationFlavor=Flutter", ":app:assembleDebug");
        assertThat(build.code("SampleApplication", "onCreate"), hasItem("instrumentationFlavor=FLUTTER"));
        assertThat(build.run(1, "-Pdynatrace.instrumentationFlavor=swift").output,
                containsString("Can't parse value from property 'dynatrace.instrumentationFlavor'"));
    }

    @Test
    public void sessionReplayOffAddsNoReplaySensorOrAgent() throws Exception {
        ExampleBuild build = new ExampleBuild().edit("build.gradle", "enabled true\n            }\n        }", "enabled false\n            }\n        }")
                .edit("app/build.gradle", "}\n", "}\n" + PluginConfigurationTest.PRINT_CLASSPATH).run(0, ":app:assembleDebug", ":app:printClasspath");
        assertThat(build.output, not(containsString("android-replay-agent")));
        assertThat(build.code("SampleApplication", "onCreate"), not(hasItem("InstrumentorAPI.startReplayProcess")));
        assertThat(build.code("MainActivity", "onCreate"), not(hasItem("InstrumentorAPI.setWebViewClient")));
    }
}
