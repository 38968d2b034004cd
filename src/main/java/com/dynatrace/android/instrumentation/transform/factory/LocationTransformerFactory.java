package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors locations: the agent gets each location a {@code LocationListener} receives.
 */
public class LocationTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> listener = Class.forName("android.location.LocationListener", false, classLoader);
        Class<?> location = Class.forName("android.location.Location", false, classLoader);
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(new SensorGroupImpl<>(UniqueSensorKeys.LOCATION_SENSOR, listener, new MandatoryMethodSensor[]{
                new MandatoryMethodSensorImpl(listener.getDeclaredMethod("onLocationChanged", location),
                        new StartMethodTransformation(TransformerFactory.callback(classLoader, "onLocationChanged", location),
                                ParameterInstructionProvider.withParameters()))
        }));
        return new DefaultSubTransformer("LocationTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }
}
