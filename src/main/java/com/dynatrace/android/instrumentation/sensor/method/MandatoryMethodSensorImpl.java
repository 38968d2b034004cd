/*
 * Holds a target method and the transformation that inserts a call at the start of its
 * implementations. Both are fixed at construction, and the getters return them as given.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Method;

/** The plain {@link MandatoryMethodSensor}. */
public class MandatoryMethodSensorImpl implements MandatoryMethodSensor {

    private final Method method;
    private final StartMethodTransformation transformation;

    public MandatoryMethodSensorImpl(Method method, StartMethodTransformation transformation) {
        this.method = method;
        this.transformation = transformation;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public StartMethodTransformation getTransformation() {
        return transformation;
    }
}
