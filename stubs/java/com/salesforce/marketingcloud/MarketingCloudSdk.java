/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud;

import android.content.Context;
import android.text.TextUtils;

import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Initialised once by the application; hands itself to the WhenReadyListeners, at once when it is
 * ready, else as soon as init has succeeded. No push service exists here: the system token is an
 * id made at init.
 */
public final class MarketingCloudSdk {
    private static MarketingCloudSdk instance;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final RegistrationManager registrationManager;

    private MarketingCloudSdk() {
        this.registrationManager = new RegistrationManager(UUID.randomUUID().toString());
    }

    public static void init(Context context, MarketingCloudConfig config, InitializationListener listener) {
        boolean valid = !TextUtils.isEmpty(config.applicationId) && !TextUtils.isEmpty(config.accessToken);
        List<WhenReadyListener> ready = new ArrayList<>();
        synchronized (waiting) {
            if (valid) {
                instance = new MarketingCloudSdk();
                ready.addAll(waiting);
                waiting.clear();
            }
        }
        listener.complete(new InitializationStatus(valid ? InitializationStatus.Status.SUCCESS : InitializationStatus.Status.FAILED));
        for (WhenReadyListener whenReady : ready) {
            whenReady.ready(instance);
        }
    }

    public static void requestSdk(WhenReadyListener listener) {
        MarketingCloudSdk sdk;
        synchronized (waiting) {
            sdk = instance;
            if (sdk == null) {
                waiting.add(listener);
            }
        }
        if (sdk != null) {
            listener.ready(sdk);
        }
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }
}
