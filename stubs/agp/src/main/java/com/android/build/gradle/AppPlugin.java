/*
 * Sets up the configurations and the android extension, then after evaluation creates only the
 * debug, release and debugAndroidTest variants, each with compile, manifest, transform and
 * assemble tasks. Unlike AGP, it takes no build types or flavors from the DSL, does no dexing or
 * packaging, and copies the manifest instead of merging it.
 */
package com.android.build.gradle;

import com.android.Version;
import com.android.build.api.artifact.Artifacts;
import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent.Scope;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.api.variant.impl.VariantApi;
import com.android.build.gradle.api.ApplicationVariant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;

/** Stand-in for AGP's {@code com.android.application} plugin. */
public class AppPlugin implements Plugin<Project> {

    protected boolean isApplication() {
        return true;
    }

    @Override
    public void apply(Project project) {
        // Only api and implementation feed compileClasspath; AGP's per-variant configurations are
        // not created.
        project.getConfigurations().create("compileClasspath").extendsFrom(
                project.getConfigurations().create("api"), project.getConfigurations().create("implementation"));
        project.getConfigurations().create("default").extendsFrom(project.getConfigurations().getByName("api"));
        AppExtension android = project.getExtensions().create("android", AppExtension.class, project);
        boolean variantApi = AppPlugin.class.getResource("/com/android/build/api/variant/AndroidComponentsExtension.class") != null;
        if (variantApi) {
            VariantApi.register(project);
        }
        project.afterEvaluate(p -> {
            for (String variant : new String[]{"debug", "release", "debugAndroidTest"}) {
                createVariant(project, android, variant, variantApi);
            }
        });
    }

    private void createVariant(Project project, AppExtension android, String variant, boolean variantApi) {
        String name = capitalize(variant);
        boolean test = variant.endsWith("AndroidTest");
        File intermediates = new File(project.getBuildDir(), "intermediates");
        File classes = new File(intermediates, "javac/" + variant + "/classes");
        // Sources go straight to the JDK's javac, with no generated sources such as R or
        // BuildConfig.
        TaskProvider<Task> compile = project.getTasks().register("compile" + name + "JavaWithJavac", task -> task.doLast(
                t -> compile(project, android, project.file(test ? "src/androidTest/java" : "src/main/java"), classes)));

        List<File> manifests = manifestLocations(intermediates, variant, variantApi);
        // The main manifest is copied unchanged to each location, where AGP would merge it with
        // library manifests and fill in placeholders.
        TaskProvider<Task> process = project.getTasks().register("process" + name + "Manifest", task -> task.doLast(
                t -> manifests.forEach(target -> copy(project.file("src/main/AndroidManifest.xml"), target))));
        Artifacts artifacts = new Artifacts(manifests.get(0), process);
        if (!test) {
            android.getApplicationVariants().add(new ApplicationVariant(project, variant));
            if (variantApi) {
                VariantApi.onVariant(project, variant, isApplication(), artifacts);
            }
        }
        List<TaskProvider<Task>> transforms = new ArrayList<>();
        for (Transform transform : android.getTransforms()) {
            String taskName = "transform" + transform.getInputTypes().stream()
                    .map(type -> capitalize(type.name().toLowerCase())).sorted().collect(Collectors.joining("And"))
                    + "With" + capitalize(transform.getName()) + "For" + name;
            File output = new File(intermediates, "transforms/" + transform.getName() + "/" + variant);
            transforms.add(project.getTasks().register(taskName, task -> task.dependsOn(compile).doLast(t -> transform(
                    t, transform, variant, classes, project.getConfigurations().getByName("compileClasspath").getFiles(), output))));
        }
        project.getTasks().register("assemble" + name, task -> {
            task.dependsOn(compile, transforms);
            if (!test) {
                task.dependsOn(artifacts.getManifestProducer()).doLast(t -> copy(artifacts.getManifest(),
                        new File(project.getBuildDir(), "outputs/manifest/" + variant + "/AndroidManifest.xml")));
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
        String[] paths;
        if (variantApi) {
            paths = new String[]{"merged_manifest/" + variant};
        } else if (agp <= 302) {
            paths = new String[]{"manifests/full/" + variant};
        } else {
            String bundle = agp < 306 ? variant + "/process" + capitalize(variant) + "Manifest/bundle-manifest" : variant;
            paths = new String[]{"merged_manifests/" + variant, agp <= 400 ? "bundle_manifest/" + bundle : "packaged_manifests/" + variant};
        }
        return Arrays.stream(paths).map(path -> new File(intermediates, path + "/AndroidManifest.xml")).collect(Collectors.toList());
    }

    private static void compile(Project project, AppExtension android, File sources, File classes) {
        project.delete(classes);
        classes.mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
             Stream<Path> walk = sources.isDirectory() ? Files.walk(sources.toPath()) : Stream.empty()) {
            List<File> sourceFiles = walk.map(Path::toFile).filter(f -> f.getName().endsWith(".java")).collect(Collectors.toList());
            List<String> classpath = new ArrayList<>();
            Stream.concat(android.getBootClasspath().stream(), project.getConfigurations().getByName("compileClasspath").getFiles().stream())
                    .forEach(file -> classpath.add(file.getPath()));
            List<String> options = Arrays.asList("--release", "8", "-nowarn", "-Xlint:-options",
                    "-classpath", String.join(File.pathSeparator, classpath), "-d", classes.getPath());
            if (!sourceFiles.isEmpty() && !javac.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sourceFiles)).call()) {
                throw new GradleException("Compilation failed; see the compiler error output for details.");
            }
        } catch (IOException e) {
            throw new GradleException("Compilation failed", e);
        }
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

    private static void transform(Task task, Transform transform, String variant, File classes, Set<File> jars, File output) {
        File snapshot = new File(task.getTemporaryDir(), "inputs.snapshot");
        // The incremental state comes from a properties file of content hashes in the task's
        // temporary folder, not from Gradle's incremental task inputs as in AGP.
        boolean incremental = transform.isIncremental() && snapshot.isFile() && output.isDirectory();
        Properties previous = new Properties();
        Properties current = new Properties();
        try {
            if (incremental) {
                try (InputStream in = Files.newInputStream(snapshot.toPath())) {
                    previous.load(in);
                }
            }
            try (Stream<Path> walk = classes.isDirectory() ? Files.walk(classes.toPath()) : Stream.empty()) {
                walk.filter(Files::isRegularFile).forEach(file -> current.setProperty("dir:" + file, hash(file.toFile())));
            }
            jars.stream().filter(File::isFile).forEach(jar -> current.setProperty("jar:" + jar, hash(jar)));

            Map<File, Status> changedFiles = new HashMap<>();
            List<JarInput> jarInputs = new ArrayList<>();
            Set<String> keys = new TreeSet<>(current.stringPropertyNames());
            keys.addAll(previous.stringPropertyNames());
            for (String key : keys) {
                File file = new File(key.substring(4));
                String before = previous.getProperty(key);
                String now = current.getProperty(key);
                Status status = !incremental || before == null ? Status.ADDED
                        : now == null ? Status.REMOVED : before.equals(now) ? Status.NOTCHANGED : Status.CHANGED;
                if (key.startsWith("jar:")) {
                    jarInputs.add(new JarInput(file.getName().replaceAll("\\.jar$", ""), file, Scope.EXTERNAL_LIBRARIES, status));
                } else if (status != Status.NOTCHANGED) {
                    changedFiles.put(file, status);
                }
            }
            DirectoryInput directory = new DirectoryInput("classes", classes, Scope.PROJECT, changedFiles);
            transform.transform(new TransformInvocation(new Context(variant, task.getTemporaryDir()),
                    Collections.singletonList(new TransformInput(Collections.singletonList(directory), jarInputs)),
                    new TransformOutputProvider(output), incremental));
            try (OutputStream out = Files.newOutputStream(snapshot.toPath())) {
                current.store(out, null);
            }
        } catch (IOException e) {
            throw new GradleException("Transform " + transform.getName() + " failed", e);
        }
    }

    private static String hash(File file) {
        try {
            return Integer.toHexString(Arrays.hashCode(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            throw new GradleException("Unable to read " + file, e);
        }
    }
}
