/*
 * Builds the root project and its included projects with ProjectBuilder, evaluates them, fires
 * projectsEvaluated, then runs the actions of each requested task after its dependencies. Unlike
 * Gradle, there are no up-to-date checks and no parallel runs, and settings.gradle is read line by
 * line instead of being run as a script.
 */
package com.dynatrace.tools.android.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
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
import org.gradle.api.logging.LogLevel;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.events.OutputEventListener;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.testfixtures.ProjectBuilder;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the {@code gradle} command line (not part of the plugin): evaluates a project folder
 * and the projects its {@code settings.gradle} includes inside Gradle's {@link ProjectBuilder},
 * fires {@code projectsEvaluated} and runs the requested tasks after their dependencies.
 * <p>
 * Usage: {@code GradleHost <projectDir> [--info|--debug] [-Pname=value ...] [task ...]}
 */
public final class GradleHost {

    private static final Pattern QUOTED = Pattern.compile("['\"]:?([^'\"]+)['\"]");
    private static boolean moduleJarsListed;

    private GradleHost() {
    }

    public static void main(String[] args) {
        // Gradle leaves a non-daemon thread running.
        System.exit(run(args));
    }

    /** @return the exit code: 0, or 1 after printing what went wrong */
    public static int run(String... args) {
        try {
            build(args);
            System.out.println("BUILD SUCCESSFUL");
            return 0;
        } catch (Throwable t) {
            System.out.println("* What went wrong:");
            String indent = "";
            for (Throwable cause = t; cause != null; cause = cause.getCause()) {
                System.out.println(indent + (cause.getMessage() != null ? cause.getMessage() : cause));
                indent = indent.isEmpty() ? "> " : "  " + indent;
            }
            System.out.println("BUILD FAILED");
            return 1;
        }
    }

    private static void build(String... args) throws IOException {
        File projectDir = new File(args[0]).getAbsoluteFile();
        LogLevel logLevel = LogLevel.LIFECYCLE;
        List<String> properties = new ArrayList<>();
        List<String> taskNames = new ArrayList<>();
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            // Only --info and --debug are recognised; any other argument that does not start with
            // -P is taken as a task name, where Gradle would reject unknown options.
            if (arg.equals("--info") || arg.equals("--debug")) {
                logLevel = LogLevel.valueOf(arg.substring(2).toUpperCase());
            } else {
                (arg.startsWith("-P") ? properties : taskNames).add(arg);
            }
        }
        listModuleJars();
        Project root = ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.getName())
                .withGradleUserHomeDir(new File(System.getProperty("user.home"), ".gradle")).build();
        showLogs(logLevel);
        for (String property : properties) {
            String[] pair = property.substring(2).split("=", 2);
            root.getExtensions().getExtraProperties().set(pair[0], pair.length > 1 ? pair[1] : "");
        }
        List<Project> projects = new ArrayList<>(Collections.singletonList(root));
        Path settings = projectDir.toPath().resolve("settings.gradle");
        for (String line : Files.exists(settings) ? Files.readAllLines(settings) : Collections.<String>emptyList()) {
            Matcher quoted = QUOTED.matcher(line);
            // Only quoted names on lines that begin with include are taken; any other code in the
            // settings file is ignored.
            while (line.trim().startsWith("include") && quoted.find()) {
                projects.add(ProjectBuilder.builder().withParent(root).withName(quoted.group(1))
                        .withProjectDir(new File(projectDir, quoted.group(1).replace(':', '/'))).build());
            }
        }
        for (Project project : projects) {
            ((ProjectInternal) project).evaluate();
        }
        GradleInternal gradle = (GradleInternal) root.getGradle();
        gradle.getBuildListenerBroadcaster().projectsEvaluated(gradle);

        Set<Task> executed = new LinkedHashSet<>();
        for (String name : taskNames) {
            for (Task task : name.startsWith(":") ? Collections.singleton(root.getTasks().getByPath(name))
                    : new TreeSet<>(root.getTasksByName(name, true))) {
                execute(task, executed);
            }
        }
    }

    private static void execute(Task task, Set<Task> executed) {
        if (executed.add(task)) {
            for (Task dependency : new TreeSet<>(task.getTaskDependencies().getDependencies(task))) {
                execute(dependency, executed);
            }
            System.out.println("> Task " + task.getPath());
            // Every action runs each time, with no up-to-date check, onlyIf or finalizedBy
            // handling.
            for (Action<? super Task> action : task.getActions()) {
                action.execute(task);
            }
        }
    }

    private static void showLogs(LogLevel logLevel) {
        OutputEventListenerBackedLoggerContext logging = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        OutputEventListener console = logging.getOutputEventListener();
        logging.setLevel(logLevel);
        logging.setOutputEventListener(event -> {
            if (event instanceof LogEvent && event.getLogLevel().compareTo(LogLevel.LIFECYCLE) < 0) {
                System.out.println(((LogEvent) event).getMessage());
            } else {
                console.onOutput(event);
            }
        });
    }

    private static synchronized void listModuleJars() throws IOException {
        if (moduleJarsListed) {
            return;
        }
        Path dir = Files.createTempDirectory("gradle-host-modules");
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        try (JarFile jar = new JarFile(ProjectBuilder.class.getProtectionDomain().getCodeSource().getLocation().getPath())) {
            for (String name : Collections.list(jar.entries()).stream().map(ZipEntry::getName).toArray(String[]::new)) {
                if (name.matches("gradle-[^/]*-classpath\\.properties")) {
                    Path moduleJar = dir.resolve(name.replace("-classpath.properties", "-7.5.jar"));
                    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(moduleJar))) {
                        out.putNextEntry(new ZipEntry(name));
                        out.write("projects=\nruntime=\n".getBytes());
                    }
                    classPath.append(File.pathSeparator).append(moduleJar);
                }
            }
        }
        System.setProperty("java.class.path", classPath.toString());
        moduleJarsListed = true;
    }
}
