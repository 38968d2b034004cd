/*
 * Serializable holder of four debugging switches. Only certificate validation starts on; the other
 * three stay off until the build script sets them.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

/** The options of debugging the agent and the instrumentation. */
public class DebugOptions implements Serializable {

    private boolean agentLogging = false;
    /**
     * This is the one switch here that defaults to true, so it is the only one a build script
     * changes by setting it to false.
     */
    private boolean certificateValidation = true;
    private boolean byteCodeVerification = false;
    /**
     * Off by default, like agentLogging and byteCodeVerification.
     */
    private boolean failOnWarnings = false;

    public boolean isAgentLogging() {
        return agentLogging;
    }

    public void setAgentLogging(boolean agentLogging) {
        this.agentLogging = agentLogging;
    }

    public boolean isCertificateValidation() {
        return certificateValidation;
    }

    public void setCertificateValidation(boolean certificateValidation) {
        this.certificateValidation = certificateValidation;
    }

    public boolean isByteCodeVerification() {
        return byteCodeVerification;
    }

    public void setByteCodeVerification(boolean byteCodeVerification) {
        this.byteCodeVerification = byteCodeVerification;
    }

    public boolean isFailOnWarnings() {
        return failOnWarnings;
    }

    public void setFailOnWarnings(boolean failOnWarnings) {
        this.failOnWarnings = failOnWarnings;
    }
}
