package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitors web requests through {@link URL#openConnection()}, {@link URLConnection#connect()} and
 * {@link HttpURLConnection#getResponseCode()}.
 */
public class HttpUrlConnectionTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
        List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.URL_SENSOR_KEY, URL.class,
                URL.class.getDeclaredMethod("openConnection"),
                TransformerFactory.callback(classLoader, "openConnection", URL.class)));
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.URL_CONNECTION_SENSOR_KEY, URLConnection.class,
                URLConnection.class.getDeclaredMethod("connect"),
                TransformerFactory.callback(classLoader, "connect", URLConnection.class)));
        instructionSensors.add(TransformerFactory.replaceCalls(UniqueSensorKeys.HTTP_URL_CONNECTION_SENSOR_KEY, HttpURLConnection.class,
                HttpURLConnection.class.getDeclaredMethod("getResponseCode"),
                TransformerFactory.callback(classLoader, "getResponseCode", HttpURLConnection.class)));
        return new DefaultSubTransformer("HttpUrlConnectionTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    }
}
