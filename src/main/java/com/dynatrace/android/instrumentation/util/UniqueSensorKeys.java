/*
 * Holds string identifiers that are passed as the first argument to `SensorGroupImpl`, one per
 * sensor group. The constants are grouped by the library or feature they belong to. All values in
 * the class are distinct strings, which keeps the groups distinguishable. In the factories here,
 * only the session replay application, radio group and compound button keys are used.
 */
package com.dynatrace.android.instrumentation.util;

/**
 * A constants holder that is final with a private constructor, so it is neither subclassed nor
 * instantiated.
 */
public final class UniqueSensorKeys {

    private UniqueSensorKeys() { }

    // Support
    public static final String ON_REFRESH_LISTENER_SUPPORT_SENSOR_KEY = "OnRefreshListenerSupportSensor";
    /**
     * Support library keys end in `SupportSensor`, while the matching AndroidX keys below end in
     * `AndroidXSensor`, so equivalent sensors from both libraries get separate identifiers.
     */
    public static final String ON_PAGE_CHANGE_LISTENER_SUPPORT_SENSOR_KEY = "OnPageChangeListenerSupportSensor";

    // AndroidX
    public static final String ON_REFRESH_LISTENER_ANDROID_X_SENSOR_KEY = "OnRefreshListenerAndroidXSensor";
    public static final String ON_PAGE_CHANGE_LISTENER_ANDROID_X_SENSOR_KEY = "OnPageChangeListenerAndroidXSensor";

    // View
    public static final String ON_OPTIONS_ITEM_SELECTED_SENSOR_KEY = "OnOptionsItemSelectedSensor";
    /**
     * There is no space after `=` here, but the value follows the same pattern as its neighbours.
     */
    public static final String ON_MENU_ITEM_CLICK_LISTENER_SENSOR_KEY ="OnMenuItemClickListenerSensor";
    public static final String ON_ITEM_SELECTED_LISTENER_SENSOR_KEY = "OnItemSelectedListenerSensor";
    public static final String ON_ITEM_CLICK_LISTENER_SENSOR_KEY = "OnItemClickListenerSensor";
    public static final String ON_CLICK_LISTENER_SENSOR_KEY = "OnClickListenerSensor";

    // OkHttp
    public static final String CALL_SENSOR_KEY = "OkHttpCallSensor";
    /**
     * These three keys share an `OkHttp` prefix in their values, even though the constant names do
     * not.
     */
    public static final String CALLBACK_SENSOR_KEY = "OkHttpCallbackSensor";
    public static final String OK_HTTP_CLIENT_SENSOR_KEY = "OkHttpClientSensor";

    // Network
    public static final String APPLICATION_SENSOR_KEY = "ApplicationSensor";
    /**
     * `APPLICATION_SENSOR_KEY` is a different value from the session replay application key
     * further down, so the two application sensors stay separate.
     */
    public static final String COOKIE_MANAGER_SENSOR_KEY = "CookieManagerSensor";
    public static final String WEB_VIEW_SENSOR_KEY = "WebViewSensor";
    public static final String URL_CONNECTION_SENSOR_KEY = "UrlConnectionSensor";
    public static final String URL_SENSOR_KEY = "UrlSensor";
    public static final String HTTP_URL_CONNECTION_SENSOR_KEY = "HttpUrlConnectionSensor";
    public static final String HTTP_REQUEST_BASE_SENSOR_KEY = "HttpRequestBaseSensor";
    public static final String HTTP_CLIENT_SENSOR_KEY = "HttpClientSensor";

    // Init
    public static final String CONFIGURATION_FACTORY_SENSOR = "ConfigurationFactorySensor";
    /**
     * The configuration constants omit the `_KEY` suffix, yet they are used in the same way as the
     * others.
     */
    public static final String CONFIGURATION_BUILDER_SENSOR = "ConfigurationBuilderSensor";
    public static final String CONFIGURATION_PRESET_SENSOR = "ConfigurationPresetSensor";

    // Location
    public static final String LOCATION_SENSOR = "LocationSensor";

    // SessionReplay
    public static final String SESSION_REPLAY_WEB_VIEW_SENSOR_KEY = "SRWebViewSensor";
    /**
     * Every session replay key value starts with `SR`, which separates these sensors from the
     * non-replay ones with similar names.
     */
    public static final String SESSION_REPLAY_RELOAD_LIST_VIEW_SENSOR_KEY = "SRListViewTableReloadSensor";
    public static final String SESSION_REPLAY_RELOAD_RECYCLER_VIEW_SENSOR_KEY = "SRRecyclerViewTableReloadSensor";
    /**
     * Used by the sensor group that hooks `Application.onCreate` to start replay.
     */
    public static final String SESSION_REPLAY_APPLICATION_SENSOR_KEY = "SRApplicationSensor";
    public static final String SESSION_REPLAY_LIST_VIEW_SCROLL_SENSOR_KEY = "SRListViewScrollSensor";
    public static final String SESSION_REPLAY_RECYCLER_VIEW_SCROLL_SENSOR_KEY = "SRRecyclerViewScrollSensor";
    public static final String SESSION_REPLAY_NESTED_SV_SCROLL_SENSOR_KEY = "SRNestedScrollViewScrollSensor";
    public static final String SESSION_REPLAY_FRAGMENT_SENSOR_KEY = "SRFragmentSensor";
    /**
     * Paired with the `CompoundButton` listener setter replacement, while the radio group key
     * below is paired with the `RadioGroup` one.
     */
    public static final String SESSION_REPLAY_COMPOUND_BUTTON_SENSOR_KEY = "SROnCheckedChangeCompoundButtonSensor";
    public static final String SESSION_REPLAY_RADIO_GROUP_SENSOR_KEY = "SROnCheckedChangedRadioGroupSensor";
}
