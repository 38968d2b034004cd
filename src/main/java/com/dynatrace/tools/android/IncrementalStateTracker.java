package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The hierarchy key (super class and interfaces) of each class of one input, kept between runs so
 * that an incremental run can tell when a class's hierarchy changed.
 */
public class IncrementalStateTracker implements Serializable {

    private final Map<String, String> hierarchyKeys = new HashMap<>();

    public void trackNewClass(String className, String hierarchyKey) {
        hierarchyKeys.put(className, hierarchyKey);
    }

    /** @throws InvalidIncrementalStateException if the class is unknown or its hierarchy changed */
    public void verify(String className, String hierarchyKey) throws InvalidIncrementalStateException {
        if (!hierarchyKey.equals(hierarchyKeys.get(className))) {
            throw new InvalidIncrementalStateException();
        }
    }

    /** @throws InvalidIncrementalStateException if a class seen before has another hierarchy now */
    public void verifyJarChanged(String className, String hierarchyKey) throws InvalidIncrementalStateException {
        String known = hierarchyKeys.get(className);
        if (known != null && !known.equals(hierarchyKey)) {
            throw new InvalidIncrementalStateException();
        }
    }

    public boolean removeClass(String className) {
        return hierarchyKeys.remove(className) != null;
    }
}
