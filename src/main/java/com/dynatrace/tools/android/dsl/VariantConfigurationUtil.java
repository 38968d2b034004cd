package com.dynatrace.tools.android.dsl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.gradle.api.GradleException;

/**
 * Finds the configuration of a variant, and copies configurations out of Gradle's decorated DSL
 * objects.
 */
public final class VariantConfigurationUtil {

    private VariantConfigurationUtil() {
    }

    /**
     * @return the first configuration whose variant filter, a regular expression, is found in the
     * variant name regardless of case; a configuration without a filter matches every variant
     */
    public static Optional<VariantConfiguration> determineVariantConfiguration(DynatraceExtension extension, String variantName) {
        return extension.getConfigurations().stream()
                .filter(configuration -> configuration.getVariantFilter() == null
                        || Pattern.compile(configuration.getVariantFilter(), Pattern.CASE_INSENSITIVE).matcher(variantName).find())
                .findFirst();
    }

    /** @return a copy made of the plain, serializable option classes, which Gradle accepts as a task input value */
    public static VariantConfiguration copy(VariantConfiguration configuration) {
        try {
            return (VariantConfiguration) copyOf(configuration);
        } catch (ReflectiveOperationException e) {
            throw new GradleException("Unable to copy " + configuration, e);
        }
    }

    private static Object copyOf(Object value) throws ReflectiveOperationException {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copyOf(element));
            }
            return list;
        }
        if (value == null || !value.getClass().getName().startsWith("com.dynatrace.")) {
            return value;
        }
        // Gradle's decorated subclasses carry extra state; the copy is of the declared class.
        Class<?> type = value.getClass();
        while (type.getName().endsWith("_Decorated")) {
            type = type.getSuperclass();
        }
        Object copy = type == VariantConfiguration.class
                ? new VariantConfiguration(((VariantConfiguration) value).getName())
                : type.getConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(copy, copyOf(field.get(value)));
            }
        }
        return copy;
    }
}
