package com.android.build.gradle;

import com.android.Version;
import com.android.build.api.transform.Transform;
import com.android.build.api.variant.impl.VariantApi;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.TransformRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.TaskProvider;

/**
 * Stand-in for AGP's {@code com.android.application} plugin. It adds the {@code api} and
 * {@code implementation} configurations and the {@code android} (and, where the variant API is
 * present, {@code androidComponents}) extension; after evaluation it creates the variants
 * {@code debug} and {@code release}, each with the tasks {@code compile<V>JavaWithJavac},
 * {@code process<V>Manifest}, one transform task per registered transform and {@code assemble<V>},
 * and the test variant {@code debugAndroidTest} of {@code src/androidTest/java}, without a manifest.
 */
public class AppPlugin implements Plugin<Project> {

    private static final List<String> VARIANTS = Arrays.asList("debug", "release", "debugAndroidTest");

    protected boolean isApplication() {
        return true;
    }

    @Override
    public void apply(Project project) {
        Configuration api = project.getConfigurations().create("api");
        Configuration implementation = project.getConfigurations().create("implementation");
        project.getConfigurations().create("compileClasspath").extendsFrom(api, implementation);
        // what a dynamic-feature module that depends on this project sees
        project.getConfigurations().create("default").extendsFrom(api);
        AppExtension android = project.getExtensions().create("android", AppExtension.class, project);
        boolean variantApi = isVariantApiAvailable();
        if (variantApi) {
            VariantApi.register(project);
        }
        project.afterEvaluate(p -> VARIANTS.forEach(variant -> createVariant(project, android, variant, variantApi)));
    }

    private void createVariant(Project project, AppExtension android, String variant, boolean variantApi) {
        String name = capitalize(variant);
        File intermediates = new File(project.getBuildDir(), "intermediates");
        File classes = new File(intermediates, "javac/" + variant + "/classes");
        boolean test = variant.endsWith("AndroidTest");
        File sources = project.file(test ? "src/androidTest/java" : "src/main/java");
        TaskProvider<Task> compile = project.getTasks().register("compile" + name + "JavaWithJavac",
                task -> task.doLast(t -> compile(project, android, sources, classes)));

        List<File> manifests = manifestLocations(intermediates, variant, variantApi);
        TaskProvider<Task> process = project.getTasks().register("process" + name + "Manifest",
                task -> task.doLast(t -> manifests.forEach(target -> copy(project.file("src/main/AndroidManifest.xml"), target))));
        Map.Entry<File, TaskProvider<? extends Task>> manifest = new AbstractMap.SimpleEntry<>(manifests.get(0), process);
        if (variantApi && !test) {
            manifest = VariantApi.onVariant(project, variant, isApplication(), manifests.get(0), process);
        }
        if (!test) {
            android.getApplicationVariants().add(new ApplicationVariant(project, variant));
        }

        List<TaskProvider<Task>> transforms = new ArrayList<>();
        for (Transform transform : android.getTransforms()) {
            String taskName = "transform" + transform.getInputTypes().stream()
                    .map(type -> capitalize(type.name().toLowerCase())).sorted().collect(Collectors.joining("And"))
                    + "With" + capitalize(transform.getName()) + "For" + name;
            File output = new File(intermediates, "transforms/" + transform.getName() + "/" + variant);
            transforms.add(project.getTasks().register(taskName, task -> {
                task.dependsOn(compile);
                task.doLast(t -> TransformRunner.run(t, transform, variant, classes,
                        project.getConfigurations().getByName("compileClasspath").getFiles(), output));
            }));
        }
        Map.Entry<File, TaskProvider<? extends Task>> finalManifest = manifest;
        project.getTasks().register("assemble" + name, task -> {
            task.dependsOn(compile, transforms);
            if (!test) {
                task.dependsOn(finalManifest.getValue());
                task.doLast(t -> copy(finalManifest.getKey(), new File(project.getBuildDir(), "outputs/manifest/" + variant + "/AndroidManifest.xml")));
            }
        });
    }

    /**
     * Where {@code process<V>Manifest} writes the merged manifest for the AGP version in use; the
     * first location is the one handed on.
     */
    private static List<File> manifestLocations(File intermediates, String variant, boolean variantApi) {
        String[] version = Version.ANDROID_GRADLE_PLUGIN_VERSION.split("\\.");
        int agp = Integer.parseInt(version[0]) * 100 + Integer.parseInt(version[1]);
        List<String> paths;
        if (variantApi) {
            paths = Arrays.asList("merged_manifest/" + variant);
        } else if (agp <= 302) {
            paths = Arrays.asList("manifests/full/" + variant);
        } else if (agp < 306) {
            paths = Arrays.asList("merged_manifests/" + variant,
                    "bundle_manifest/" + variant + "/process" + capitalize(variant) + "Manifest/bundle-manifest");
        } else if (agp <= 400) {
            paths = Arrays.asList("merged_manifests/" + variant, "bundle_manifest/" + variant);
        } else {
            paths = Arrays.asList("merged_manifests/" + variant, "packaged_manifests/" + variant);
        }
        return paths.stream().map(path -> new File(intermediates, path + "/AndroidManifest.xml")).collect(Collectors.toList());
    }

    private static void compile(Project project, AppExtension android, File sourceDir, File classes) {
        project.delete(classes);
        classes.mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
             Stream<java.nio.file.Path> walk = sourceDir.isDirectory() ? Files.walk(sourceDir.toPath()) : Stream.empty()) {
            List<File> sources = walk.map(java.nio.file.Path::toFile).filter(f -> f.getName().endsWith(".java"))
                    .collect(Collectors.toList());
            if (sources.isEmpty()) {
                return;
            }
            // the android jar holds no java.* classes: those come from Java 8's platform API
            List<File> classpath = new ArrayList<>(android.getBootClasspath());
            classpath.addAll(project.getConfigurations().getByName("compileClasspath").getFiles());
            List<String> options = Arrays.asList("--release", "8", "-nowarn", "-Xlint:-options",
                    "-classpath", join(classpath), "-d", classes.getPath());
            if (!javac.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call()) {
                throw new GradleException("Compilation failed; see the compiler error output for details.");
            }
        } catch (IOException e) {
            throw new GradleException("Compilation failed", e);
        }
    }

    private static String join(Iterable<File> files) {
        List<String> paths = new ArrayList<>();
        files.forEach(file -> paths.add(file.getPath()));
        return String.join(File.pathSeparator, paths);
    }

    private static void copy(File from, File to) {
        try {
            Files.createDirectories(to.toPath().getParent());
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new GradleException("Unable to write " + to, e);
        }
    }

    private static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static boolean isVariantApiAvailable() {
        try {
            Class.forName("com.android.build.api.variant.AndroidComponentsExtension");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
