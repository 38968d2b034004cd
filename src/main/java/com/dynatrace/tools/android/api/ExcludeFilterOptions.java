/*
 * Serializable holder of a class, method and descriptor regular expression. ExcludeOptions makes a
 * filter class-level when method and descriptor stay at .*, and method-level otherwise.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

/** The options of one exclusion filter: three regular expressions, each matching anything by default. */
public class ExcludeFilterOptions implements Serializable {

    /**
     * Each default is exactly the string .* that ExcludeOptions compares against, so an unset part
     * and a part set to .* act the same.
     */
    private String className = ".*";
    private String methodName = ".*";
    private String methodDescription = ".*";

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDescription() {
        return methodDescription;
    }

    /**
     * Nothing checks the regex here; a malformed one fails only when ExcludeOptions compiles it.
     */
    public void className(String className) {
        this.className = className;
    }

    public void methodName(String methodName) {
        this.methodName = methodName;
    }

    public void methodDescription(String methodDescription) {
        this.methodDescription = methodDescription;
    }
}
