package com.dynatrace.android.instrumentation.sensor;

import java.util.function.Predicate;

/**
 * A {@link SensorGroup} under a unique key (see
 * {@link com.dynatrace.android.instrumentation.util.UniqueSensorKeys}).
 */
public class SensorGroupImpl<T> implements SensorGroup<T> {

    private final String key;
    private final Predicate<Class<?>> matcher;
    private final T[] sensors;

    /** The group applies to the given type and all its subtypes. */
    public SensorGroupImpl(String key, Class<?> type, T[] sensors) {
        this(key, type::isAssignableFrom, sensors);
    }

    public SensorGroupImpl(String key, Predicate<Class<?>> matcher, T[] sensors) {
        this.key = key;
        this.matcher = matcher;
        this.sensors = sensors;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean matches(Class<?> type) {
        return type != null && matcher.test(type);
    }

    @Override
    public T[] getSensors() {
        return sensors;
    }
}
