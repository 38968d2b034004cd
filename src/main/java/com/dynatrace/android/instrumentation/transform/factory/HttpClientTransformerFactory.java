package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors web requests through Apache's {@code HttpClient.execute(HttpUriRequest)}.
 */
public class HttpClientTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        Class<?> httpClient = Class.forName("org.apache.http.client.HttpClient", false, classLoader);
        Class<?> request = Class.forName("org.apache.http.client.methods.HttpUriRequest", false, classLoader);
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.HTTP_CLIENT_SENSOR_KEY, httpClient,
                httpClient.getDeclaredMethod("execute", request),
                TransformerFactory.callback(classLoader, "execute", httpClient, request)));
        return new DefaultSubTransformer("HttpClientTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }

    @Override
    public List<String> mandatoryClasses() {
        return List.of("org.apache.http.client.HttpClient");
    }
}
