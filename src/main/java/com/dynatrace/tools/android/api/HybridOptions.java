/*
 * Serializable holder of the hybrid web view switch, off by default, and two domain lists that
 * start empty.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The options of hybrid web view monitoring. */
public class HybridOptions implements Serializable {

    private boolean enabled = false;
    private List<String> domains = new ArrayList<>();
    private List<String> httpsDomains = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void domains(String... domains) {
        // Each call copies the varargs into a new mutable list that replaces the old one, so a
        // later call discards the domains of an earlier one.
        this.domains = new ArrayList<>(Arrays.asList(domains));
    }

    public List<String> getHttpsDomains() {
        return httpsDomains;
    }

    public void httpsDomains(String... httpsDomains) {
        // Follows the same replace-on-call rule as domains.
        this.httpsDomains = new ArrayList<>(Arrays.asList(httpsDomains));
    }
}
