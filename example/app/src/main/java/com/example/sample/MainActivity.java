/*
 * Sets up a list, radio group, check box, web view, recycler view, nested scroll view, view pager
 * and swipe refresh layout in onCreate and attaches a listener to each. The activity itself
 * handles list item clicks and selections, page changes and refreshes, while anonymous classes or
 * lambdas with empty bodies handle the rest. None of the views is set as the content view. A click
 * handed to onClick starts NetworkRequests on a new thread, and nearly every other callback does
 * nothing or returns a fixed result.
 */
package com.example.sample;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, MenuItem.OnMenuItemClickListener, LocationListener,
        ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // The activity is the list's item click and item selection listener, and both of those
        // callbacks below are empty.
        list.setOnItemClickListener(this);
        list.setOnItemSelectedListener(this);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, 0);
        list.setAdapter(adapter);
        // Signals a data change on an adapter that holds no items yet.
        adapter.notifyDataSetChanged();

        new RadioGroup(this).setOnCheckedChangeListener((group, checkedId) -> { });
        new CheckBox(this).setOnCheckedChangeListener((button, isChecked) -> { });

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        // Loads the fixed page. With a WebViewClient set, links on the page open inside this web
        // view rather than being handed to another app.
        webView.loadUrl("https://www.example.com/");
        // CookieManager is a process-wide singleton, so this turns on cookies for every web view
        // of the app, not only this one.
        CookieManager.getInstance().setAcceptCookie(true);

        new RecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
        });
        new RecyclerView.Adapter() {
        }.notifyDataSetChanged();
        new NestedScrollView().setOnScrollChangeListener((view, x, y, oldX, oldY) -> { });
        new ViewPager().addOnPageChangeListener(this);
        new SwipeRefreshLayout().setOnRefreshListener(this);
    }

    @Override
    public void onClick(View view) {
        // The requests block, and Android rejects network calls on the main thread, so they run on
        // a fresh thread. Each click starts another one.
        new Thread(new NetworkRequests()).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the menu item click as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaves the item to Activity's default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onRefresh() {
    }
}
