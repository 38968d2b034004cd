/*
 * Accepts a class that is the given type or a subtype and is neither an interface nor abstract,
 * e.g. a concrete Activity subclass but not an abstract base activity.
 */
package com.dynatrace.android.instrumentation.sensor.filter;

import java.lang.reflect.Modifier;
import java.util.function.Predicate;

/** Accepts the concrete classes of a type. */
public class NonAbstractClassMatcher implements Predicate<Class<?>> {

    private final Class<?> type;

    public NonAbstractClassMatcher(Class<?> type) {
        this.type = type;
    }

    @Override
    public boolean test(Class<?> candidate) {
        return type.isAssignableFrom(candidate) && !candidate.isInterface() && !Modifier.isAbstract(candidate.getModifiers());
    }
}
