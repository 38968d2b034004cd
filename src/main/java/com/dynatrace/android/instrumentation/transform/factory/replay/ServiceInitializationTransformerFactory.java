/*
 * Adds a lifecycle sub-transformer that hooks the start of `onCreate` in concrete
 * `android.app.Application` subclasses so that a `startReplayProcess` callback runs with the
 * application instance. `generateTransformer` resolves `Application`, its `onCreate` method and
 * the callback through the supplied class loader. It then packs them into a single sensor group,
 * keyed by `SESSION_REPLAY_APPLICATION_SENSOR_KEY`, inside a `LifecycleSubTransformer`. A missing
 * class or method surfaces as the reflective exception thrown during `generateTransformer`.
 */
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceInitializationTransformerFactory implements TransformerFactory {

    /**
     * Looked up by name through the project's class loader rather than referenced directly, so the
     * Android classes come from the instrumented build's class path.
     */
    private static final String APPLICATION = "android.app.Application";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader,
                                              boolean warningsAsErrors) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateApplicationSensors(classLoader));
        return new LifecycleSubTransformer("SessionReplayAutoStartTransformer", methodSensors, warningsAsErrors);
    }

    /**
     * Reports the runtime class this transformer depends on; it is
     * `com.dynatrace.android.app.Application`, not the `android.app.Application` class that gets
     * hooked.
     */
    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList("com.dynatrace.android.app.Application");
    }

    private SensorGroup<MandatoryMethodSensor> generateApplicationSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // Passing false loads the class without running its static initializers.
        Class<?> application = Class.forName(APPLICATION, false, classLoader);
        // `getDeclaredMethod` only finds the no-argument `onCreate` declared on `Application`
        // itself and throws `NoSuchMethodException` if it is absent.
        Method onCreate = application.getDeclaredMethod("onCreate");

        // The callback is resolved with `Application` as its parameter type, which matches the
        // single `this` argument supplied below.
        Method sessionReplayStart = TransformerFactory.callback(classLoader, "startReplayProcess", application);

        // `withThis()` makes the injected call pass the instance whose `onCreate` is running, so
        // every matched subclass hands itself to the callback.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_APPLICATION_SENSOR_KEY,
                new NonAbstractClassMatcher(application),
                new MandatoryMethodSensor[]{
                        new MandatoryMethodSensorImpl(onCreate,
                                new StartMethodTransformation(sessionReplayStart,
                                        ParameterInstructionProvider.withThis()))
                }
        );
    }
}
