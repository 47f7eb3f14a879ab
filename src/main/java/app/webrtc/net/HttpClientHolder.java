/*
 * Holds one OkHttpClient whose read timeout, in milliseconds, is fixed by the first init call.
 */
package app.webrtc.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientHolder {

    private OkHttpClient client;
    private volatile static HttpClientHolder instance;

    private HttpClientHolder(int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);

        client = builder.build();
    }

    /**
     * Returns null until init has been called.
     */
    public static HttpClientHolder getInstance() {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Later calls ignore their timeout and return the existing instance, so the first caller
     * decides the timeout.
     */
    public static HttpClientHolder init(int timeout) {
        if (null == instance) {
            instance = new HttpClientHolder(timeout);
        }
        return instance;
    }
}
