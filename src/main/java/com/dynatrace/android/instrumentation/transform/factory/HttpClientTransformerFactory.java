/*
 * Replaces, in one group, each call of HttpClient.execute(HttpUriRequest) made on HttpClient or a
 * subtype with a call of the static callback execute(HttpClient, HttpUriRequest), which takes the
 * receiver as its first argument. The factory lists HttpClient as a mandatory class.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.Collections;
import java.util.List;

/** Monitors web requests through Apache's {@code HttpClient.execute(HttpUriRequest)}. */
public class HttpClientTransformerFactory implements TransformerFactory {

    /**
     * Shared by forName and mandatoryClasses, so both name the same class.
     */
    private static final String HTTP_CLIENT = "org.apache.http.client.HttpClient";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        // HttpClient must resolve through the app's class loader, or ClassNotFoundException ends
        // generation.
        Class<?> httpClient = Class.forName(HTTP_CLIENT, false, classLoader);
        Class<?> request = Class.forName("org.apache.http.client.methods.HttpUriRequest", false, classLoader);
        return TransformerFactory.callReplacer("HttpClientTransformer", classLoader, warningsAsErrors,
                TransformerFactory.replaceCalls(UniqueSensorKeys.HTTP_CLIENT_SENSOR_KEY, httpClient, httpClient.getDeclaredMethod("execute", request),
                        TransformerFactory.callback(classLoader, "execute", httpClient, request)));
    }

    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList(HTTP_CLIENT);
    }
}
