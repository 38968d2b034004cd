/*
 * Turns the plugin's `Configuration` into an instrumentor for one variant.
 * `selectTransformerFactories` picks the transformers enabled by the options: user actions, web
 * requests (per client library), hybrid web views, location and session replay. Lifecycle and
 * agent-configuration factories are always included. The agent-configuration factory carries the
 * auto-start settings from `generateBuilderConfiguration` and the runtime presets from
 * `generatePresetConfiguration`. `generateVariantSpecificInstrumentor` combines the factories with
 * the class loader, exclusion manager and debug flags into an `Instrumentor`.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayCompoundButtonTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.BehavioralEventsOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.UserActionSensors;
import com.dynatrace.tools.android.api.WebRequestOptions;
import com.dynatrace.tools.android.api.WebRequestSensors;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class delivers the configured Instrumentor, as {@link Configuration} contains each option which can be configured using the build.gradle file.
 */
public class InstrumentorConfigurator
{

    /**
     * The logger name is a fixed string rather than the class name.
     */
    private static final Logger logger = LoggerFactory.getLogger("InstrumentorConfigurator");

    /**
     * Source of every option read below; it is read on each call, not copied.
     */
    private final Configuration configuration;
    /**
     * Passed unchanged to the instrumentor to decide which classes are skipped.
     */
    private final ExclusionManager exclusionManager;
    /**
     * Only forwarded to the preset configuration, where it reaches the agent.
     */
    private final InstrumentationFlavor instrumentationFlavor;

    public InstrumentorConfigurator(Configuration configuration, ExclusionManager exclusionManager, InstrumentationFlavor instrumentationFlavor)
    {
        this.configuration = configuration;
        this.exclusionManager = exclusionManager;
        this.instrumentationFlavor = instrumentationFlavor;
    }

    /**
     * From the previously defined set of configuration, the desired subset of {@link TransformerFactory} is returned
     */
    public List<TransformerFactory> selectTransformerFactories()
    {
        final UserActionOptions userActionOptions = configuration.getUserActions();
        final HybridOptions hybridOptions = configuration.getHybridWebView();
        final WebRequestOptions webRequestOptions = configuration.getWebRequests();
        final List<TransformerFactory> factories = new ArrayList<>();

        // With user actions disabled no listener sensors are instrumented, although the action
        // timing options still reach the presets.
        if (!userActionOptions.isEnabled())
        {
            logger.debug("Deactivate instrumentation for user action monitoring");
        } else
        {
            final UserActionSensors sensors = userActionOptions.getSensors();
            // Each listener kind is switched on or off on its own; a disabled sensor is simply
            // built with false.
            factories.add(new UserActionTransformerFactory(
                    new UserActionTransformerFactory.Sensors.Builder()
                            .withOnClickListener(sensors.isClick())
                            .withOnItemClickListener(sensors.isItemClick())
                            .withOnItemSelectedListener(sensors.isItemSelect())
                            .withOnMenuItemClickListener(sensors.isMenuClick())
                            .withOnPageChangeListener(sensors.isPageChange())
                            .withOnRefreshListener(sensors.isRefresh())
                            .withOnOptionsItemSelected(sensors.isOptionSelect())
                            .build()
            ));
        }

        // Disabling web requests skips all three client factories, whatever the individual sensor
        // flags say.
        if (!webRequestOptions.isEnabled())
        {
            logger.debug("Deactivate instrumentation for web request monitoring");
        } else
        {
            final WebRequestSensors sensors = webRequestOptions.getSensors();
            if (sensors.isHttpUrlConnection())
            {
                // The three client factories are independent, so any mix of them can be enabled.
                factories.add(new HttpUrlConnectionTransformerFactory());
            } else
            {
                logger.debug("Deactivate instrumentation for HttpURLConnection web requests");
            }
            if (sensors.isOkHttp())
            {
                factories.add(new OkHttpTransformerFactory());
            } else
            {
                logger.debug("Deactivate instrumentation for OkHttp web requests");
            }
            if (sensors.isHttpClient())
            {
                factories.add(new HttpClientTransformerFactory());
            } else
            {
                logger.debug("Deactivate instrumentation for HttpClient web requests");
            }
        }

        // Added in every case; the lifecycle enabled flag and its sensors only reach the agent
        // through the presets.
        factories.add(new LifecycleTransformerFactory());

        if (hybridOptions.isEnabled())
        {
            factories.add(new HybridAppTransformerFactory());
        } else
        {
            logger.debug("Deactivate instrumentation for hybrid web view monitoring");
        }

        if (configuration.isLocationMonitoring())
        {
            factories.add(new LocationTransformerFactory());
        } else
        {
            logger.debug("Deactivate instrumentation for location monitoring");
        }

        // Always added; receives null as the auto-start part when auto start is disabled.
        factories.add(new AgentConfigurationTransformerFactory(generateBuilderConfiguration(), generatePresetConfiguration()));

        // Session replay adds six factories together; none of them can be enabled on its own.
        if (configuration.getSessionReplay().isEnabled()) {
            logger.debug("Activate instrumentation for session replay");

            factories.add(new ServiceInitializationTransformerFactory());
            factories.add(new SessionReplayWebViewTransformerFactory());
            factories.add(new SessionReplayScrollTransformerFactory());
            factories.add(new SessionReplayTableReloadTransformerFactory());
            factories.add(new SessionReplayFragmentTransformerFactory());
            factories.add(new SessionReplayCompoundButtonTransformerFactory());
        }

        // Never empty: it contains at least the lifecycle and agent-configuration factories.
        return factories;
    }

    /**
     * To support AutoStart, we need to initialize our agent inside the {@link android.app.Application} class (or a subclass).
     *
     * Therefore an appId and beaconURL needs to be supplied.
     * If no beaconURL is specified, the agentPath will be used instead.
     * @return the configuration for the AutoStartTransformer.
     */
    AutoStartTransformation.BuilderConfiguration generateBuilderConfiguration() {
        // Only the enabled flag, application id, beacon URL and agent path are read here.
        final StartOptions startOptions = configuration.getAutoStart();

        if (!startOptions.isEnabled()) {
            // Callers receive null, not an empty object, when auto start is off.
            return null;
        }

        // A beacon URL takes precedence: when both it and an agent path are set, the beacon URL is
        // used and the flag is true; with only an agent path, that path is used and the flag is
        // false.
        final boolean isSaas = (startOptions.getBeaconUrl() != null);

        return new AutoStartTransformation.BuilderConfiguration(
                startOptions.getApplicationId(),
                (isSaas ? startOptions.getBeaconUrl() : startOptions.getAgentPath()),
                isSaas
        );
    }


    /**
     * parses the configuration of the plugin and translates it to the PresetConfiguration, which can be used by the Agent.
     * @return parsed config.
     */
    PresetConfiguration generatePresetConfiguration() {
        // Sending in the background is always preset to false; it is not taken from any option.
        final PresetConfiguration.Builder builder = new PresetConfiguration.Builder()
                .withWebRequestTiming(configuration.getWebRequests().isEnabled())
                .withCrashReporting(configuration.isCrashReporting())
                .withUserOptIn(configuration.isUserOptIn())
                .withAutoStart(configuration.getAutoStart().isEnabled())
                .withNoSendInBg(false)
                .withInstrumentationFlavor(instrumentationFlavor)
                .withSessionReplayEnabled(configuration.getSessionReplay().isEnabled());

        final UserActionOptions userActionOptions = configuration.getUserActions();
        // The user action timeout becomes the grace time, and the maximum duration becomes the
        // wait time.
        builder.withGraceTime(userActionOptions.getTimeout())
                .withWaitTime(userActionOptions.getMaxDuration())
                .withSendEmptyActions(userActionOptions.isEmptyActions());

        final LifecycleOptions lifecycleOptions = configuration.getLifecycle();
        // Each lifecycle sensor counts only when lifecycle monitoring itself is enabled; a sensor
        // set to true under a disabled lifecycle block gives false.
        builder
                .withApplicationMonitoring(
                        lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isApplication())
                .withActivityMonitoring(
                        lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isActivity());

        final HybridOptions hybridOptions = configuration.getHybridWebView();
        // Domain lists are passed as arrays even when hybrid monitoring is disabled; the hybrid
        // flag decides separately whether they apply.
        builder
                .withMonitoredDomains(hybridOptions.getDomains().toArray(new String[0]))
                .withMonitoredHttpsDomains(hybridOptions.getHttpsDomains().toArray(new String[0]))
                .withHybridApp(hybridOptions.isEnabled());

        final AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
        // Reads only the startup load balancing flag from the agent behavior options.
        builder.withStartupLoadBalancing(agentBehaviorOptions.isStartupLoadBalancing());

        final BehavioralEventsOptions behavioralEventsOptions = configuration.getBehavioralEvents();
        // Reads only the rage tap detection flag from the behavioral events options.
        builder.withRageTapDetection(behavioralEventsOptions.isDetectRageTaps());

        final DebugOptions debugOptions = configuration.getDebug();
        // The agent logging debug switch maps to the agent's debug log level.
        builder
                .withCertificateValidation(debugOptions.isCertificateValidation())
                .withDebugLogLevel(debugOptions.isAgentLogging());

        return builder.build();
    }

    /**
     * @param classLoader           the {@link URLClassLoader} used during instrumentation. It contains both dependent JARs and class files to be instrumented
     * @param verificationConsumer  a {@link Consumer} passed to the instrumentor for bytecode verification
     * @return instrumentor
     * @throws Exception in case of the instrumentor cannot be instantiated
     */
    public Instrumentor generateVariantSpecificInstrumentor(
            final URLClassLoader classLoader,
            final Consumer<byte[]> verificationConsumer
    ) throws Exception {
        // Calls `selectTransformerFactories` again, so each instrumentor gets its own new
        // factories. Two debug options control instrumentation itself: bytecode verification
        // enables ASM verification, and fail-on-warnings turns warnings into errors.
        return new Instrumentor.Builder()
            .setClassLoader(classLoader)
            .setTransformerFactories(selectTransformerFactories())
            .shouldPerformAsmVerify(configuration.getDebug().isByteCodeVerification())
            .setVerificationConsumer(verificationConsumer)
            .setExclusionManager(exclusionManager)
            .setWarningsAsErrors(configuration.getDebug().isFailOnWarnings())
            .build();
    }

}
