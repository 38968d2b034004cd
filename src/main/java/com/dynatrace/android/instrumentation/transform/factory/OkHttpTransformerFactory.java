package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors OkHttp 3 web requests: the client builder's {@code build()}, {@code Call.execute()}
 * and {@code Call.enqueue(Callback)}. Their callbacks name OkHttp types, so they live in a class
 * of their own, {@code OkHttpInstrumentorAPI}: {@link #INSTRUMENTOR_API} stays loadable in apps
 * without OkHttp.
 */
public class OkHttpTransformerFactory implements TransformerFactory {

    private static final String CALLBACKS = "com.dynatrace.android.internal.api.OkHttpInstrumentorAPI";

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> builder = Class.forName("okhttp3.OkHttpClient$Builder", false, classLoader);
        Class<?> call = Class.forName("okhttp3.Call", false, classLoader);
        Class<?> callback = Class.forName("okhttp3.Callback", false, classLoader);
        Class<?> callbacks = Class.forName(CALLBACKS, false, classLoader);
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.OK_HTTP_CLIENT_SENSOR_KEY, builder,
                builder.getDeclaredMethod("build"), callbacks.getDeclaredMethod("build", builder)));
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.CALL_SENSOR_KEY, call,
                call.getDeclaredMethod("execute"), callbacks.getDeclaredMethod("execute", call)));
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.CALLBACK_SENSOR_KEY, call,
                call.getDeclaredMethod("enqueue", callback), callbacks.getDeclaredMethod("enqueue", call, callback)));
        return new DefaultSubTransformer("OkHttpTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }

    @Override
    public List<String> mandatoryClasses() {
        return List.of("okhttp3.OkHttpClient");
    }
}
