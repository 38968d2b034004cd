/*
 * Swaps BaseAdapter.notifyDataSetChanged calls for notifyDataSetChanged(BaseAdapter) in every
 * case. RecyclerView.Adapter.notifyDataSetChanged calls become
 * notifyRecyclerViewDataSetChanged(Object) only when the app has that class.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

/**
 * Replaces the data-set-changed notifications of list adapters (BaseAdapter) and AndroidX
 * RecyclerView adapters with InstrumentorAPI callbacks. The RecyclerView callback takes the
 * adapter as Object; its group is left out without AndroidX.
 */
public class SessionReplayTableReloadTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // BaseAdapter is required: a missing class throws ClassNotFoundException.
        Class<?> baseAdapter = Class.forName("android.widget.BaseAdapter", false, classLoader);
        // Null when the class is missing or fails to link; the ternary below then passes a null
        // group, which callReplacer leaves out.
        Class<?> adapter = TransformerFactory.findClass(classLoader, "androidx.recyclerview.widget.RecyclerView$Adapter");
        // Each replaced method is looked up with no parameters, so only the no-argument
        // notifyDataSetChanged is matched.
        return TransformerFactory.callReplacer("SessionReplayTableReloadTransformer", classLoader, warningsAsErrors,
                TransformerFactory.replaceCalls(UniqueSensorKeys.SESSION_REPLAY_RELOAD_LIST_VIEW_SENSOR_KEY, baseAdapter,
                        baseAdapter.getDeclaredMethod("notifyDataSetChanged"),
                        TransformerFactory.callback(classLoader, "notifyDataSetChanged", baseAdapter)),
                adapter == null ? null : TransformerFactory.replaceCalls(UniqueSensorKeys.SESSION_REPLAY_RELOAD_RECYCLER_VIEW_SENSOR_KEY,
                        adapter, adapter.getDeclaredMethod("notifyDataSetChanged"),
                        TransformerFactory.callback(classLoader, "notifyRecyclerViewDataSetChanged", Object.class)));
    }
}
