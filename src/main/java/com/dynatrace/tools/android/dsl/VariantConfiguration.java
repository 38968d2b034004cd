/*
 * Binds one named block of the configurations container to the Configuration interface: four
 * top-level booleans plus ten option objects. Each option object is created in the injected
 * constructor and exposed twice, through a getter and through a method that runs an Action on that
 * same object. The variant filter is stored here but is not part of Configuration.
 * VariantConfigurationUtil picks a configuration per variant name and copies one through the
 * name-only constructor.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.BehavioralEventsOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.LifecycleSensors;
import com.dynatrace.tools.android.api.SessionReplayOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.UserActionSensors;
import com.dynatrace.tools.android.api.WebRequestOptions;
import com.dynatrace.tools.android.api.WebRequestSensors;

import java.io.Serializable;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * One named configuration of the {@code dynatrace { configurations { … } }} block. Its option
 * blocks are created through Gradle's instantiator, so that the build script can set each option
 * in the {@code name value} form.
 */
public class VariantConfiguration implements Configuration, Serializable {

    /**
     * The container key. It is final and set once by either constructor.
     */
    private final String name;
    /**
     * Has no default and stays null until the build script sets it.
     */
    private String variantFilter;
    /**
     * Top-level defaults: the configuration and crash reporting start on, while location
     * monitoring and user opt-in start off.
     */
    private boolean enabled = true;
    private boolean locationMonitoring = false;
    private boolean crashReporting = true;
    private boolean userOptIn = false;
    /**
     * The option fields are not final, and the name-only constructor leaves them null. An instance
     * built that way must be filled before any getter or block method is used.
     */
    private StartOptions autoStart;
    private UserActionOptions userActions;
    private WebRequestOptions webRequests;
    private LifecycleOptions lifecycle;
    private HybridOptions hybridWebView;
    private AgentBehaviorOptions agentBehavior;
    private BehavioralEventsOptions behavioralEvents;
    private DebugOptions debug;
    private ExcludeOptions exclude;
    private SessionReplayOptions sessionReplay;

    /**
     * The container factory in DynatraceExtension calls this through the instantiator, passing the
     * name and the instantiator itself.
     */
    @Inject
    public VariantConfiguration(String name, Instantiator instantiator) {
        // Delegating first sets the final name, so the other fields keep their declared defaults
        // before the option objects are created below.
        this(name);
        autoStart = instantiator.newInstance(StartOptions.class);
        // The sensor objects are created separately and handed to the options' injected
        // constructors, so each configuration owns its own sensors instead of sharing them.
        userActions = instantiator.newInstance(UserActionOptions.class, instantiator.newInstance(UserActionSensors.class));
        webRequests = instantiator.newInstance(WebRequestOptions.class, instantiator.newInstance(WebRequestSensors.class));
        lifecycle = instantiator.newInstance(LifecycleOptions.class, instantiator.newInstance(LifecycleSensors.class));
        hybridWebView = instantiator.newInstance(HybridOptions.class);
        agentBehavior = instantiator.newInstance(AgentBehaviorOptions.class);
        behavioralEvents = instantiator.newInstance(BehavioralEventsOptions.class);
        debug = instantiator.newInstance(DebugOptions.class);
        exclude = instantiator.newInstance(ExcludeOptions.class);
        sessionReplay = instantiator.newInstance(SessionReplayOptions.class);
    }

    /** An empty configuration for {@link VariantConfigurationUtil#copy}, which fills in every field. */
    VariantConfiguration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no filter was set.
     */
    public String getVariantFilter() {
        return variantFilter;
    }

    public void setVariantFilter(String variantFilter) {
        this.variantFilter = variantFilter;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isLocationMonitoring() {
        return locationMonitoring;
    }

    public void setLocationMonitoring(boolean locationMonitoring) {
        this.locationMonitoring = locationMonitoring;
    }

    @Override
    public boolean isCrashReporting() {
        return crashReporting;
    }

    public void setCrashReporting(boolean crashReporting) {
        this.crashReporting = crashReporting;
    }

    @Override
    public boolean isUserOptIn() {
        return userOptIn;
    }

    public void setUserOptIn(boolean userOptIn) {
        this.userOptIn = userOptIn;
    }

    @Override
    public StartOptions getAutoStart() {
        return autoStart;
    }

    /**
     * Runs the build script's block against the existing object. Every block method below works
     * the same way, so repeated blocks add to earlier settings instead of starting from defaults.
     */
    public void autoStart(Action<? super StartOptions> action) {
        action.execute(autoStart);
    }

    @Override
    public UserActionOptions getUserActions() {
        return userActions;
    }

    public void userActions(Action<? super UserActionOptions> action) {
        action.execute(userActions);
    }

    @Override
    public WebRequestOptions getWebRequests() {
        return webRequests;
    }

    public void webRequests(Action<? super WebRequestOptions> action) {
        action.execute(webRequests);
    }

    @Override
    public LifecycleOptions getLifecycle() {
        return lifecycle;
    }

    public void lifecycle(Action<? super LifecycleOptions> action) {
        // Inside this block, the lifecycle sensors method edits the sensors object created in the
        // constructor.
        action.execute(lifecycle);
    }

    @Override
    public HybridOptions getHybridWebView() {
        return hybridWebView;
    }

    public void hybridWebView(Action<? super HybridOptions> action) {
        action.execute(hybridWebView);
    }

    @Override
    public AgentBehaviorOptions getAgentBehavior() {
        return agentBehavior;
    }

    public void agentBehavior(Action<? super AgentBehaviorOptions> action) {
        action.execute(agentBehavior);
    }

    @Override
    public BehavioralEventsOptions getBehavioralEvents() {
        return behavioralEvents;
    }

    public void behavioralEvents(Action<? super BehavioralEventsOptions> action) {
        action.execute(behavioralEvents);
    }

    @Override
    public DebugOptions getDebug() {
        return debug;
    }

    public void debug(Action<? super DebugOptions> action) {
        action.execute(debug);
    }

    @Override
    public ExcludeOptions getExclude() {
        // Returns the live object, so later calls made on it still change this configuration.
        return exclude;
    }

    public void exclude(Action<? super ExcludeOptions> action) {
        // Across repeated exclude blocks, filters accumulate, while each packages, classes or
        // methods call replaces its whole list.
        action.execute(exclude);
    }

    @Override
    public SessionReplayOptions getSessionReplay() {
        return sessionReplay;
    }

    public void sessionReplay(Action<? super SessionReplayOptions> action) {
        // Edits the same session replay object that getSessionReplay returns, whose switch starts
        // off.
        action.execute(sessionReplay);
    }
}
