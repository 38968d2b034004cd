package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;

import java.lang.reflect.Method;

/** Starts the agent at the start of a method, with the parameters of the build script. */
public class AutoStartTransformation extends StartMethodTransformation {

    /**
     * @param startup the agent's start-up callback: (Application, application id, URL, whether the URL is a beacon URL)
     */
    public AutoStartTransformation(Method startup, BuilderConfiguration configuration) {
        super(startup, ParameterInstructionProvider.withThis(
                configuration.applicationId, configuration.url, configuration.isSaas));
    }

    /**
     * The agent's start-up parameters: the application id, and the beacon URL or, where
     * {@code isSaas} is false, the agent path.
     */
    public static class BuilderConfiguration {
        private final String applicationId;
        private final String url;
        private final boolean isSaas;

        public BuilderConfiguration(String applicationId, String url, boolean isSaas) {
            this.applicationId = applicationId;
            this.url = url;
            this.isSaas = isSaas;
        }
    }
}
