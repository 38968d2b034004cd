/*
 * Validates one variant configuration, throwing IllegalArgumentException at the first broken rule
 * with the caller's prefix in front of the message. A disabled configuration is not checked at
 * all. The checks cover, in this order: session replay versus opt-in, auto-start parameters, user
 * action timing, active sensors for each enabled monitoring group, exclusion lists and filters,
 * and startup load balancing. Private helpers each check one kind of value.
 */
package com.dynatrace.tools.android.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class VerificationUtil {
  private VerificationUtil() {}

  /**
   * Blank means null, empty, or only characters removed by trim, such as spaces and tabs.
   */
  private static void verifyStringValue(String value, String errorMsgPrefix, String propertyName) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyName + "'");
    }
  }

  /**
   * Same blank rule as verifyStringValue, but the message names the filter's index.
   */
  private static void verifyFilterStringValue(String value, String errorMsgPrefix, String propertyName, int index) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(
        errorMsgPrefix + "The exclusion filter at index " + index + " has an invalid value for property '" + propertyName + "'");
    }
  }

  private static void verifyStringValues(List<String> values, String errorMsgPrefix, String propertyName) {
    if (values == null) {
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyName + "'");
    }
    if (values.size() == 0) {
      throw new IllegalArgumentException(errorMsgPrefix + "Empty collection for property '" + propertyName + "'");
    }
    verifyListContent(values, errorMsgPrefix, propertyName);
  }

  /**
   * An empty list passes; null is rejected, and each element must be non-blank.
   */
  private static void verifyOptionalStringValues(List<String> values, String errorMsgPrefix, String propertyName) {
    if (values == null) {
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyName + "'");
    }
    verifyListContent(values, errorMsgPrefix, propertyName);
  }

  /**
   * Stops at the first blank element; the message does not say which element failed.
   */
  private static void verifyListContent(List<String> values, String errorMsgPrefix, String propertyName) {
    for (String value : values) {
      if (value == null || value.trim().isEmpty()) {
        throw new IllegalArgumentException(errorMsgPrefix + "Property '" + propertyName + "' contains an invalid value");
      }
    }
  }

  /**
   * Both bounds are inclusive: for timeout with bounds 100 and 5000, 100 and 5000 pass while 99
   * and 5001 fail.
   */
  private static void verifyIntValue(int value, String errorMsgPrefix, String propertyName, int lowerBorder, int upperBorder) {
    if (value < lowerBorder) {
      throw new IllegalArgumentException(errorMsgPrefix + "For property '" + propertyName + "' values below " + lowerBorder + " are not accepted");
    }
    if (value > upperBorder) {
      throw new IllegalArgumentException(errorMsgPrefix + "For property '" + propertyName + "' values above " + upperBorder + " are not accepted");
    }
  }

  /**
   * The value must be non-blank, parse as a URL, use http or https, and have no query or fragment.
   * With mustHavePath, a URL with only scheme and host has an empty path and is rejected.
   */
  private static void verifyURLValue(String value, String errorMsgPrefix, String propertyName, boolean mustHavePath) {
    verifyStringValue(value, errorMsgPrefix, propertyName);
    try {
      URL url = new URL(value);
      final boolean isHttpProtocol = url.getProtocol().equals("https") || url.getProtocol().equals("http");
      final boolean validPath = !mustHavePath || url.getPath().length() > 0;
      if (!isHttpProtocol || !validPath || url.getQuery() != null || url.getRef() != null) {
        throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '" + propertyName + "'");
      }
    } catch (MalformedURLException e) {
      // A parse failure is rethrown with the same message and the MalformedURLException as cause.
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '" + propertyName + "'", e);
    }
  }

  private static void verifyFilterNotEmpty(ExcludeFilterOptions filter, int index, String errorMsgPrefix) {
    // Rejected only when all three fields are exactly .*; a filter that sets any one of them to
    // something else passes.
    if (filter.getClassName().equals(".*") && filter.getMethodName().equals(".*") && filter.getMethodDescription().equals(".*")) {
      throw new IllegalArgumentException(errorMsgPrefix + "The exclusion filter at index " + index + " has not defined any valid filter rules");
    }
  }

  public static void verifyVariantConfiguration(String errorMsgPrefix, Configuration configuration) {
    if (!configuration.isEnabled()) {
      return;
    }

    if (configuration.getSessionReplay().isEnabled() && !configuration.isUserOptIn()) {
      throw new IllegalArgumentException(errorMsgPrefix + "Property 'userOptIn' must be enabled when Session Replay is used");
    }

    StartOptions autoStartOptions = configuration.getAutoStart();
    // With auto-start off, none of applicationId, beaconUrl or agentPath may be set; with it on,
    // applicationId is required and exactly one of the other two.
    if (!autoStartOptions.isEnabled()) {
      if (autoStartOptions.getApplicationId() != null || autoStartOptions.getBeaconUrl() != null || autoStartOptions.getAgentPath() != null) {
        throw new IllegalArgumentException(
            errorMsgPrefix + "The agent startup parameters must be defined via the configuration builder in the Dynatrace.startup method");
      }
    } else {
      verifyStringValue(autoStartOptions.getApplicationId(), errorMsgPrefix, "applicationId");

      // either the agentPath or the beacon-url must be set.
      final boolean hasOnlyOneMonitorPathValue = (autoStartOptions.getBeaconUrl() != null) ^ (autoStartOptions.getAgentPath() != null);
      if (!hasOnlyOneMonitorPathValue) {
        throw new IllegalArgumentException(errorMsgPrefix + "You have to use either the property 'beaconUrl' or 'agentPath'");
      } else {
        // Only beaconUrl must carry a path; agentPath may be scheme and host alone.
        if (autoStartOptions.getBeaconUrl() != null) {
          verifyURLValue(autoStartOptions.getBeaconUrl(), errorMsgPrefix, "beaconUrl", true);
        } else {
          verifyURLValue(autoStartOptions.getAgentPath(), errorMsgPrefix, "agentPath", false);
        }
      }
    }

    UserActionOptions userActionOptions = configuration.getUserActions();
    if (userActionOptions.isEnabled()) {
      UserActionSensors sensors = userActionOptions.getSensors();
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(errorMsgPrefix + "User action monitoring is enabled but all sensors are deactivated");
      }

      verifyIntValue(userActionOptions.getTimeout(), errorMsgPrefix, "timeout", 100, 5000);
      verifyIntValue(userActionOptions.getMaxDuration(), errorMsgPrefix, "maxDuration", 100, 540000);
      // Equal values pass; only a maxDuration below timeout, such as 400 with timeout 500, is
      // rejected.
      if (userActionOptions.getMaxDuration() < userActionOptions.getTimeout()) {
        throw new IllegalArgumentException(errorMsgPrefix + "Property 'maxDuration' must be greater than the property 'timeout'");
      }
    }

    WebRequestOptions webRequestOptions = configuration.getWebRequests();
    if (webRequestOptions.isEnabled()) {
      WebRequestSensors sensors = webRequestOptions.getSensors();
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(errorMsgPrefix + "Web request monitoring is enabled but all sensors are deactivated");
      }
    }

    LifecycleOptions lifecycleOptions = configuration.getLifecycle();
    if (lifecycleOptions.isEnabled()) {
      LifecycleSensors sensors = lifecycleOptions.getSensors();
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(errorMsgPrefix + "Lifecycle monitoring is enabled but all sensors are deactivated");
      }
    }

    ExcludeOptions excludeOptions = configuration.getExclude();
    // These lists may be empty but not null.
    verifyOptionalStringValues(excludeOptions.getPackages(), errorMsgPrefix, "packages");
    verifyOptionalStringValues(excludeOptions.getClasses(), errorMsgPrefix, "classes");
    verifyOptionalStringValues(excludeOptions.getMethods(), errorMsgPrefix, "methods");
    for (int i = 0; i < excludeOptions.getFilters().size(); i++) {
      ExcludeFilterOptions filter = excludeOptions.getFilters().get(i);
      verifyFilterStringValue(filter.getClassName(), errorMsgPrefix, "className", i);
      verifyFilterStringValue(filter.getMethodName(), errorMsgPrefix, "methodName", i);
      verifyFilterStringValue(filter.getMethodDescription(), errorMsgPrefix, "methodDescription", i);
      // Runs after the three field checks, which guarantee non-null values for the equals calls
      // inside.
      verifyFilterNotEmpty(filter, i, errorMsgPrefix);
    }

    AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
    // Load balancing is rejected only when auto-start is on and uses agentPath rather than
    // beaconUrl; with auto-start off it passes.
    if (autoStartOptions.isEnabled() && autoStartOptions.getBeaconUrl() == null && agentBehaviorOptions.isStartupLoadBalancing()) {
      throw new IllegalArgumentException(errorMsgPrefix + "The property 'startupLoadBalancing' is not available for AppMon");
    }
  }
}
