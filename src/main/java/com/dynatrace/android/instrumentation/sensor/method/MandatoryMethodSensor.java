package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;

/** Inserts a call at the start of a method. */
public interface MandatoryMethodSensor {

    /** @return the method whose implementations are instrumented */
    Method getMethod();

    StartMethodTransformation getTransformation();
}
