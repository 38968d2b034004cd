package com.dynatrace.tools.android;

import static org.junit.Assert.assertEquals;

import com.dynatrace.tools.android.host.GradleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * A copy of the example project, run as the README's run command runs it.
 */
final class ExampleBuild {

    final Path dir;
    String output;

    ExampleBuild() throws IOException {
        Path example = Paths.get("example");
        dir = Files.createTempDirectory("example");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : files.filter(f -> !f.toString().contains("build/")).collect(Collectors.toList())) {
                Path target = dir.resolve(example.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    ExampleBuild edit(String file, String from, String to) throws IOException {
        Path path = dir.resolve(file);
        String text = Files.readString(path);
        assertEquals(from, true, text.contains(from));
        Files.writeString(path, text.replace(from, to));
        return this;
    }

    /** Adds to the example's configuration. */
    ExampleBuild configure(String settings) throws IOException {
        return edit("build.gradle", "userOptIn true", "userOptIn true\n" + settings);
    }

    /** Runs the build in this JVM and checks its exit code. */
    ExampleBuild run(int exitCode, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        int result;
        try {
            result = GradleHost.run(Stream.concat(Stream.of(dir.toString()), Arrays.stream(args)).toArray(String[]::new));
        } finally {
            System.setOut(out);
        }
        output = buffer.toString();
        assertEquals(output, exitCode, result);
        return this;
    }

    /** Runs the build through run.sh with the given AGP version; {@code --legacy} first for the legacy path. */
    ExampleBuild runScript(int exitCode, String agpVersion, boolean legacy, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("./run.sh"));
        if (legacy) {
            command.add("--legacy");
        }
        command.addAll(List.of("-Dandroid.gradle.plugin.version=" + agpVersion, dir.toString()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, exitCode, process.waitFor());
        return this;
    }

    Path classes(String variant) {
        return dir.resolve("app/build/intermediates/transforms/dynatraceTransformer/" + variant + "/classes/com/example/sample");
    }

    /** @return the calls ({@code Owner.method}), string and boolean constants of a method of an instrumented debug class */
    List<String> code(String className, String method) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(Files.readAllBytes(classes("debug").resolve(className + ".class"))).accept(node, 0);
        List<String> code = new ArrayList<>();
        node.methods.stream().filter(m -> m.name.equals(method)).forEach(m -> {
            for (AbstractInsnNode instruction : m.instructions) {
                if (instruction instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) instruction;
                    code.add(call.owner.substring(call.owner.lastIndexOf('/') + 1) + "." + call.name);
                } else if (instruction instanceof LdcInsnNode) {
                    code.add(String.valueOf(((LdcInsnNode) instruction).cst));
                } else if (instruction.getOpcode() == Opcodes.ICONST_0 || instruction.getOpcode() == Opcodes.ICONST_1) {
                    code.add(String.valueOf(instruction.getOpcode() == Opcodes.ICONST_1));
                }
            }
        });
        return code;
    }
}
