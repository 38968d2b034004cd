/*
 * BuildHandler that runs class bytes through the Instrumentor and keeps the incremental state
 * tracker in step: class files and jar entries ending in .class are instrumented with a verifier
 * that the tracker gives for their group, other files pass through byte for byte, and removals
 * update the tracker before deleting the output.
 */
package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.tools.android.IncrementalStateTrackerGroup;
import com.dynatrace.tools.android.InstrumentationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Writes each class through the instrumentor, verifying it against the incremental state. */
public class InstrumentedBuild implements BuildHandler {

    private final Instrumentor instrumentor;
    private final IncrementalStateTrackerGroup tracker;

    public InstrumentedBuild(Instrumentor instrumentor, IncrementalStateTrackerGroup tracker) {
        this.instrumentor = instrumentor;
        this.tracker = tracker;
    }

    @Override
    public void handleClassFile(String groupName, Path input, Path output, boolean isIncremental)
            throws IOException, InvalidIncrementalStateException {
        byte[] bytes = Files.readAllBytes(input);
        // Only .class files are instrumented; resources in a class folder are written as read.
        if (input.toString().endsWith(".class")) {
            bytes = instrument(bytes, tracker.getVerifier(groupName, isIncremental), input.toString());
        }
        Files.createDirectories(output.getParent());
        Files.write(output, bytes);
    }

    @Override
    public void handleJar(String groupName, Path input, Path output, boolean isIncremental)
            throws IOException, InvalidIncrementalStateException {
        // One verifier serves every entry of the jar.
        IncrementalStateVerifier verifier = tracker.getJarVerifier(groupName, isIncremental);
        Files.createDirectories(output.getParent());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(input));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(output))) {
            // The output jar is rebuilt entry by entry: only the entry name is carried over, so
            // new entries take default metadata, and readAllBytes reads just the current entry.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    bytes = instrument(bytes, verifier, input + "!" + entry.getName());
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }

    @Override
    public void removeClass(String groupName, String className, Path output) throws IOException {
        tracker.removeClass(groupName, className);
        Files.deleteIfExists(output);
    }

    @Override
    public void removeJar(String groupName, Path output) throws IOException {
        tracker.removeGroup(groupName);
        Files.deleteIfExists(output);
    }

    private byte[] instrument(byte[] bytes, IncrementalStateVerifier verifier, String location)
            throws InvalidIncrementalStateException {
        try {
            byte[] instrumented = instrumentor.instrumentClass(bytes, verifier);
            // A null result counts as no change, and the original bytes are written.
            return instrumented != null ? instrumented : bytes;
        } catch (RuntimeException e) {
            // The location names the file, or jar!entry for a jar entry, for example
            // /libs/a.jar!com/x/A.class.
            throw new InstrumentationException("Unable to instrument " + location, e);
        }
    }
}
