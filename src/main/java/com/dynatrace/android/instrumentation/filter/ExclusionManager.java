package com.dynatrace.android.instrumentation.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.objectweb.asm.tree.MethodNode;

/** Decides which classes and methods stay untouched, and reports those it excluded. */
public class ExclusionManager {

    private final List<Pattern> classLevelFilter;
    private final List<Pattern> methodLevelFilter;
    private final Set<String> exclusionReport = new HashSet<>();

    /**
     * @param classLevelFilter  patterns matched against a class name with dots
     * @param methodLevelFilter patterns matched against {@code pkg.Class.method} and the method descriptor
     */
    public ExclusionManager(List<Pattern> classLevelFilter, List<Pattern> methodLevelFilter) {
        this.classLevelFilter = classLevelFilter;
        this.methodLevelFilter = methodLevelFilter;
    }

    public boolean isExcluded(String internalClassName) {
        return matches(classLevelFilter, internalClassName.replace('/', '.'));
    }

    public boolean isExcluded(String internalClassName, MethodNode method) {
        return matches(methodLevelFilter, internalClassName.replace('/', '.') + "." + method.name + method.desc);
    }

    private boolean matches(List<Pattern> filter, String name) {
        for (Pattern pattern : filter) {
            if (pattern.matcher(name).matches()) {
                exclusionReport.add(name);
                return true;
            }
        }
        return false;
    }

    /** @return the classes and methods excluded so far */
    public Set<String> getExclusionReport() {
        return exclusionReport;
    }
}
