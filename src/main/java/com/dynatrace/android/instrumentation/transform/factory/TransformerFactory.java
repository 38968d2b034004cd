package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Builds the sub-transformer of one group of sensors from the classes of the app's class path. */
public interface TransformerFactory {

    /** The agent class that holds the callbacks. */
    String INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorAPI";

    SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception;

    /** @return the classes that must be on the class path for this factory to be used */
    default List<String> mandatoryClasses() {
        return Collections.emptyList();
    }

    /** @return the static callback of that name and parameter types on {@link #INSTRUMENTOR_API} */
    static Method callback(ClassLoader classLoader, String name, Class<?>... parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(INSTRUMENTOR_API, false, classLoader).getDeclaredMethod(name, parameterTypes);
    }

    /** @return the class of that name, or null where the app lacks it */
    static Class<?> findClass(ClassLoader classLoader, String name) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * @return a group that replaces the calls of {@code original} on {@code type} and its subtypes
     * with calls of the static {@code replacement}
     */
    static SensorGroup<InstructionSensor> replaceCalls(String key, Class<?> type, Method original, Method replacement) {
        return new SensorGroupImpl<>(key, type, new InstructionSensor[]{new ReplaceInstructionSensor(original, replacement)});
    }

    /** @return a group that calls {@code callback} with the given arguments at the start of {@code target} */
    static SensorGroup<MandatoryMethodSensor> callAtStart(String key, Predicate<Class<?>> matcher, Method target, Method callback,
                                                          ParameterInstructionProvider arguments) {
        return new SensorGroupImpl<>(key, matcher,
                new MandatoryMethodSensor[]{new MandatoryMethodSensorImpl(target, new StartMethodTransformation(callback, arguments))});
    }

    /** @return a sub-transformer that replaces calls as the groups say, leaving out null groups */
    @SafeVarargs
    static SubTransformer callReplacer(String name, ClassLoader classLoader, boolean warningsAsErrors,
                                       SensorGroup<InstructionSensor>... groups) {
        List<SensorGroup<InstructionSensor>> present = Arrays.stream(groups).filter(Objects::nonNull).collect(Collectors.toList());
        return new DefaultSubTransformer(name, present, new ArrayList<>(), classLoader, warningsAsErrors);
    }
}
