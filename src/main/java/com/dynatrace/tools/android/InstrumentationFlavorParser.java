package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

/**
 * Reads the instrumentation flavor from the value of the Gradle property
 * {@code dynatrace.instrumentationFlavor}.
 */
public class InstrumentationFlavorParser {

    /**
     * @return the default flavor for no or a blank value, else the flavor of that name, in any case
     * @throws IllegalArgumentException for a value that names no flavor
     */
    public InstrumentationFlavor parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return InstrumentationFlavor.DEFAULT;
        }
        for (InstrumentationFlavor flavor : InstrumentationFlavor.values()) {
            if (flavor.name().equalsIgnoreCase(value.trim())) {
                return flavor;
            }
        }
        throw new IllegalArgumentException("Unknown instrumentation flavor '" + value + "'");
    }
}
