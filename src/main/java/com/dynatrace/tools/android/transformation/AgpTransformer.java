/*
 * Adapts the Transform API to BaseTransformer: the configuration, boot class path and
 * instrumentation flavor are fixed at construction and returned for every invocation, while the
 * invocation supplies inputs and output locations. The class path supplier reads primary and
 * referenced inputs, but the artifact transformer writes output only for the primary inputs. Each
 * class folder entry and each jar is handed to a BuildHandler together with its target location
 * from the output provider.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.BaseTransformer;
import com.dynatrace.tools.android.BuildArtifactTransformer;
import com.dynatrace.tools.android.api.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Runs the transformation over the inputs of the Android Gradle plugin's Transform API. */
public class AgpTransformer extends BaseTransformer<TransformInvocation> {

    private final Configuration configuration;
    private final List<File> bootClasspath;
    private final InstrumentationFlavor instrumentationFlavor;

    public AgpTransformer(Configuration configuration, List<File> bootClasspath, InstrumentationFlavor instrumentationFlavor) {
        this.configuration = configuration;
        this.bootClasspath = bootClasspath;
        this.instrumentationFlavor = instrumentationFlavor;
    }

    @Override
    protected Configuration determineConfiguration(TransformInvocation transformData) {
        return configuration;
    }

    @Override
    protected void deleteOutputFiles(TransformInvocation transformData) throws IOException {
        // Clears everything the output provider holds.
        transformData.getOutputProvider().deleteAll();
    }

    @Override
    protected Supplier<URL[]> getClassPathGenerator(TransformInvocation transformData) {
        // Built lazily: the URLs are collected only when the supplier is called, in the order
        // primary inputs, referenced inputs, then the boot class path.
        return () -> {
            List<File> files = new ArrayList<>();
            Stream.concat(transformData.getInputs().stream(), transformData.getReferencedInputs().stream()).forEach(input -> {
                input.getDirectoryInputs().forEach(directory -> files.add(directory.getFile()));
                input.getJarInputs().forEach(jar -> files.add(jar.getFile()));
            });
            files.addAll(bootClasspath);
            return files.stream().map(file -> {
                try {
                    return file.toURI().toURL();
                } catch (IOException e) {
                    // MalformedURLException is an IOException; it is rethrown unchecked because
                    // the lambda cannot throw checked exceptions.
                    throw new IllegalArgumentException(e);
                }
            }).toArray(URL[]::new);
        };
    }

    @Override
    protected InstrumentationFlavor getInstrumentationFlavor(TransformInvocation transformData) {
        return instrumentationFlavor;
    }

    @Override
    protected BuildArtifactTransformer<TransformInvocation> generateBuildArtifactTransformer(BuildHandler buildHandler, boolean isIncremental) {
        return invocation -> {
            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput directory : input.getDirectoryInputs()) {
                    Path root = directory.getFile().toPath();
                    Path target = invocation.getOutputProvider().getContentLocation(directory.getName(),
                            directory.getContentTypes(), directory.getScopes(), Format.DIRECTORY).toPath();
                    List<Path> files = new ArrayList<>();
                    // A full run walks the whole folder for regular files; an incremental run
                    // starts empty and takes only the changed files below. The directory check
                    // avoids walking a missing input.
                    if (!isIncremental && Files.isDirectory(root)) {
                        try (Stream<Path> walk = Files.walk(root)) {
                            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                        }
                    }
                    // In a full run neither branch applies, so the changed-file map adds nothing.
                    // Incremental example: REMOVED com/example/A.class becomes class name
                    // com/example/A and its file under target is deleted; ADDED or CHANGED files
                    // are queued.
                    for (Map.Entry<File, Status> change : directory.getChangedFiles().entrySet()) {
                        Path relative = root.relativize(change.getKey().toPath());
                        if (isIncremental && change.getValue() == Status.REMOVED) {
                            buildHandler.removeClass(directory.getName(), relative.toString().replaceAll("\\.class$", ""), target.resolve(relative));
                        } else if (isIncremental && change.getValue() != Status.NOTCHANGED) {
                            files.add(change.getKey().toPath());
                        }
                    }
                    for (Path file : files) {
                        buildHandler.handleClassFile(directory.getName(), file, target.resolve(root.relativize(file)), isIncremental);
                    }
                }
                for (JarInput jar : input.getJarInputs()) {
                    Path target = invocation.getOutputProvider().getContentLocation(jar.getName(), jar.getContentTypes(),
                            jar.getScopes(), Format.JAR).toPath();
                    // A jar is rewritten whole: in a full run always, in an incremental run only
                    // when it is added or changed; a NOTCHANGED jar is left untouched.
                    if (isIncremental && jar.getStatus() == Status.REMOVED) {
                        buildHandler.removeJar(jar.getName(), target);
                    } else if (!isIncremental || jar.getStatus() != Status.NOTCHANGED) {
                        buildHandler.handleJar(jar.getName(), jar.getFile().toPath(), target, isIncremental);
                    }
                }
            }
        };
    }
}
