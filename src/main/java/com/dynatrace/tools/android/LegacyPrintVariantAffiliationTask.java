package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/** Prints which configuration each application variant uses, determined when the task runs. */
public class LegacyPrintVariantAffiliationTask extends DefaultTask {

    @TaskAction
    public void print() {
        DynatraceExtension extension = LegacyInstrumentationPlugin.determineExtension(getProject());
        getProject().getExtensions().getByType(AppExtension.class).getApplicationVariants().forEach(variant ->
                System.out.println(PrintVariantAffiliationTask.describe(variant.getName(),
                        VariantConfigurationUtil.determineVariantConfiguration(extension, variant.getName())
                                .map(VariantConfiguration::getName))));
    }
}
