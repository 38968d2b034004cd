package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.filter.NonAbstractClassMatcher;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds a call to InstrumentorAPI.onFragmentResumed, passing the fragment as Object, to onResume
 * of every concrete AndroidX Fragment (adding the method where a fragment lacks it).
 */
public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    private static final String FRAGMENT = "androidx.fragment.app.Fragment";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> fragment = Class.forName(FRAGMENT, false, classLoader);
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_FRAGMENT_SENSOR_KEY, new NonAbstractClassMatcher(fragment),
                new MandatoryMethodSensor[]{
                        new MandatoryMethodSensorImpl(fragment.getDeclaredMethod("onResume"),
                                new StartMethodTransformation(TransformerFactory.callback(classLoader, "onFragmentResumed", Object.class),
                                        ParameterInstructionProvider.withThis()))
                }));
        return new LifecycleSubTransformer("SessionReplayFragmentTransformer", methodSensors, warningsAsErrors);
    }

    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList(FRAGMENT);
    }
}
