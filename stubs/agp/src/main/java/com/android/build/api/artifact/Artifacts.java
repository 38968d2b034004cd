package com.android.build.api.artifact;

import java.io.File;
import java.util.function.Function;

import org.gradle.api.Task;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.TaskProvider;

/**
 * Stand-in for AGP's artifacts of one variant. It tracks the current merged manifest and the task
 * producing it; a registered transformation reads the current file, writes a new one and becomes
 * the producer that later tasks depend on.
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

    public <T extends Task> Wiring<T> use(TaskProvider<T> task) {
        return new Wiring<>(task);
    }

    /** The wiring of a task that transforms an artifact. */
    public final class Wiring<T extends Task> {
        private final TaskProvider<T> task;
        private Function<T, RegularFileProperty> input;
        private Function<T, RegularFileProperty> output;

        private Wiring(TaskProvider<T> task) {
            this.task = task;
        }

        public Wiring<T> wiredWithFiles(Function<T, RegularFileProperty> input, Function<T, RegularFileProperty> output) {
            this.input = input;
            this.output = output;
            return this;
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
