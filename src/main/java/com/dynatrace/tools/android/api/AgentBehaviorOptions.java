/*
 * Serializable holder of one agent behavior switch, startup load balancing, which stays off until
 * the build script sets it.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

/** The options of the agent's behavior. */
public class AgentBehaviorOptions implements Serializable {

    private boolean startupLoadBalancing = false;

    public boolean isStartupLoadBalancing() {
        return startupLoadBalancing;
    }

    public void setStartupLoadBalancing(boolean startupLoadBalancing) {
        this.startupLoadBalancing = startupLoadBalancing;
    }
}
