/*
 * Persists one state object per file using Java object serialization. Reading requires the file to
 * exist and casts the result without a check, so a type mismatch surfaces only where the caller
 * uses the value. Writing replaces any existing file and creates missing parent directories.
 */
package com.dynatrace.tools.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IncrementalStateUtil {
    private static final Logger logger = LoggerFactory.getLogger("IncrementalStateUtil");
    private IncrementalStateUtil() {
    }

    public static <T> T readIncrementalState(Path serializationFile) throws IOException {
        // Gives a FileNotFoundException naming the file instead of a generic open failure.
        if (!Files.exists(serializationFile)) {
            throw new FileNotFoundException("Unable to find incremental state storage " + serializationFile.toString());
        }

        Object o;
        try (InputStream fis = Files.newInputStream(serializationFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            try {
                o = ois.readObject();
            } catch (ClassNotFoundException e) {
                // The ClassNotFoundException is not attached as the cause.
                throw new IOException("can't read incremental state information");
            }
        }
        //noinspection unchecked
        return (T) o;
    }

    public static <T> void storeIncrementalState(Path serializationFile, T incrementalState) throws IOException {
        logger.debug("Store incremental state into file " + serializationFile.toString());
        // createFile fails when the file exists, so the old file must be deleted first.
        Files.deleteIfExists(serializationFile);
        // toAbsolutePath keeps getParent from returning null for a bare file name.
        Files.createDirectories(serializationFile.toAbsolutePath().getParent());
        Files.createFile(serializationFile);
        try (OutputStream fos = Files.newOutputStream(serializationFile);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(incrementalState);
            oos.flush();
        }
    }
}
