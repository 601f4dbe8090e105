package com.actions.voicebletest.http;

/**
 * Result of an HTTP request, delivered on the main thread.
 */
public interface HTTPCallback {

    void success(Object data, String msg);

    /**
     * code is the HTTP status code, or HTTPManager.REQUEST_ERR when no answer came.
     */
    void failure(String code, String msg);
}
