package com.dynatrace.tools.android.transformation;

import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes the output of one transformation run, file by file. A group is one input: a class
 * folder or a jar.
 */
public interface BuildHandler {

    void handleClassFile(String groupName, Path input, Path output, boolean isIncremental)
            throws IOException, InvalidIncrementalStateException;

    void handleJar(String groupName, Path input, Path output, boolean isIncremental)
            throws IOException, InvalidIncrementalStateException;

    /** @param className the internal name of the removed class */
    void removeClass(String groupName, String className, Path output) throws IOException;

    void removeJar(String groupName, Path output) throws IOException;
}
