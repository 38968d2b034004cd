/*
 * Replaces calls to `setOnCheckedChangeListener` on `RadioGroup` and `CompoundButton` with calls
 * to callbacks named `setOnCheckedChangedListener`. Both sensor groups are built the same way. The
 * widget class and its nested listener interface are loaded through the build's class loader, and
 * the widget's own listener setter is looked up. A callback is then resolved that takes the widget
 * followed by the listener, and the pair is wrapped in a `ReplaceInstructionSensor` under a
 * session replay key. `generateTransformer` combines the two groups into a `DefaultSubTransformer`
 * with instruction sensors only.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SessionReplayCompoundButtonTransformerFactory implements TransformerFactory {

    private static final String RADIO_GROUP = "android.widget.RadioGroup";
    /**
     * Nested interfaces need the binary name with `$`; a dotted name would make `Class.forName`
     * throw `ClassNotFoundException`.
     */
    private static final String RADIO_GROUP_ON_CHECKED_CHANGED_LISTENER = "android.widget.RadioGroup$OnCheckedChangeListener";

    private static final String COMPOUND_BUTTON = "android.widget.CompoundButton";
    private static final String COMPOUND_BUTTON_ON_CHECKED_CHANGED_LISTENER = "android.widget.CompoundButton$OnCheckedChangeListener";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader,
                                              boolean warningsAsErrors) throws Exception {
        // Holds the radio group sensors first and the compound button sensors second; a failure in
        // either builder aborts the whole transformer.
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();

        instructionSensors.add(generateOnRadioGroupCheckedSensors(classLoader));
        instructionSensors.add(generateCompoundButtonCheckedSensors(classLoader));

        // The empty list is passed in the position after the instruction sensors, so this
        // transformer contributes only call-site replacements.
        return new DefaultSubTransformer("CompoundButtonTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }

    /**
     * Loading uses false for initialization, so static initializers of the Android classes are not
     * run at build time.
     */
    private SensorGroup<InstructionSensor> generateOnRadioGroupCheckedSensors(ClassLoader classLoader) throws ClassNotFoundException,
            NoSuchMethodException {
        Class<?> radioGroup = Class.forName(RADIO_GROUP, false, classLoader);
        Class<?> listener = Class.forName(RADIO_GROUP_ON_CHECKED_CHANGED_LISTENER, false, classLoader);

        // Only the setter declared directly on `RadioGroup` with the listener parameter is
        // accepted; otherwise `NoSuchMethodException` propagates.
        Method setOnCheckedChanged = radioGroup.getDeclaredMethod("setOnCheckedChangeListener", listener);

        // The callback's parameters are the widget followed by the original argument, so the
        // replacement receives the receiver object plus the listener.
        Method instr_setOnCheckedChanged = TransformerFactory.callback(classLoader, "setOnCheckedChangedListener", radioGroup, listener);

        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_RADIO_GROUP_SENSOR_KEY, radioGroup,
                new InstructionSensor[]{
                        new ReplaceInstructionSensor(setOnCheckedChanged, instr_setOnCheckedChanged)
                });
    }

    /**
     * Mirrors the radio group builder but targets `CompoundButton` and its own
     * `OnCheckedChangeListener` type.
     */
    private SensorGroup<InstructionSensor> generateCompoundButtonCheckedSensors(ClassLoader classLoader) throws ClassNotFoundException,
            NoSuchMethodException {
        Class<?> compoundButton = Class.forName(COMPOUND_BUTTON, false, classLoader);
        Class<?> listener = Class.forName(COMPOUND_BUTTON_ON_CHECKED_CHANGED_LISTENER, false, classLoader);

        Method setOnCheckedChanged = compoundButton.getDeclaredMethod("setOnCheckedChangeListener", listener);

        Method instr_setOnCheckedChanged = TransformerFactory.callback(classLoader, "setOnCheckedChangedListener", compoundButton, listener);

        // Uses a distinct key from the radio group sensor so the two groups can be told apart.
        return new SensorGroupImpl<>(UniqueSensorKeys.SESSION_REPLAY_COMPOUND_BUTTON_SENSOR_KEY, compoundButton,
                new InstructionSensor[]{
                        new ReplaceInstructionSensor(setOnCheckedChanged, instr_setOnCheckedChanged)
                });
    }
}
