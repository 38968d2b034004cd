/*
 * Sets up a sub-transformer with no instruction groups and one method group: at the start of
 * onLocationChanged(Location), the callback onLocationChanged(Location) gets the method's
 * parameters, without the listener itself.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.Collections;

/** Monitors locations: the agent gets each location a {@code LocationListener} receives. */
public class LocationTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> listener = Class.forName("android.location.LocationListener", false, classLoader);
        Class<?> location = Class.forName("android.location.Location", false, classLoader);
        // listener::isAssignableFrom accepts LocationListener itself and every type implementing
        // it, abstract or not, unlike the non-abstract matcher used for Application. The empty
        // list stands for the instruction groups, the singleton for the method groups.
        return new DefaultSubTransformer("LocationTransformer", new ArrayList<>(), Collections.singletonList(
                TransformerFactory.callAtStart(UniqueSensorKeys.LOCATION_SENSOR, listener::isAssignableFrom,
                        listener.getDeclaredMethod("onLocationChanged", location),
                        TransformerFactory.callback(classLoader, "onLocationChanged", location), ParameterInstructionProvider.withParameters())),
                classLoader, warningsAsErrors);
    }
}
