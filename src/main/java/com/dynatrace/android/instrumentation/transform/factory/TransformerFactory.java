package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Builds the sub-transformer of one group of sensors from the classes of the app's class path.
 */
public interface TransformerFactory {

    /**
     * The agent class that holds the callbacks.
     */
    String INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorAPI";

    /**
     * @return the static callback of that name and parameter types on {@link #INSTRUMENTOR_API}
     */
    static Method callback(ClassLoader classLoader, String name, Class<?>... parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(INSTRUMENTOR_API, false, classLoader).getDeclaredMethod(name, parameterTypes);
    }

    /**
     * @return a group that replaces the calls of {@code original} on {@code type} and its subtypes
     * with calls of the static {@code replacement}
     */
    static SensorGroup<InstructionSensor> replaceCalls(String key, Class<?> type, Method original, Method replacement) {
        return new SensorGroupImpl<>(key, type, new InstructionSensor[]{new ReplaceInstructionSensor(original, replacement)});
    }

    SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception;

    /**
     * @return the classes that must be on the class path for this factory to be used
     */
    default List<String> mandatoryClasses() {
        return Collections.emptyList();
    }
}
