package com.valtenor.sdk;

import java.util.Map;

/**
 * Provides access to error information.
 */
public class BCError {
    /**
     * Status code and message are always set by a constructor. User info may stay null.
     */
    private int mStatusCode;
    private String mMessage;
    private Map<String, String> mUserInfo;

    /**
     * Returns the status code for this error.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Sets the status code for this error.
     */
    public void setStatusCode(int value) {
        mStatusCode = value;
    }

    /**
     * Returns the message for this error.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Sets the message for this error.
     */
    public void setMessage(String value) {
        mMessage = value;
    }

    /**
     * Returns the user info for this error.
     */
    public Map<String, String> getUserInfo() {
        return mUserInfo;
    }

    /**
     * Sets the user info for this error.
     */
    public void setUserInfo(Map<String, String> value) {
        mUserInfo = value;
    }

    /**
     * The default initializer.
     */
    public BCError(int statusCode, String message) {
        // With this constructor mUserInfo stays null until setUserInfo is called.
        mStatusCode = statusCode;
        mMessage = message;
    }

    /**
     * Initializes with supplied values and status code.
     * @param statusCode the status code.
     * @param message the message.
     * @param userInfo the user information.
     */
    public BCError(int statusCode, String message, Map<String, String> userInfo) {
        mStatusCode = statusCode;
        mMessage = message;
        // The map is stored as given, so later changes the caller makes to it are visible through
        // getUserInfo.
        mUserInfo = userInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Formats as code, colon, message, for example "404: Not found". A null message prints as
        // "null".
        return mStatusCode + ": " + mMessage;
    }
}
