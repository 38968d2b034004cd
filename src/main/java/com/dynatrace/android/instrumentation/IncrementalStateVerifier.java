package com.dynatrace.android.instrumentation;

/**
 * Checks or records the hierarchy key (super class and interfaces) of each class the
 * {@link Instrumentor} sees.
 */
@FunctionalInterface
public interface IncrementalStateVerifier {

    void verify(String className, String hierarchyKey) throws InvalidIncrementalStateException;

    default IncrementalStateVerifier andThen(IncrementalStateVerifier next) {
        return (className, hierarchyKey) -> {
            verify(className, hierarchyKey);
            next.verify(className, hierarchyKey);
        };
    }
}
