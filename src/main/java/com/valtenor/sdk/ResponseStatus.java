/*
 * Immutable status code and message.
 */
package com.valtenor.sdk;

/**
 * HTTP status code and message of the last response; code -1 means no response was received.
 */
class ResponseStatus {
    private final int code;
    private final String message;

    public ResponseStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True for any 2xx code.
     */
    public boolean isSuccess() {
        // Redirects such as 301 and the -1 no-response code both count as failure.
        return code >= 200 && code < 300;
    }
}
