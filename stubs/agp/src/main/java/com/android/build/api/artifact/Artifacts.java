package com.android.build.api.artifact;

import java.io.File;
import java.util.function.Function;

import org.gradle.api.Task;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.TaskProvider;

/**
 * Stand-in for AGP's artifacts of one variant. It tracks the current merged manifest and the task
 * that produces it; a registered transformation reads the current file, writes a new one and
 * becomes the producer that later tasks depend on.
 */
public class Artifacts {

    private File manifest;
    private TaskProvider<? extends Task> producer;

    public Artifacts(File manifest, TaskProvider<? extends Task> producer) {
        this.manifest = manifest;
        this.producer = producer;
    }

    public File getManifest() {
        return manifest;
    }

    public TaskProvider<? extends Task> getManifestProducer() {
        return producer;
    }

    public <T extends Task> Use<T> use(TaskProvider<T> task) {
        return new Use<>(task);
    }

    /** The first step of a wiring: the task that transforms an artifact. */
    public final class Use<T extends Task> {
        private final TaskProvider<T> task;

        private Use(TaskProvider<T> task) {
            this.task = task;
        }

        public Wired<T> wiredWithFiles(Function<T, RegularFileProperty> input, Function<T, RegularFileProperty> output) {
            return new Wired<>(task, input, output);
        }
    }

    /** The second step of a wiring: the artifact type it transforms. */
    public final class Wired<T extends Task> {
        private final TaskProvider<T> task;
        private final Function<T, RegularFileProperty> input;
        private final Function<T, RegularFileProperty> output;

        private Wired(TaskProvider<T> task, Function<T, RegularFileProperty> input, Function<T, RegularFileProperty> output) {
            this.task = task;
            this.input = input;
            this.output = output;
        }

        public void toTransform(SingleArtifact type) {
            final File in = manifest;
            final TaskProvider<? extends Task> previous = producer;
            final File out = new File(in.getParentFile(), task.getName() + "/AndroidManifest.xml");
            task.configure(t -> {
                input.apply(t).set(in);
                output.apply(t).set(out);
                t.dependsOn(previous);
            });
            manifest = out;
            producer = task;
        }
    }
}
