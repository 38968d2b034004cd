package com.android.build.api.transform;

import java.io.File;
import java.util.Set;

import org.gradle.util.internal.GFileUtils;

/** Stand-in for the output folder of a transform: one folder or jar per named input. */
public class TransformOutputProvider {

    private final File root;

    public TransformOutputProvider(File root) {
        this.root = root;
    }

    public void deleteAll() {
        GFileUtils.deleteQuietly(root);
    }

    public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                                   Set<? super QualifiedContent.Scope> scopes, Format format) {
        return new File(root, format == Format.JAR ? name + ".jar" : name);
    }
}
