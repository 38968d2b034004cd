package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.Collections;
import java.util.List;

/**
 * Monitors OkHttp 3 web requests: the client builder's {@code build()}, {@code Call.execute()}
 * and {@code Call.enqueue(Callback)}. Their callbacks name OkHttp types, so they live in a class
 * of their own, {@code OkHttpInstrumentorAPI}: {@link #INSTRUMENTOR_API} stays loadable in apps
 * without OkHttp.
 */
public class OkHttpTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> builder = Class.forName("okhttp3.OkHttpClient$Builder", false, classLoader);
        Class<?> call = Class.forName("okhttp3.Call", false, classLoader);
        Class<?> callback = Class.forName("okhttp3.Callback", false, classLoader);
        Class<?> callbacks = Class.forName("com.dynatrace.android.internal.api.OkHttpInstrumentorAPI", false, classLoader);
        return TransformerFactory.callReplacer("OkHttpTransformer", classLoader, warningsAsErrors,
                TransformerFactory.replaceCalls(UniqueSensorKeys.OK_HTTP_CLIENT_SENSOR_KEY, builder,
                        builder.getDeclaredMethod("build"), callbacks.getDeclaredMethod("build", builder)),
                TransformerFactory.replaceCalls(UniqueSensorKeys.CALL_SENSOR_KEY, call,
                        call.getDeclaredMethod("execute"), callbacks.getDeclaredMethod("execute", call)),
                TransformerFactory.replaceCalls(UniqueSensorKeys.CALLBACK_SENSOR_KEY, call,
                        call.getDeclaredMethod("enqueue", callback), callbacks.getDeclaredMethod("enqueue", call, callback)));
    }

    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList("okhttp3.OkHttpClient");
    }
}
