package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.BaseTransformer;
import com.dynatrace.tools.android.BuildArtifactTransformer;
import com.dynatrace.tools.android.api.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the transformation over the inputs of the Android Gradle plugin's Transform API.
 */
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
        transformData.getOutputProvider().deleteAll();
    }

    @Override
    protected Supplier<URL[]> getClassPathGenerator(TransformInvocation transformData) {
        return () -> {
            List<File> files = new ArrayList<>();
            Stream.concat(transformData.getInputs().stream(), transformData.getReferencedInputs().stream()).forEach(input -> {
                input.getDirectoryInputs().forEach(directory -> files.add(directory.getFile()));
                input.getJarInputs().forEach(jar -> files.add(jar.getFile()));
            });
            files.addAll(bootClasspath);
            List<URL> urls = new ArrayList<>();
            for (File file : files) {
                try {
                    urls.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return urls.toArray(new URL[0]);
        };
    }

    @Override
    protected InstrumentationFlavor getInstrumentationFlavor(TransformInvocation transformData) {
        return instrumentationFlavor;
    }

    @Override
    protected BuildArtifactTransformer<TransformInvocation> generateBuildArtifactTransformer(BuildHandler buildHandler, boolean isIncremental) {
        return invocation -> {
            TransformOutputProvider outputProvider = invocation.getOutputProvider();
            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput directory : input.getDirectoryInputs()) {
                    Path root = directory.getFile().toPath();
                    Path target = outputProvider.getContentLocation(directory.getName(), directory.getContentTypes(),
                            directory.getScopes(), Format.DIRECTORY).toPath();
                    if (isIncremental) {
                        for (Map.Entry<File, Status> change : directory.getChangedFiles().entrySet()) {
                            Path relative = root.relativize(change.getKey().toPath());
                            if (change.getValue() == Status.REMOVED) {
                                String className = relative.toString().replace(File.separatorChar, '/').replaceAll("\\.class$", "");
                                buildHandler.removeClass(directory.getName(), className, target.resolve(relative));
                            } else if (change.getValue() != Status.NOTCHANGED) {
                                buildHandler.handleClassFile(directory.getName(), change.getKey().toPath(), target.resolve(relative), true);
                            }
                        }
                    } else if (Files.isDirectory(root)) {
                        List<Path> files;
                        try (Stream<Path> walk = Files.walk(root)) {
                            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                        }
                        for (Path file : files) {
                            buildHandler.handleClassFile(directory.getName(), file, target.resolve(root.relativize(file)), false);
                        }
                    }
                }
                for (JarInput jar : input.getJarInputs()) {
                    Path target = outputProvider.getContentLocation(jar.getName(), jar.getContentTypes(), jar.getScopes(), Format.JAR).toPath();
                    Status status = isIncremental ? jar.getStatus() : Status.ADDED;
                    if (status == Status.REMOVED) {
                        buildHandler.removeJar(jar.getName(), target);
                    } else if (status != Status.NOTCHANGED) {
                        buildHandler.handleJar(jar.getName(), jar.getFile().toPath(), target, isIncremental);
                    }
                }
            }
        };
    }
}
