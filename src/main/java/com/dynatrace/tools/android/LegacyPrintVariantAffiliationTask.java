/*
 * Gradle task that prints one line per application variant of the AppExtension, naming the
 * configuration the variant matches and reusing PrintVariantAffiliationTask.describe for the
 * wording.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;

import java.util.Optional;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/** Prints which configuration each application variant uses, determined when the task runs. */
public class LegacyPrintVariantAffiliationTask extends DefaultTask {

    @TaskAction
    public void print() {
        DynatraceExtension extension = LegacyInstrumentationPlugin.determineExtension(getProject());
        // With the plugin switched off, every variant is reported as having no matching
        // configuration. Otherwise the line names the configuration that VariantConfigurationUtil
        // picks for that variant name, if it picks one.
        getProject().getExtensions().getByType(AppExtension.class).getApplicationVariants().forEach(variant ->
                System.out.println(PrintVariantAffiliationTask.describe(variant.getName(), !extension.isPluginEnabled() ? Optional.empty()
                        : VariantConfigurationUtil.determineVariantConfiguration(extension, variant.getName())
                                .map(VariantConfiguration::getName))));
    }
}
