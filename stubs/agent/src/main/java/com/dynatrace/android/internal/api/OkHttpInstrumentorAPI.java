package com.dynatrace.android.internal.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Stand-in for the agent's OkHttp callbacks; each makes the call it replaces. They name OkHttp
 * types, so they are kept apart from {@link InstrumentorAPI}.
 */
public final class OkHttpInstrumentorAPI {

    private OkHttpInstrumentorAPI() {
    }

    public static OkHttpClient build(OkHttpClient.Builder builder) {
        return builder.build();
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
