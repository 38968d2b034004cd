/*
 * Assembles one call-replacing sub-transformer from three groups. The list-view group is always
 * built and fails generation if its classes are missing. The two AndroidX groups come from
 * androidX, which yields null for a missing view or listener class, so that callReplacer drops the
 * group.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

/**
 * Replaces the calls that set scroll listeners on list views (AbsListView.setOnScrollListener),
 * AndroidX RecyclerView (addOnScrollListener) and NestedScrollView (setOnScrollChangeListener)
 * with InstrumentorAPI callbacks of the same name. The AndroidX callbacks take their arguments as
 * Object, so that InstrumentorAPI loads in apps without AndroidX; their groups are left out there.
 */
public class SessionReplayScrollTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // The $ form is the binary name of the nested listener interface, which Class.forName
        // needs.
        Class<?> listView = Class.forName("android.widget.AbsListView", false, classLoader);
        Class<?> listener = Class.forName("android.widget.AbsListView$OnScrollListener", false, classLoader);
        // The list-view callback is typed (AbsListView, OnScrollListener), not Object like the
        // AndroidX ones.
        return TransformerFactory.callReplacer("SessionReplayScrollTransformer", classLoader, warningsAsErrors,
                TransformerFactory.replaceCalls(UniqueSensorKeys.SESSION_REPLAY_LIST_VIEW_SCROLL_SENSOR_KEY, listView,
                        listView.getDeclaredMethod("setOnScrollListener", listener),
                        TransformerFactory.callback(classLoader, "setOnScrollListener", listView, listener)),
                androidX(classLoader, UniqueSensorKeys.SESSION_REPLAY_RECYCLER_VIEW_SCROLL_SENSOR_KEY,
                        "androidx.recyclerview.widget.RecyclerView", "addOnScrollListener", "$OnScrollListener"),
                androidX(classLoader, UniqueSensorKeys.SESSION_REPLAY_NESTED_SV_SCROLL_SENSOR_KEY,
                        "androidx.core.widget.NestedScrollView", "setOnScrollChangeListener", "$OnScrollChangeListener"));
    }

    /**
     * The listener class name is the view name plus the suffix, e.g.
     * androidx.core.widget.NestedScrollView and $OnScrollChangeListener give
     * androidx.core.widget.NestedScrollView$OnScrollChangeListener.
     */
    private static SensorGroup<InstructionSensor> androidX(ClassLoader classLoader, String key, String viewName, String methodName,
                                                           String listenerSuffix) throws NoSuchMethodException, ClassNotFoundException {
        Class<?> view = TransformerFactory.findClass(classLoader, viewName);
        Class<?> listener = TransformerFactory.findClass(classLoader, viewName + listenerSuffix);
        // When both classes exist, the view method and the (Object, Object) callback of the same
        // name must exist too, or NoSuchMethodException is thrown instead of returning null. The
        // replaced method is looked up with the exact listener type.
        return view == null || listener == null ? null : TransformerFactory.replaceCalls(key, view,
                view.getDeclaredMethod(methodName, listener), TransformerFactory.callback(classLoader, methodName, Object.class, Object.class));
    }
}
