/*
 * Collects exclusions from the build script as plain package, class and method names plus regex
 * filters. It turns them into two lists of compiled patterns: class-level ones that cover whole
 * classes, and method-level ones built from class, method and descriptor. Each filter lands in
 * exactly one list, decided by whether its method and descriptor are both left at .*.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.gradle.api.Action;

/** The options that exclude packages, classes, methods and filtered methods from instrumentation. */
public class ExcludeOptions implements Serializable {

    private List<String> packages = new ArrayList<>();
    private List<String> classes = new ArrayList<>();
    private List<String> methods = new ArrayList<>();
    private final List<ExcludeFilterOptions> filters = new ArrayList<>();

    public List<String> getPackages() {
        return packages;
    }

    public void packages(String... packages) {
        // Each call replaces the list rather than adding to it, so a second packages call drops
        // the names of the first.
        this.packages = new ArrayList<>(Arrays.asList(packages));
    }

    public List<String> getClasses() {
        return classes;
    }

    public void classes(String... classes) {
        this.classes = new ArrayList<>(Arrays.asList(classes));
    }

    public List<String> getMethods() {
        return methods;
    }

    public void methods(String... methods) {
        this.methods = new ArrayList<>(Arrays.asList(methods));
    }

    public List<ExcludeFilterOptions> getFilters() {
        return filters;
    }

    public void filter(Action<? super ExcludeFilterOptions> action) {
        ExcludeFilterOptions filter = new ExcludeFilterOptions();
        action.execute(filter);
        // The filter is added only after the action has configured it. Filters accumulate across
        // calls, unlike the three name lists.
        filters.add(filter);
    }

    /**
     * @return patterns of class names: excluded packages with their subpackages, excluded classes
     * with their nested classes, and filters that name no method
     */
    public List<Pattern> getClassLevelFilter() {
        List<Pattern> result = new ArrayList<>();
        // Pattern.quote makes the dots literal. For com.app the pattern fully matches com.app.x
        // and com.app.ui.Y, but not com.app itself or com.apple.Z.
        packages.forEach(p -> result.add(Pattern.compile(Pattern.quote(p) + "\\..*")));
        // For com.app.Main this accepts com.app.Main and nested names such as com.app.Main$Inner,
        // but not com.app.MainActivity.
        classes.forEach(c -> result.add(Pattern.compile(Pattern.quote(c) + "(\\$.*)?")));
        for (ExcludeFilterOptions filter : filters) {
            // Only the literal string .* counts as match-all. An equivalent such as (.*) sends the
            // filter to the method-level list instead.
            if (isMatchAll(filter.getMethodName()) && isMatchAll(filter.getMethodDescription())) {
                // The class expression goes in unquoted as a regex, unlike the package and class
                // names above.
                result.add(Pattern.compile(filter.getClassName()));
            }
        }
        return result;
    }

    /**
     * @return patterns of {@code pkg.Class.method} and descriptor: excluded methods with any
     * descriptor, and filters that name a method
     */
    public List<Pattern> getMethodLevelFilter() {
        List<Pattern> result = new ArrayList<>();
        // For com.app.Main.run this matches com.app.Main.run( followed by any descriptor, so every
        // overload is covered.
        methods.forEach(m -> result.add(Pattern.compile(Pattern.quote(m) + "\\(.*")));
        for (ExcludeFilterOptions filter : filters) {
            if (!isMatchAll(filter.getMethodName()) || !isMatchAll(filter.getMethodDescription())) {
                // Each part sits in a non-capturing group, so an alternation such as a|b stays
                // inside its own part. Class and method are joined by a literal dot, and the
                // descriptor follows directly.
                result.add(Pattern.compile("(?:" + filter.getClassName() + ")\\.(?:" + filter.getMethodName()
                        + ")(?:" + filter.getMethodDescription() + ")"));
            }
        }
        return result;
    }

    private static boolean isMatchAll(String regex) {
        return ".*".equals(regex);
    }
}
