/*
 * Adds one group to a lifecycle sub-transformer that calls onApplicationCreate(Application) at the
 * start of Application.onCreate, in the subclasses the non-abstract matcher accepts, passing this
 * as the only argument.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.filter.NonAbstractClassMatcher;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.Collections;

/**
 * Monitors the application's start: {@code onCreate} of every concrete {@code Application}
 * subclass calls the agent first.
 */
public class LifecycleTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> application = Class.forName("android.app.Application", false, classLoader);
        // withThis with no arguments passes only the receiver, which matches the callback's single
        // Application parameter; a callback with another signature makes callback throw
        // NoSuchMethodException.
        return new LifecycleSubTransformer("LifecycleTransformer", Collections.singletonList(
                TransformerFactory.callAtStart(UniqueSensorKeys.APPLICATION_SENSOR_KEY, new NonAbstractClassMatcher(application),
                        application.getDeclaredMethod("onCreate"), TransformerFactory.callback(classLoader, "onApplicationCreate", application),
                        ParameterInstructionProvider.withThis())), warningsAsErrors);
    }
}
