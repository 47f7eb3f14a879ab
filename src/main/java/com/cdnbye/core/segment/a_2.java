package com.cdnbye.core.segment;

import app.webrtc.net.HttpClientHolder;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads segments over HTTP through the client of HttpClientHolder, which the host initialises.
 */
public class a_2 {

    /**
     * Raised while the scheduler shuts down, so late completions no longer write to the cache.
     */
    public static volatile boolean a_4;

    /**
     * An asynchronous GET of the segment's URL with the given headers; a 2xx answer gives its body
     * and Content-Type (else the default), anything else the error.
     */
    public static void a(Segment segment, Map headers, final b_2 callback) {
        Request.Builder request = new Request.Builder().url(segment.getUrlString());
        // Null headers send the request with none.
        if (headers != null) {
            for (Object entry : headers.entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                // Keys and values go through String.valueOf. header replaces any earlier value
                // under the same name.
                request.header(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        // enqueue returns at once. The callback runs later on OkHttp's dispatcher thread.
        HttpClientHolder.getInstance().getClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The message can be null.
                callback.a(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including non-2xx answers.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // For example, "HTTP 404".
                        callback.a("HTTP " + r.code());
                        return;
                    }
                    // The whole body is read into memory.
                    byte[] body = r.body().bytes();
                    callback.a(body, r.header("Content-Type", Segment.getDefaultContentType()));
                } catch (IOException e) {
                    callback.a(e.getMessage());
                }
            }
        });
    }
}
