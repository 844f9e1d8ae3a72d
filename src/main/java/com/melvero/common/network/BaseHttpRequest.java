/*
 * Keeps request headers in a map that subclasses and helpers fill through putHeader; getHeaders
 * returns that same live map, not a copy.
 */
package com.melvero.common.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's HTTP request model: holds the request headers, which the modules' auth token
 * helpers add to.
 */
public class BaseHttpRequest {
    private final HashMap<String, String> headers = new HashMap<>();

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * A repeated key replaces its earlier value, so each header name holds one value.
     */
    public void putHeader(String key, String value) {
        headers.put(key, value);
    }
}
