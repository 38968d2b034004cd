package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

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
        return TransformerFactory.callReplacer("SessionReplayWebViewTransformer", classLoader, warningsAsErrors,
                TransformerFactory.replaceCalls(UniqueSensorKeys.SESSION_REPLAY_WEB_VIEW_SENSOR_KEY, webView,
                        webView.getDeclaredMethod("setWebViewClient", client), TransformerFactory.callback(classLoader, "setWebViewClient", webView, client)));
    }
}
