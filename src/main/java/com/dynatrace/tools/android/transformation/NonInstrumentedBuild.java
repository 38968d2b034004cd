/*
 * BuildHandler for builds without instrumentation: group names and the incremental flag are
 * ignored, files and jars are copied whole and removals only delete the output.
 */
package com.dynatrace.tools.android.transformation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Copies every input unchanged. */
public class NonInstrumentedBuild implements BuildHandler {

    @Override
    public void handleClassFile(String groupName, Path input, Path output, boolean isIncremental) throws IOException {
        copy(input, output);
    }

    @Override
    public void handleJar(String groupName, Path input, Path output, boolean isIncremental) throws IOException {
        copy(input, output);
    }

    @Override
    public void removeClass(String groupName, String className, Path output) throws IOException {
        Files.deleteIfExists(output);
    }

    @Override
    public void removeJar(String groupName, Path output) throws IOException {
        Files.deleteIfExists(output);
    }

    /**
     * Creates missing parent folders and overwrites an existing output, so a repeated run over the
     * same target succeeds.
     */
    private static void copy(Path input, Path output) throws IOException {
        Files.createDirectories(output.getParent());
        Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
    }
}
