/*
 * Redirects two kinds of calls in one call-replacing sub-transformer: WebView.loadUrl(String)
 * calls become loadUrl(WebView, String), and CookieManager.setAcceptCookie(boolean) calls become
 * setAcceptCookie(CookieManager, boolean). Each replacement takes the receiver first.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

/**
 * Monitors hybrid apps: the pages a {@code WebView} loads and the cookies a {@code CookieManager}
 * accepts.
 */
public class HybridAppTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Both classes are required here: unlike lookups through findClass, a missing one throws
        // ClassNotFoundException and no transformer is built.
        Class<?> webView = Class.forName("android.webkit.WebView", false, classLoader);
        Class<?> cookieManager = Class.forName("android.webkit.CookieManager", false, classLoader);
        // Only the one-argument loadUrl overload is matched.
        return TransformerFactory.callReplacer("HybridAppTransformer", classLoader, warningsAsErrors,
                TransformerFactory.replaceCalls(UniqueSensorKeys.WEB_VIEW_SENSOR_KEY, webView, webView.getDeclaredMethod("loadUrl", String.class),
                        TransformerFactory.callback(classLoader, "loadUrl", webView, String.class)),
                TransformerFactory.replaceCalls(UniqueSensorKeys.COOKIE_MANAGER_SENSOR_KEY, cookieManager,
                        cookieManager.getDeclaredMethod("setAcceptCookie", boolean.class),
                        TransformerFactory.callback(classLoader, "setAcceptCookie", cookieManager, boolean.class)));
    }
}
