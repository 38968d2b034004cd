package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;

/**
 * Walks the inputs of one transformation run and hands each class file, jar and removal to a
 * {@link com.dynatrace.tools.android.transformation.BuildHandler}.
 */
@FunctionalInterface
public interface BuildArtifactTransformer<T> {

    void handleTransformation(T transformData) throws IOException, InvalidIncrementalStateException;
}
