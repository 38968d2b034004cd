/*
 * Builds a lifecycle sub-transformer with one start-of-method group on AndroidX Fragment.onResume,
 * and lists that Fragment class as mandatory.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.filter.NonAbstractClassMatcher;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.Collections;
import java.util.List;

/**
 * Adds a call to InstrumentorAPI.onFragmentResumed, passing the fragment as Object, to onResume
 * of every concrete Fragment subclass (adding the method where a fragment lacks it).
 */
public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    /**
     * Shared by forName and mandatoryClasses, so both name the same class.
     */
    private static final String FRAGMENT = "androidx.fragment.app.Fragment";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> fragment = Class.forName(FRAGMENT, false, classLoader);
        // The extra test drops Fragment itself, so only its subclasses are changed, whatever the
        // non-abstract matcher would accept. The callback is looked up with one Object parameter;
        // getDeclaredMethod matches types exactly, so a callback declared with a Fragment
        // parameter would not be found.
        return new LifecycleSubTransformer("SessionReplayFragmentTransformer", Collections.singletonList(
                TransformerFactory.callAtStart(UniqueSensorKeys.SESSION_REPLAY_FRAGMENT_SENSOR_KEY, new NonAbstractClassMatcher(fragment).and(c -> c != fragment),
                        fragment.getDeclaredMethod("onResume"), TransformerFactory.callback(classLoader, "onFragmentResumed", Object.class),
                        ParameterInstructionProvider.withThis())), warningsAsErrors);
    }

    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList(FRAGMENT);
    }
}
