/*
 * Combines three groups in one call-replacing sub-transformer, one per monitored method. Each
 * replacement is a static callback of the same name whose single parameter is the receiver type,
 * so an instance call such as conn.connect() becomes connect(conn). The java.net types are the
 * plugin's own classes, not looked up through the class loader; only the callbacks are found
 * through it.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Monitors web requests through {@link URL#openConnection()}, {@link URLConnection#connect()} and
 * {@link HttpURLConnection#getResponseCode()}.
 */
public class HttpUrlConnectionTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // Any missing callback throws NoSuchMethodException and no group is built.
        return TransformerFactory.callReplacer("HttpUrlConnectionTransformer", classLoader, warningsAsErrors,
                TransformerFactory.replaceCalls(UniqueSensorKeys.URL_SENSOR_KEY, URL.class, URL.class.getDeclaredMethod("openConnection"),
                        TransformerFactory.callback(classLoader, "openConnection", URL.class)),
                TransformerFactory.replaceCalls(UniqueSensorKeys.URL_CONNECTION_SENSOR_KEY, URLConnection.class,
                        URLConnection.class.getDeclaredMethod("connect"), TransformerFactory.callback(classLoader, "connect", URLConnection.class)),
                TransformerFactory.replaceCalls(UniqueSensorKeys.HTTP_URL_CONNECTION_SENSOR_KEY, HttpURLConnection.class,
                        HttpURLConnection.class.getDeclaredMethod("getResponseCode"),
                        TransformerFactory.callback(classLoader, "getResponseCode", HttpURLConnection.class)));
    }
}
