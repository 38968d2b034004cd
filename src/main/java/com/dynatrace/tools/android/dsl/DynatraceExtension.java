/*
 * Holds two plugin-wide switches, both on by default, and a named container of
 * VariantConfiguration objects. The build script fills the container by declaring blocks by name.
 */
package com.dynatrace.tools.android.dsl;

import javax.inject.Inject;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * The {@code dynatrace} block of the root build script: the plugin switches and the variant
 * configurations.
 */
public class DynatraceExtension {

    private boolean pluginEnabled = true;
    private boolean strictMode = true;
    private final NamedDomainObjectContainer<VariantConfiguration> configurations;

    @Inject
    public DynatraceExtension(Project project, Instantiator instantiator) {
        // For each new name, the container builds the element through the instantiator, passing
        // the name and the instantiator on. This lets the VariantConfiguration create its own
        // option objects the same way.
        this.configurations = project.container(VariantConfiguration.class,
                name -> instantiator.newInstance(VariantConfiguration.class, name, instantiator));
    }

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public void setPluginEnabled(boolean pluginEnabled) {
        this.pluginEnabled = pluginEnabled;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
        return configurations;
    }
}
