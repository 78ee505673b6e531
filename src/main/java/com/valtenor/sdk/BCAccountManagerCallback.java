/*
 * Implementers get one call per outcome: a verified app, a log off, a logged in person or an
 * error.
 */
package com.valtenor.sdk;

/**
 * BCAccountManagerCallback receives the results of app verification, log in and log off.
 */
public interface BCAccountManagerCallback {

    void onDidVerifyApp(BCApp app);

    void onDidLogOff();

    void onDidLogInPerson(BCPerson person);

    void onDidFailWithError(BCError error);
}
