/*
 * Turns the TARGETS table and the switched-on keys in Sensors into method groups for one
 * DefaultSubTransformer. A row counts only if the app has its class and its key is on. Then every
 * declared method of that class with the row's method name gets its own group, which calls the
 * InstrumentorAPI callback of the same name and parameter types at the method's start. Sensors is
 * filled only through its Builder, which can add keys but never remove them.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reports user actions: at the start of each listener method (clicks, item clicks and
 * selections, menu item clicks, options items, page changes and refreshes) the agent's callback
 * of the same name gets the method's arguments. The support-library and AndroidX listeners are
 * left out where the app lacks them.
 */
public class UserActionTransformerFactory implements TransformerFactory {

    /** Per sensor key: the listener type and its method. */
    private static final String[][] TARGETS = {
            {UniqueSensorKeys.ON_CLICK_LISTENER_SENSOR_KEY, "android.view.View$OnClickListener", "onClick"},
            {UniqueSensorKeys.ON_ITEM_CLICK_LISTENER_SENSOR_KEY, "android.widget.AdapterView$OnItemClickListener", "onItemClick"},
            {UniqueSensorKeys.ON_ITEM_SELECTED_LISTENER_SENSOR_KEY, "android.widget.AdapterView$OnItemSelectedListener", "onItemSelected"},
            {UniqueSensorKeys.ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY, "android.view.MenuItem$OnMenuItemClickListener", "onMenuItemClick"},
            {UniqueSensorKeys.ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY, "android.app.Activity", "onOptionsItemSelected"},
            {UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY, "android.support.v4.view.ViewPager$OnPageChangeListener", "onPageSelected"},
            {UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY, "androidx.viewpager.widget.ViewPager$OnPageChangeListener", "onPageSelected"},
            {UniqueSensorKeys.ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY, "android.support.v4.widget.SwipeRefreshLayout$OnRefreshListener", "onRefresh"},
            {UniqueSensorKeys.ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY, "androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener", "onRefresh"},
    };

    private final Sensors sensors;

    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        for (String[] target : TARGETS) {
            // findClass returns null both for a missing class and for one that fails to link, so
            // such a row is skipped silently.
            Class<?> type = TransformerFactory.findClass(classLoader, target[1]);
            if (type != null && sensors.keys.contains(target[0])) {
                // getDeclaredMethods covers overloads, so two methods of the row's name would give
                // two groups under one key; a class with no method of that name adds nothing.
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(target[2])) {
                        // The callback must take exactly the listener method's parameter types,
                        // e.g. onClick(View) needs onClick(View); if it is missing,
                        // NoSuchMethodException ends generation for all rows.
                        Method callback = TransformerFactory.callback(classLoader, target[2], method.getParameterTypes());
                        // The matcher accepts the listed type itself and all its subtypes,
                        // including abstract ones.
                        methodSensors.add(TransformerFactory.callAtStart(target[0], type::isAssignableFrom, method, callback,
                                ParameterInstructionProvider.withParameters()));
                    }
                }
            }
        }
        // With no row matched, the list stays empty and a transformer without sensors is still
        // returned.
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }

    /** The keys of the listener sensors that are switched on. */
    public static final class Sensors {
        /**
         * This is the builder's own set, not a copy, so switching a key on after build also
         * changes the built Sensors.
         */
        private final Set<String> keys;

        /**
         * Private, so Sensors is only created by Builder.build.
         */
        private Sensors(Set<String> keys) {
            this.keys = keys;
        }

        /** Switches the listener sensors on; all are off until switched on. */
        public static final class Builder {
            private final Set<String> keys = new HashSet<>();

            /**
             * A false flag is a no-op: a key once added stays, so withOnClickListener(true)
             * followed by withOnClickListener(false) leaves the click sensor on. The set drops
             * duplicates.
             */
            private Builder with(boolean on, String... sensorKeys) {
                for (String key : sensorKeys) {
                    if (on) {
                        keys.add(key);
                    }
                }
                return this;
            }

            public Builder withOnClickListener(boolean on) {
                return with(on, UniqueSensorKeys.ON_CLICK_LISTENER_SENSOR_KEY);
            }

            public Builder withOnItemClickListener(boolean on) {
                return with(on, UniqueSensorKeys.ON_ITEM_CLICK_LISTENER_SENSOR_KEY);
            }

            public Builder withOnItemSelectedListener(boolean on) {
                return with(on, UniqueSensorKeys.ON_ITEM_SELECTED_LISTENER_SENSOR_KEY);
            }

            public Builder withOnMenuItemClickListener(boolean on) {
                return with(on, UniqueSensorKeys.ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY);
            }

            /**
             * One switch turns on both the support-library and the AndroidX key;
             * generateTransformer keeps only the rows whose class exists.
             */
            public Builder withOnPageChangeListener(boolean on) {
                return with(on, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY);
            }

            public Builder withOnRefreshListener(boolean on) {
                return with(on, UniqueSensorKeys.ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY, UniqueSensorKeys.ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY);
            }

            /**
             * Its row targets the Activity class rather than a listener interface.
             */
            public Builder withOnOptionsItemSelected(boolean on) {
                return with(on, UniqueSensorKeys.ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY);
            }

            public Sensors build() {
                return new Sensors(keys);
            }
        }
    }
}
