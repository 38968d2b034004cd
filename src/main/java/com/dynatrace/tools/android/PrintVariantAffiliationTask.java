/*
 * Gradle task that prints one line per entry of a variant-to-configuration map, which other code
 * fills through getVariantMapping before the task runs. Its describe method also serves the legacy
 * task.
 */
package com.dynatrace.tools.android;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/** Prints which configuration each variant uses, as recorded while the variants were configured. */
public class PrintVariantAffiliationTask extends DefaultTask {

    /**
     * LinkedHashMap keeps the printed lines in insertion order, and an empty Optional marks a
     * variant without a configuration.
     */
    private final Map<String, Optional<String>> variantMapping = new LinkedHashMap<>();

    @Internal
    public Map<String, Optional<String>> getVariantMapping() {
        return variantMapping;
    }

    @TaskAction
    public void print() {
        variantMapping.forEach((variant, configuration) -> System.out.println(describe(variant, configuration)));
    }

    /**
     * For variant debug and configuration dev this yields "Variant 'debug' will use configuration
     * 'dev'".
     */
    static String describe(String variant, Optional<String> configuration) {
        return configuration
                .map(name -> "Variant '" + variant + "' will use configuration '" + name + "'")
                .orElse("Variant '" + variant + "' has no matching configuration");
    }
}
