/*
 * applyTo returns the builder it was given, unchanged, so it can sit in a builder chain; the
 * private constructor leaves instance as the only object.
 */
package app.network.okhttp;

import okhttp3.OkHttpClient;

/**
 * Configures the OkHttp client that OkHttpStack builds for each call. Nothing is added beyond the
 * timeouts OkHttpStack sets itself.
 */
public final class FrictionResponseData {
    public static final FrictionResponseData instance = new FrictionResponseData();

    private FrictionResponseData() {
    }

    public OkHttpClient.Builder applyTo(OkHttpClient.Builder builder) {
        return builder;
    }
}
