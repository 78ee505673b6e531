/*
 * Declares two argument-less notifications with no return value, so each implementer only reacts
 * to the transition itself.
 */
package com.valtenor.sdk;

/**
 * Callback through which ValteNorSDKService tells the SDK's managers that the app went to the
 * background or came to the foreground.
 */
interface ValteNorSDKCallback {

    void onDidEnterBackground();

    void onDidEnterForeground();
}
