/*
 * Keeps agent settings as name-to-text pairs in insertion order and turns them into name=value
 * strings. Each Builder setter stores one fixed name through with, which turns the value into
 * text. Setting a name again replaces its value but keeps its first position, since LinkedHashMap
 * keeps the order of first insertion. build copies the collected map, and toEntries lists the
 * pairs in that order.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent settings written into the app at build time, handed to the agent as
 * {@code name=value} entries (lists joined with commas).
 */
public final class PresetConfiguration {

    private final Map<String, String> values;

    private PresetConfiguration(Map<String, String> values) {
        this.values = values;
    }

    public String[] toEntries() {
        // For example, withAutoStart(true) then withGraceTime(500) gives autoStart=true and
        // graceTime=500, in that order.
        return values.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
    }

    /** Collects the settings of a {@link PresetConfiguration}. */
    public static final class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();

        private Builder with(String name, Object value) {
            // String.valueOf turns booleans into true or false, ints into decimal digits and enums
            // into their constant name, e.g. FLUTTER. A null value becomes the text null.
            values.put(name, String.valueOf(value));
            return this;
        }

        public Builder withWebRequestTiming(boolean value) {
            return with("webRequestTiming", value);
        }

        public Builder withCrashReporting(boolean value) {
            return with("crashReporting", value);
        }

        public Builder withUserOptIn(boolean value) {
            return with("userOptIn", value);
        }

        public Builder withAutoStart(boolean value) {
            return with("autoStart", value);
        }

        public Builder withNoSendInBg(boolean value) {
            return with("noSendInBg", value);
        }

        public Builder withInstrumentationFlavor(InstrumentationFlavor value) {
            return with("instrumentationFlavor", value);
        }

        public Builder withSessionReplayEnabled(boolean value) {
            return with("sessionReplay", value);
        }

        public Builder withGraceTime(int value) {
            return with("graceTime", value);
        }

        public Builder withWaitTime(int value) {
            return with("waitTime", value);
        }

        public Builder withSendEmptyActions(boolean value) {
            return with("sendEmptyActions", value);
        }

        public Builder withApplicationMonitoring(boolean value) {
            return with("applicationMonitoring", value);
        }

        public Builder withActivityMonitoring(boolean value) {
            return with("activityMonitoring", value);
        }

        public Builder withMonitoredDomains(String[] value) {
            // An empty array gives an empty value, as in monitoredDomains=, and a null array makes
            // String.join throw.
            return with("monitoredDomains", String.join(",", value));
        }

        public Builder withMonitoredHttpsDomains(String[] value) {
            return with("monitoredHttpsDomains", String.join(",", value));
        }

        public Builder withHybridApp(boolean value) {
            return with("hybridApp", value);
        }

        public Builder withStartupLoadBalancing(boolean value) {
            return with("startupLoadBalancing", value);
        }

        public Builder withRageTapDetection(boolean value) {
            return with("rageTapDetection", value);
        }

        public Builder withCertificateValidation(boolean value) {
            return with("certificateValidation", value);
        }

        public Builder withDebugLogLevel(boolean value) {
            return with("debugLogLevel", value);
        }

        public PresetConfiguration build() {
            // The map is copied, so later setter calls on this builder leave the built
            // configuration unchanged.
            return new PresetConfiguration(new LinkedHashMap<>(values));
        }
    }
}
