package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.filter.NonAbstractClassMatcher;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors the application's start: {@code onCreate} of every concrete {@code Application}
 * subclass calls the agent first.
 */
public class LifecycleTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> application = Class.forName("android.app.Application", false, classLoader);
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(new SensorGroupImpl<>(UniqueSensorKeys.APPLICATION_SENSOR_KEY, new NonAbstractClassMatcher(application),
                new MandatoryMethodSensor[]{
                        new MandatoryMethodSensorImpl(application.getDeclaredMethod("onCreate"),
                                new StartMethodTransformation(TransformerFactory.callback(classLoader, "onApplicationCreate", application),
                                        ParameterInstructionProvider.withThis()))
                }));
        return new LifecycleSubTransformer("LifecycleTransformer", methodSensors, warningsAsErrors);
    }
}
