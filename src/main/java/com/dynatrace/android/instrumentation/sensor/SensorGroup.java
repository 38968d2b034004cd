package com.dynatrace.android.instrumentation.sensor;

/** Sensors that apply to the classes one matcher accepts. */
public interface SensorGroup<T> {

    String getKey();

    boolean matches(Class<?> type);

    T[] getSensors();
}
