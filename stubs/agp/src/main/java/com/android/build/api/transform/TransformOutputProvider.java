package com.android.build.api.transform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

/** Stand-in for the output folder of a transform: one folder or jar per named input. */
public class TransformOutputProvider {

    private final File root;

    public TransformOutputProvider(File root) {
        this.root = root;
    }

    public void deleteAll() throws IOException {
        if (root.exists()) {
            try (Stream<Path> paths = Files.walk(root.toPath())) {
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }

    public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                                   Set<? super QualifiedContent.Scope> scopes, Format format) {
        return new File(root, format == Format.JAR ? name + ".jar" : name);
    }
}
