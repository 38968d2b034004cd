/*
 * Sends a GET to one fixed URL with three HTTP clients in turn: HttpURLConnection, then OkHttp
 * once synchronously and once asynchronously, then Apache's DefaultHttpClient. As a Runnable it
 * can be given a thread of its own.
 */
package com.example.sample;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** Web requests through HttpURLConnection, OkHttp and Apache HttpClient. */
public class NetworkRequests implements Runnable {

    private static final String URL = "https://www.example.com/";

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
            connection.connect();
            // Reading the response code makes the connection send the request and wait for the
            // response headers.
            connection.getResponseCode();

            OkHttpClient client = new OkHttpClient.Builder().build();
            Request request = new Request.Builder().url(URL).build();
            client.newCall(request).execute().close();
            // The second call is queued on OkHttp's dispatcher, so run can finish before either
            // callback fires.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });

            new DefaultHttpClient().execute(new HttpGet(URL));
        } catch (IOException e) {
            // Runnable.run cannot throw checked exceptions, so an I/O failure leaves as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
