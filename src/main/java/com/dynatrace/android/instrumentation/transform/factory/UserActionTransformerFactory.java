package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports user actions: at the start of each listener method (clicks, item clicks and
 * selections, menu item clicks, options items, page changes and refreshes) the agent's callback
 * of the same name gets the method's arguments. The support-library and AndroidX listeners are
 * left out where the app lacks them.
 */
public class UserActionTransformerFactory implements TransformerFactory {

    private static final Logger logger = LoggerFactory.getLogger("UserActionTransformerFactory");

    private final Sensors sensors;

    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        if (sensors.onClickListener) {
            add(methodSensors, classLoader, UniqueSensorKeys.ON_CLICK_LISTENER_SENSOR_KEY, "android.view.View$OnClickListener", "onClick");
        }
        if (sensors.onItemClickListener) {
            add(methodSensors, classLoader, UniqueSensorKeys.ON_ITEM_CLICK_LISTENER_SENSOR_KEY, "android.widget.AdapterView$OnItemClickListener", "onItemClick");
        }
        if (sensors.onItemSelectedListener) {
            add(methodSensors, classLoader, UniqueSensorKeys.ON_ITEM_SELECTED_LISTENER_SENSOR_KEY, "android.widget.AdapterView$OnItemSelectedListener", "onItemSelected");
        }
        if (sensors.onMenuItemClickListener) {
            add(methodSensors, classLoader, UniqueSensorKeys.ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY, "android.view.MenuItem$OnMenuItemClickListener", "onMenuItemClick");
        }
        if (sensors.onOptionsItemSelected) {
            add(methodSensors, classLoader, UniqueSensorKeys.ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY, "android.app.Activity", "onOptionsItemSelected");
        }
        if (sensors.onPageChangeListener) {
            add(methodSensors, classLoader, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY, "android.support.v4.view.ViewPager$OnPageChangeListener", "onPageSelected");
            add(methodSensors, classLoader, UniqueSensorKeys.ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY, "androidx.viewpager.widget.ViewPager$OnPageChangeListener", "onPageSelected");
        }
        if (sensors.onRefreshListener) {
            add(methodSensors, classLoader, UniqueSensorKeys.ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY, "android.support.v4.widget.SwipeRefreshLayout$OnRefreshListener", "onRefresh");
            add(methodSensors, classLoader, UniqueSensorKeys.ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY, "androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener", "onRefresh");
        }
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
    }

    /**
     * Adds the group of one listener method, unless its type is not on the class path.
     */
    private static void add(List<SensorGroup<MandatoryMethodSensor>> groups, ClassLoader classLoader,
                            String key, String typeName, String methodName) throws NoSuchMethodException {
        Class<?> type;
        try {
            type = Class.forName(typeName, false, classLoader);
        } catch (ClassNotFoundException e) {
            logger.debug("{} is not on the class path", typeName);
            return;
        }
        Method target = null;
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                target = method;
            }
        }
        if (target == null) {
            throw new NoSuchMethodException(typeName + "." + methodName);
        }
        Method callback;
        try {
            callback = TransformerFactory.callback(classLoader, methodName, target.getParameterTypes());
        } catch (ClassNotFoundException e) {
            throw new NoSuchMethodException(INSTRUMENTOR_API + "." + methodName);
        }
        groups.add(new SensorGroupImpl<>(key, type, new MandatoryMethodSensor[]{
                new MandatoryMethodSensorImpl(target, new StartMethodTransformation(callback, ParameterInstructionProvider.withParameters()))
        }));
    }

    /**
     * Which listener sensors are switched on.
     */
    public static final class Sensors {
        private final boolean onClickListener;
        private final boolean onItemClickListener;
        private final boolean onItemSelectedListener;
        private final boolean onMenuItemClickListener;
        private final boolean onPageChangeListener;
        private final boolean onRefreshListener;
        private final boolean onOptionsItemSelected;

        private Sensors(Builder builder) {
            this.onClickListener = builder.onClickListener;
            this.onItemClickListener = builder.onItemClickListener;
            this.onItemSelectedListener = builder.onItemSelectedListener;
            this.onMenuItemClickListener = builder.onMenuItemClickListener;
            this.onPageChangeListener = builder.onPageChangeListener;
            this.onRefreshListener = builder.onRefreshListener;
            this.onOptionsItemSelected = builder.onOptionsItemSelected;
        }

        /**
         * Switches the listener sensors on or off; all are off until switched on.
         */
        public static final class Builder {
            private boolean onClickListener;
            private boolean onItemClickListener;
            private boolean onItemSelectedListener;
            private boolean onMenuItemClickListener;
            private boolean onPageChangeListener;
            private boolean onRefreshListener;
            private boolean onOptionsItemSelected;

            public Builder withOnClickListener(boolean value) {
                this.onClickListener = value;
                return this;
            }

            public Builder withOnItemClickListener(boolean value) {
                this.onItemClickListener = value;
                return this;
            }

            public Builder withOnItemSelectedListener(boolean value) {
                this.onItemSelectedListener = value;
                return this;
            }

            public Builder withOnMenuItemClickListener(boolean value) {
                this.onMenuItemClickListener = value;
                return this;
            }

            public Builder withOnPageChangeListener(boolean value) {
                this.onPageChangeListener = value;
                return this;
            }

            public Builder withOnRefreshListener(boolean value) {
                this.onRefreshListener = value;
                return this;
            }

            public Builder withOnOptionsItemSelected(boolean value) {
                this.onOptionsItemSelected = value;
                return this;
            }

            public Sensors build() {
                return new Sensors(this);
            }
        }
    }
}
