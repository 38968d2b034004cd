/*
 * An activity that reports every options menu item as handled.
 */
package com.example.sample.feature;

import android.app.Activity;
import android.view.MenuItem;

public class FeatureActivity extends Activity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
