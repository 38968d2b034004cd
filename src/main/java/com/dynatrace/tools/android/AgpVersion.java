/*
 * Holds the major and minor version of the Android Gradle plugin, ordered by major first and then
 * minor, with equality and hashing based on the same two numbers.
 */
package com.dynatrace.tools.android;

import java.util.Objects;

/** The major and minor version of the Android Gradle plugin. */
public final class AgpVersion implements Comparable<AgpVersion> {

    private final int major;
    private final int minor;

    public AgpVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int compareTo(AgpVersion other) {
        // Minor only breaks ties: 7.4 sorts before 8.0 because 7 < 8, while 8.0 against 8.1 falls
        // through to the minor compare.
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AgpVersion && compareTo((AgpVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
