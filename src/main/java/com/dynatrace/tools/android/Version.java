/*
 * Holds the plugin's version as constants, both as strings and as numeric parts, behind static
 * getters; getVersion supplies the version used for the replay-agent dependency coordinate.
 */
package com.dynatrace.tools.android;

public final class Version {
  private static final String version = "8.237.1.1004";
  private static final String fullVersion = "8.237.1.1004";

  private static final int major = 8;
  private static final int minor = 237;
  private static final int revision = 1;
  private static final int buildNumber = 1004;

  public static String getVersion() {
    return version;
  }

  public static String getFullVersion() {
    return fullVersion;
  }

  public static int getMajor() {
    return major;
  }

  public static int getMinor() {
    return minor;
  }

  public static int getRevision() {
    return revision;
  }

  public static int getBuildNumber() {
    return buildNumber;
  }
}
