/*
 * Test fixture around a temporary copy of the example project: edits rewrite its files by plain
 * text replacement, run drives Gradle in this JVM through GradleHost, script starts run.sh as a
 * process, and both keep the console text in output for assertions. The inspection helpers then
 * read the build folder: manifests by counting permission names, instrumented classes by rendering
 * a method's calls and constants with ASM.
 */
package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dynatrace.tools.android.host.GradleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/** A copy of the example project, run as the README's run command runs it. */
final class ExampleBuild {

    /**
     * Created per instance, so each test build is independent of the others.
     */
    final Path dir = Files.createTempDirectory("example");
    /**
     * Text of the latest run or script call; each call replaces it.
     */
    String output;

    ExampleBuild() throws IOException {
        Path example = Paths.get("example");
        // Files.walk lists a folder before its contents and copying a folder creates it empty, so
        // parents exist before their files; the project root maps to dir itself and is skipped by
        // the directory check. Paths holding build/ are left out.
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : files.filter(f -> !f.toString().contains("build/")).collect(Collectors.toList())) {
                Path target = dir.resolve(example.relativize(file).toString());
                if (!Files.isDirectory(target)) {
                    Files.copy(file, target);
                }
            }
        }
    }

    static void contains(String text, String part) {
        assertTrue("no " + part + " in:\n" + text, text.contains(part));
    }

    static void lacks(String text, String part) {
        assertFalse(part + " in:\n" + text, text.contains(part));
    }

    ExampleBuild edit(String file, String from, String to) throws IOException {
        String text = Files.readString(dir.resolve(file));
        // A missing from text fails the test at once instead of leaving the file unchanged;
        // replace changes every occurrence.
        assertTrue(from, text.contains(from));
        Files.writeString(dir.resolve(file), text.replace(from, to));
        return this;
    }

    /** Adds settings to the example's configuration. */
    ExampleBuild configure(String settings) throws IOException {
        return edit("build.gradle", "userOptIn true", "userOptIn true\n" + settings);
    }

    /** Enables session replay in the app's build script instead of the root's. */
    ExampleBuild replayFromApp() throws IOException {
        // Turns the root's sessionReplay block into a dead if (false) block and sets the flag from
        // the app script instead.
        return edit("build.gradle", "sessionReplay {", "if (false) {").edit("app/build.gradle", "dependencies",
                "rootProject.dynatrace.configurations.sampleConfig.sessionReplay.enabled true\ndependencies");
    }

    /** Runs the build in this JVM, expecting that exit code. */
    ExampleBuild run(int exitCode, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Console output is captured for the assertions; the finally block restores System.out
        // even when the exit code assertion fails.
        System.setOut(new PrintStream(buffer, true));
        List<String> arguments = new ArrayList<>(List.of(dir.toString()));
        arguments.addAll(List.of(args));
        try {
            int result = GradleHost.run(arguments.toArray(new String[0]));
            output = buffer.toString();
            assertEquals(output, exitCode, result);
        } finally {
            System.setOut(out);
        }
        return this;
    }

    /** Runs the build through run.sh with that AGP version, on the legacy path or not. */
    ExampleBuild script(int exitCode, String agpVersion, boolean legacy, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("./run.sh"));
        if (legacy) {
            command.add("--legacy");
        }
        command.addAll(List.of("-Dandroid.gradle.plugin.version=" + agpVersion, dir.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stderr is merged into stdout and read to the end before waitFor, so the process cannot
        // stall on a full pipe.
        output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, exitCode, process.waitFor());
        return this;
    }

    /** Checks that the manifest in that build folder asks for each permission the agent needs once. */
    void assertPermissionsOnce(String path) throws IOException {
        String manifest = Files.readString(dir.resolve("app/build/" + path + "/AndroidManifest.xml"));
        // split yields one more part than there are matches: a manifest naming each permission
        // once gives three parts, so 2.
        assertEquals(manifest, 2, manifest.split("android.permission.(INTERNET|ACCESS_NETWORK_STATE)").length - 1);
        contains(manifest, "<activity android:name=\".MainActivity\"/>");
    }

    Path classes(String variant) {
        return dir.resolve("app/build/intermediates/transforms/dynatraceTransformer/" + variant + "/classes/com/example/sample");
    }

    /** @return the calls ({@code Owner.method}), string and boolean constants of a method of an instrumented debug class */
    String code(String className, String method) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(classes("debug").resolve(className + ".class"))).accept(node, 0);
        StringBuilder code = new StringBuilder();
        // Overloads with the same name are rendered one after another; a missing method gives an
        // empty string.
        node.methods.stream().filter(m -> m.name.equals(method)).forEach(m -> m.instructions.forEach(instruction -> {
            if (instruction instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) instruction;
                // Owner internal names are cut after the last slash, so a call to
                // com/x/InstrumentorAPI.onClick renders as InstrumentorAPI.onClick.
                code.append(call.owner.substring(call.owner.lastIndexOf('/') + 1)).append('.').append(call.name).append(' ');
            } else if (instruction instanceof LdcInsnNode) {
                code.append(((LdcInsnNode) instruction).cst).append(' ');
            } else if (instruction.getOpcode() == Opcodes.ICONST_0 || instruction.getOpcode() == Opcodes.ICONST_1) {
                // ICONST_0 and ICONST_1 render as false and true; each piece ends with a space,
                // which the tests rely on to match whole tokens.
                code.append(instruction.getOpcode() == Opcodes.ICONST_1).append(' ');
            }
        }));
        return code.toString();
    }
}
