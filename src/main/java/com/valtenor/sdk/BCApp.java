/*
 * Declares a parcelable app record that holds the app's API properties and the token status kept
 * on the device. The API properties are name, platform, store URL, package, icon, verification
 * code and time, and SDK options. copyApiPropertiesFromApp merges API-side fields into an existing
 * instance. wasVerifiedWithinTimeInterval lets callers decide whether a stored verification is
 * recent enough to skip checking again.
 */
package com.valtenor.sdk;

import android.os.Parcelable;

import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;

import java.util.Date;
import java.util.Map;

/**
 * BCApp is an interface representing an app object.
 *
 * An app is registered with a team; its app token is verified by the API when the SDK starts.
 */
public interface BCApp extends Parcelable {

    String getName();

    void setName(String value);

    BCPlatformType getPlatformType();

    void setPlatformType(BCPlatformType value);

    String getPlayStoreURL();

    void setPlayStoreURL(String value);

    String getPackageName();

    void setPackageName(String value);

    String getAppIconURL();

    void setAppIconURL(String value);

    String getVerificationCode();

    void setVerificationCode(String value);

    Date getVerifiedAt();

    void setVerifiedAt(Date value);

    /**
     * Options as an array, while getRemoteOptions gives the same options keyed by option key.
     */
    BCAppSdkOption[] getAppSdkOptions();

    void setAppSdkOptions(BCAppSdkOption[] options);

    /**
     * Gets the verification status of the app token
     */
    BCAppTokenVerificationStatus getAppStatus();

    /**
     * Pairs with getAppStatus and holds the token verification result on the app object.
     */
    void setAppStatus(BCAppTokenVerificationStatus status);

    /**
     * Copies the properties that come from the API out of the given app
     */
    void copyApiPropertiesFromApp(BCApp app);

    /**
     * Gets the SDK options set for the app in the API, by option key
     */
    Map<String, String> getRemoteOptions();

    /**
     * Returns true if the app was verified less than the given milliseconds ago
     */
    boolean wasVerifiedWithinTimeInterval(long intervalInMilliseconds);
}
