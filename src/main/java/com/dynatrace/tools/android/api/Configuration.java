/*
 * Read-only view of one variant configuration: four booleans at the top level plus ten option
 * objects, each grouping the settings of one feature. VariantConfiguration implements it for the
 * DSL.
 */
package com.dynatrace.tools.android.api;

/** The instrumentation options of one variant configuration, as the DSL sets them. */
public interface Configuration {

    boolean isEnabled();

    StartOptions getAutoStart();

    UserActionOptions getUserActions();

    WebRequestOptions getWebRequests();

    LifecycleOptions getLifecycle();

    HybridOptions getHybridWebView();

    boolean isLocationMonitoring();

    boolean isCrashReporting();

    boolean isUserOptIn();

    AgentBehaviorOptions getAgentBehavior();

    BehavioralEventsOptions getBehavioralEvents();

    DebugOptions getDebug();

    ExcludeOptions getExclude();

    SessionReplayOptions getSessionReplay();
}
