package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the data-set-changed notifications of list adapters (BaseAdapter) and AndroidX
 * RecyclerView adapters with InstrumentorAPI callbacks. The RecyclerView callback takes the
 * adapter as Object; its group is left out without AndroidX.
 */
public class SessionReplayTableReloadTransformerFactory implements TransformerFactory {

    private static final String RECYCLER_VIEW_ADAPTER = "androidx.recyclerview.widget.RecyclerView$Adapter";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> baseAdapter = Class.forName("android.widget.BaseAdapter", false, classLoader);
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.SESSION_REPLAY_RELOAD_LIST_VIEW_SENSOR_KEY, baseAdapter,
                baseAdapter.getDeclaredMethod("notifyDataSetChanged"),
                TransformerFactory.callback(classLoader, "notifyDataSetChanged", baseAdapter)));
        try {
            Class<?> adapter = Class.forName(RECYCLER_VIEW_ADAPTER, false, classLoader);
            instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.SESSION_REPLAY_RELOAD_RECYCLER_VIEW_SENSOR_KEY, adapter,
                    adapter.getDeclaredMethod("notifyDataSetChanged"),
                    TransformerFactory.callback(classLoader, "notifyRecyclerViewDataSetChanged", Object.class)));
        } catch (ClassNotFoundException e) {
            // no AndroidX RecyclerView in this app
        }
        return new DefaultSubTransformer("SessionReplayTableReloadTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }
}
