package com.example.sample;

import android.app.Application;

/** The app's Application class; it has no onCreate of its own. */
public class SampleApplication extends Application {
}
