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
 * Replaces calls to WebView.setWebViewClient with InstrumentorAPI.setWebViewClient, so that
 * session replay sees the pages a web view shows. The hybrid-app sensor replaces loadUrl, so both
 * apply.
 */
public class SessionReplayWebViewTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> webView = Class.forName("android.webkit.WebView", false, classLoader);
        Class<?> client = Class.forName("android.webkit.WebViewClient", false, classLoader);
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.SESSION_REPLAY_WEB_VIEW_SENSOR_KEY, webView,
                webView.getDeclaredMethod("setWebViewClient", client),
                TransformerFactory.callback(classLoader, "setWebViewClient", webView, client)));
        return new DefaultSubTransformer("SessionReplayWebViewTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }
}
