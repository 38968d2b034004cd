/*
 * Inserts agent calls at the start of onCreate in the Application subclasses that the non-abstract
 * matcher accepts. A group calling applyPresetConfiguration with the application and the preset
 * entries is always added. Only when a start-up configuration is given is a group running
 * AutoStartTransformation with the startup callback added, and it is added first. Both groups
 * target the same onCreate method and go, in that list order, to one LifecycleSubTransformer.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.sensor.filter.NonAbstractClassMatcher;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the agent's configuration into {@code onCreate} of every concrete {@code Application}
 * subclass: the preset values, and with auto start the agent's start-up.
 */
public class AgentConfigurationTransformerFactory implements TransformerFactory {

    private final AutoStartTransformation.BuilderConfiguration builderConfiguration;
    private final PresetConfiguration presetConfiguration;

    /** @param builderConfiguration the start-up parameters, or null without auto start */
    public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfiguration,
                                                PresetConfiguration presetConfiguration) {
        this.builderConfiguration = builderConfiguration;
        this.presetConfiguration = presetConfiguration;
    }

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Loading with initialize false keeps Application's static initializers from running; a
        // missing class throws ClassNotFoundException out of this method.
        Class<?> application = Class.forName("android.app.Application", false, classLoader);
        Method onCreate = application.getDeclaredMethod("onCreate");
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        // Each call goes before those inserted earlier: the start-up is inserted first, so that
        // the preset comes before it.
        if (builderConfiguration != null) {
            // The startup callback must be declared with exactly (Application, String, String,
            // boolean); otherwise getDeclaredMethod throws NoSuchMethodException and no
            // transformer is built.
            Method startup = TransformerFactory.callback(classLoader, "startup", application, String.class, String.class, boolean.class);
            methodSensors.add(new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_BUILDER_SENSOR, new NonAbstractClassMatcher(application),
                    new MandatoryMethodSensor[]{new MandatoryMethodSensorImpl(onCreate, new AutoStartTransformation(startup, builderConfiguration))}));
        }
        // presetConfiguration is read here on every path, so it must not be null. The Object cast
        // passes the entries array as one argument after this, instead of letting the array stand
        // for the varargs array itself.
        methodSensors.add(TransformerFactory.callAtStart(UniqueSensorKeys.CONFIGURATION_PRESET_SENSOR, new NonAbstractClassMatcher(application),
                onCreate, TransformerFactory.callback(classLoader, "applyPresetConfiguration", application, String[].class),
                ParameterInstructionProvider.withThis((Object) presetConfiguration.toEntries())));
        return new LifecycleSubTransformer("AgentConfigurationTransformer", methodSensors, warningsAsErrors);
    }
}
