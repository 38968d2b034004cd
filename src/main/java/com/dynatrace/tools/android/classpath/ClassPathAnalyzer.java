package com.dynatrace.tools.android.classpath;

import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.tools.android.InstrumentationException;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/** Checks that the class path of an instrumentation run holds what the sensors call into. */
public class ClassPathAnalyzer {

    private final URLClassLoader classLoader;

    public ClassPathAnalyzer(URLClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * @throws InstrumentationException naming what is missing: the Android framework, the agent,
     * or, with session replay, the replay agent
     */
    public void verifyClassPath(boolean sessionReplay) {
        List<String> missing = new ArrayList<>();
        if (TransformerFactory.findClass(classLoader, "android.app.Application") == null) {
            missing.add("the Android framework (android.jar)");
        }
        if (TransformerFactory.findClass(classLoader, TransformerFactory.INSTRUMENTOR_API) == null) {
            missing.add("the Dynatrace agent (com.dynatrace.agent:agent-android)");
        }
        if (sessionReplay && TransformerFactory.findClass(classLoader, "com.dynatrace.android.app.Application") == null) {
            missing.add("the Dynatrace session replay agent (com.dynatrace.agent:android-replay-agent)");
        }
        if (!missing.isEmpty()) {
            throw new InstrumentationException("The class path of the instrumentation lacks " + String.join(" and ", missing));
        }
    }
}
