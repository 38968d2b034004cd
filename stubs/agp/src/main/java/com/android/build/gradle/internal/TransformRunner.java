package com.android.build.gradle.internal;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Stand-in for AGP's transform task action. It hands the transform the compiled classes (scope
 * PROJECT) and the dependency jars (scope EXTERNAL_LIBRARIES). A snapshot of the inputs, kept in
 * the task's temporary folder, makes the next run incremental, with each changed file's status.
 */
public final class TransformRunner {

    private TransformRunner() {
    }

    public static void run(Task task, Transform transform, String variant, File classes, Set<File> jars, File output) {
        File snapshotFile = new File(task.getTemporaryDir(), "inputs.snapshot");
        try {
            Properties previous = new Properties();
            boolean incremental = transform.isIncremental() && snapshotFile.isFile() && output.isDirectory();
            if (incremental) {
                try (InputStream in = Files.newInputStream(snapshotFile.toPath())) {
                    previous.load(in);
                }
            }
            Properties current = new Properties();
            Map<File, Status> changedFiles = new HashMap<>();
            if (classes.isDirectory()) {
                try (Stream<Path> walk = Files.walk(classes.toPath())) {
                    for (File file : walk.map(Path::toFile).filter(File::isFile).collect(Collectors.toList())) {
                        current.setProperty("dir:" + file, hash(file));
                    }
                }
            }
            jars.stream().filter(File::isFile).forEach(jar -> current.setProperty("jar:" + jar, hash(jar)));

            List<JarInput> jarInputs = new ArrayList<>();
            Set<String> keys = new java.util.TreeSet<>(current.stringPropertyNames());
            keys.addAll(previous.stringPropertyNames());
            for (String key : keys) {
                File file = new File(key.substring(4));
                Status status = status(previous.getProperty(key), current.getProperty(key), incremental);
                if (key.startsWith("jar:")) {
                    jarInputs.add(new JarInput(file.getName().replaceAll("\\.jar$", ""), file, Scope.EXTERNAL_LIBRARIES, status));
                } else if (status != Status.NOTCHANGED) {
                    changedFiles.put(file, status);
                }
            }
            DirectoryInput directoryInput = new DirectoryInput("classes", classes, Scope.PROJECT,
                    incremental ? changedFiles : Collections.emptyMap());
            transform.transform(new TransformInvocation(new Context(variant, task.getTemporaryDir()),
                    Collections.singletonList(new TransformInput(Collections.singletonList(directoryInput), jarInputs)),
                    new TransformOutputProvider(output), incremental));
            try (OutputStream out = Files.newOutputStream(snapshotFile.toPath())) {
                current.store(out, null);
            }
        } catch (IOException e) {
            throw new GradleException("Transform " + transform.getName() + " failed", e);
        }
    }

    private static Status status(String before, String now, boolean incremental) {
        if (!incremental) {
            return Status.ADDED;
        }
        if (now == null) {
            return Status.REMOVED;
        }
        return before == null ? Status.ADDED : before.equals(now) ? Status.NOTCHANGED : Status.CHANGED;
    }

    private static String hash(File file) {
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(file.toPath()));
            return Long.toHexString(crc.getValue()) + ":" + file.length();
        } catch (IOException e) {
            throw new GradleException("Unable to read " + file, e);
        }
    }
}
