package com.dynatrace.tools.android.host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stand-in for the {@code gradle} command line (not part of the plugin): evaluates a project folder
 * and its {@code settings.gradle} includes inside Gradle's {@link ProjectBuilder}, fires
 * {@code projectsEvaluated} and runs the requested tasks with their dependencies.
 * <p>
 * Usage: {@code GradleHost <projectDir> [-Pname=value ...] [task path ...]}
 */
public final class GradleHost {

    private static final Pattern INCLUDE = Pattern.compile("include\\s*\\(?([^\\n)]*)");
    private static final Pattern QUOTED = Pattern.compile("['\"]:?([^'\"]+)['\"]");

    private GradleHost() {
    }

    public static void main(String[] args) {
        // Gradle leaves a non-daemon thread running.
        System.exit(run(args));
    }

    /**
     * Runs a build like {@code gradle} does and returns its exit code: 0, or 1 after printing
     * what went wrong.
     */
    public static int run(String... args) {
        try {
            build(args);
            System.out.println("BUILD SUCCESSFUL");
            return 0;
        } catch (Throwable t) {
            System.out.println("FAILURE: Build failed with an exception.");
            System.out.println("* What went wrong:");
            String indent = "";
            for (Throwable cause = t; cause != null; cause = cause.getCause()) {
                System.out.println(indent + cause.getMessage());
                indent = indent.isEmpty() ? "> " : "  " + indent;
            }
            System.out.println("BUILD FAILED");
            return 1;
        }
    }

    private static void build(String... args) throws IOException {
        File projectDir = null;
        Map<String, String> properties = new LinkedHashMap<>();
        List<String> taskPaths = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-P")) {
                String[] pair = arg.substring(2).split("=", 2);
                properties.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else if (projectDir == null) {
                projectDir = new File(arg).getAbsoluteFile();
            } else {
                taskPaths.add(arg);
            }
        }
        if (projectDir == null || !projectDir.isDirectory()) {
            throw new IllegalArgumentException("Usage: GradleHost <projectDir> [-Pname=value ...] [task ...]");
        }
        addModuleJarsToClassPath();

        Project root = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withName(projectDir.getName())
                .withGradleUserHomeDir(new File(System.getProperty("user.home"), ".gradle"))
                .build();
        properties.forEach(root.getExtensions().getExtraProperties()::set);
        List<Project> projects = new ArrayList<>();
        projects.add(root);
        for (String name : includes(new File(projectDir, "settings.gradle"))) {
            projects.add(ProjectBuilder.builder()
                    .withParent(root)
                    .withName(name)
                    .withProjectDir(new File(projectDir, name.replace(':', '/')))
                    .build());
        }
        for (Project project : projects) {
            ((ProjectInternal) project).evaluate();
        }
        GradleInternal gradle = (GradleInternal) root.getGradle();
        gradle.getBuildListenerBroadcaster().projectsEvaluated(gradle);

        Set<Task> executed = new LinkedHashSet<>();
        for (String path : taskPaths) {
            // a task path names one task; a bare name, that task in every project that has it
            Set<Task> tasks = path.startsWith(":")
                    ? Collections.singleton(root.getTasks().getByPath(path))
                    : new TreeSet<>(root.getTasksByName(path, true));
            if (tasks.isEmpty()) {
                throw new IllegalArgumentException("Task '" + path + "' not found in root project '" + root.getName() + "'.");
            }
            for (Task task : tasks) {
                execute(task, executed);
            }
        }
    }

    private static void execute(Task task, Set<Task> executed) {
        if (!executed.add(task)) {
            return;
        }
        for (Task dependency : task.getTaskDependencies().getDependencies(task)) {
            execute(dependency, executed);
        }
        System.out.println("> Task " + task.getPath());
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
    }

    private static List<String> includes(File settings) throws IOException {
        if (!settings.isFile()) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        Matcher include = INCLUDE.matcher(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        while (include.find()) {
            Matcher quoted = QUOTED.matcher(include.group(1));
            while (quoted.find()) {
                names.add(quoted.group(1));
            }
        }
        return names;
    }

    /**
     * Gradle finds its modules through one {@code gradle-<module>-classpath.properties} per
     * module jar on {@code java.class.path}; the API jar holds all classes in one file, so an
     * empty jar per module is listed beside it.
     */
    private static void addModuleJarsToClassPath() throws IOException {
        File gradleJar = new File(ProjectBuilder.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        Path dir = Files.createTempDirectory("gradle-host-modules");
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        try (JarFile jar = new JarFile(gradleJar)) {
            for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.startsWith("gradle-") && name.endsWith("-classpath.properties") && !name.contains("/")) {
                    String module = name.substring(0, name.length() - "-classpath.properties".length());
                    File moduleJar = dir.resolve(module + "-7.5.jar").toFile();
                    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(moduleJar.toPath()))) {
                        out.putNextEntry(new ZipEntry(name));
                        out.write("projects=\nruntime=\n".getBytes(StandardCharsets.UTF_8));
                    }
                    classPath.append(File.pathSeparator).append(moduleJar);
                }
            }
        }
        System.setProperty("java.class.path", classPath.toString());
        dir.toFile().deleteOnExit();
    }
}
