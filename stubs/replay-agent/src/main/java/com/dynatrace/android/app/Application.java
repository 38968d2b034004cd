package com.dynatrace.android.app;

/**
 * Stand-in for the session replay agent: the instrumentation only checks that this class is on
 * the app's class path.
 */
public final class Application {

    private Application() {
    }
}
