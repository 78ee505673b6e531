/*
 * Keeps two keys in the app's private SharedPreferences file named after the package, and a
 * session UUID fixed per instance.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifies the installation, the device and the current session for visits and events. The
 * installation ID is a random UUID kept in the package's SharedPreferences; the device UUID is the
 * identifier the app set, or else the installation ID; the session UUID is new for each process.
 */
class DeviceIdentityProvider {

    private static final String PREF_INSTALLATION_ID = "BC_PREF_INSTALLATION_IDENTIFIER";
    private static final String PREF_DEVICE_ID = "BC_PREF_USER_DEFINED_DEVICE_IDENTIFIER";

    /**
     * Generated when this object is built and never changed afterwards.
     */
    private final String sessionUUID = UUID.randomUUID().toString();

    /**
     * Gets the ID of the app the caches belong to: its app token
     */
    public String getAppId() {
        return ServiceLocator.getInstance().getSettingsStore().getAppToken();
    }

    /**
     * synchronized so two first calls cannot each create and store a different ID; apply updates
     * the in-memory preferences at once, so later reads see the new ID before it reaches disk.
     */
    public synchronized String getInstallationIdentifier(Context context) {
        SharedPreferences prefs = preferences(context);
        String installationId = prefs.getString(PREF_INSTALLATION_ID, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_INSTALLATION_ID, installationId).apply();
        }
        return installationId;
    }

    public String getDeviceUUID(Context context) {
        String deviceId = preferences(context).getString(PREF_DEVICE_ID, null);
        // The fallback may create and store the installation ID as a side effect.
        return deviceId != null ? deviceId : getInstallationIdentifier(context);
    }

    /**
     * Sets the identifier used as device UUID; null goes back to the installation ID
     */
    public void setDeviceIdentifier(Context context, String userDefinedIdentifier) {
        // SharedPreferences treats putString with null as removing the key, which is how
        // getDeviceUUID falls back.
        preferences(context).edit().putString(PREF_DEVICE_ID, userDefinedIdentifier).apply();
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
