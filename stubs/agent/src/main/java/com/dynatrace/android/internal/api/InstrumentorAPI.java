/*
 * Static callbacks with no instance state: only applyPresetConfiguration and startup keep
 * anything, and each call overwrites the public static field it writes, with startup dropping its
 * Application argument. The Object parameters are cast to RecyclerView or NestedScrollView types
 * only inside the method body, so an argument of another type fails there with a
 * ClassCastException rather than at the call.
 */
package com.dynatrace.android.internal.api;

import android.app.Application;
import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Stand-in for the agent's instrumentation callbacks. A callback that replaces a call makes that
 * call; a callback inserted at the start of a method does nothing; the configuration callbacks
 * keep what they are handed. Callbacks on AndroidX types take Object, so that this class loads in
 * apps without AndroidX.
 */
public final class InstrumentorAPI {

    /** The preset configuration written into the app, as {@code name=value} entries. */
    public static String[] preset;
    /** The start-up parameters: application id, beacon URL or agent path, and whether it is a beacon URL. */
    public static Object[] startup;

    private InstrumentorAPI() {
    }

    public static void applyPresetConfiguration(Application application, String[] entries) {
        preset = entries;
    }

    public static void startup(Application application, String applicationId, String url, boolean isBeaconUrl) {
        startup = new Object[]{applicationId, url, isBeaconUrl};
    }

    public static void onApplicationCreate(Application application) {
    }

    public static void startReplayProcess(Application application) {
    }

    public static void onClick(View view) {
    }

    public static void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    public static void onMenuItemClick(MenuItem item) {
    }

    public static void onOptionsItemSelected(MenuItem item) {
    }

    public static void onPageSelected(int position) {
    }

    public static void onRefresh() {
    }

    public static void onLocationChanged(Location location) {
    }

    public static void onFragmentResumed(Object fragment) {
    }

    public static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    public static void connect(URLConnection connection) throws IOException {
        connection.connect();
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public static void setAcceptCookie(CookieManager cookieManager, boolean accept) {
        cookieManager.setAcceptCookie(accept);
    }

    public static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void setOnCheckedChangedListener(RadioGroup radioGroup, RadioGroup.OnCheckedChangeListener listener) {
        radioGroup.setOnCheckedChangeListener(listener);
    }

    public static void setOnCheckedChangedListener(CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
        button.setOnCheckedChangeListener(listener);
    }

    public static void setOnScrollListener(AbsListView view, AbsListView.OnScrollListener listener) {
        view.setOnScrollListener(listener);
    }

    public static void addOnScrollListener(Object recyclerView, Object listener) {
        ((RecyclerView) recyclerView).addOnScrollListener((RecyclerView.OnScrollListener) listener);
    }

    public static void setOnScrollChangeListener(Object scrollView, Object listener) {
        ((NestedScrollView) scrollView).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) listener);
    }

    public static void notifyDataSetChanged(BaseAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    public static void notifyRecyclerViewDataSetChanged(Object adapter) {
        ((RecyclerView.Adapter) adapter).notifyDataSetChanged();
    }
}
