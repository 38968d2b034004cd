package com.dynatrace.android.instrumentation.sensor.agent;

/**
 * What builds the app: a plain Android build, or a cross-platform wrapper that applies this
 * plugin to its Android build.
 */
public enum InstrumentationFlavor {
    DEFAULT,
    FLUTTER,
    REACT_NATIVE
}
