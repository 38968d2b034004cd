package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors hybrid apps: the pages a {@code WebView} loads and the cookies a {@code CookieManager}
 * accepts.
 */
public class HybridAppTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> webView = Class.forName("android.webkit.WebView", false, classLoader);
        Class<?> cookieManager = Class.forName("android.webkit.CookieManager", false, classLoader);
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.WEB_VIEW_SENSOR_KEY, webView,
                webView.getDeclaredMethod("loadUrl", String.class),
                TransformerFactory.callback(classLoader, "loadUrl", webView, String.class)));
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.COOKIE_MANAGER_SENSOR_KEY, cookieManager,
                cookieManager.getDeclaredMethod("setAcceptCookie", boolean.class),
                TransformerFactory.callback(classLoader, "setAcceptCookie", cookieManager, boolean.class)));
        return new DefaultSubTransformer("HybridAppTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }
}
