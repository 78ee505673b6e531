/*
 * Holds the base URL and a shared request header map, and hands that map to each new HttpClient.
 * Credentials feed updateAuthHeaders, which fills the authorization, version, installation and
 * user-agent headers when the settings store enables the API. Credentials, base URL and headers
 * each have their own lock, so updating one doesn't block reads of another. As a settings
 * listener, it re-reads the effective base URL on every configuration change.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

class RequestDispatcher implements Configurator.ConfigListener {
    private final Object credentialsLock = new Object();
    private final Object baseUrlLock = new Object();
    private final Object headersLock = new Object();
    private String credentials;
    private String baseUrl;
    private Map<String, String> headers;

    public RequestDispatcher() {
        // The URL is stored before registering, so it is set even if no change event arrives.
        setBaseUrl(ServiceLocator.getInstance().getSettingsStore().getEffectiveApiBaseUrl());
        ServiceLocator.getInstance().getSettingsStore().addListener(this);
    }

    private void storeCredentials(String credentials) {
        synchronized (credentialsLock) {
            this.credentials = credentials;
        }
    }

    public String getBaseUrl() {
        synchronized (baseUrlLock) {
            return baseUrl;
        }
    }

    public void setBaseUrl(String baseUrl) {
        synchronized (baseUrlLock) {
            // Strips every trailing slash, so "host/v1//" becomes "host/v1"; a null URL is stored
            // as null.
            while (baseUrl != null && baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            this.baseUrl = baseUrl;
        }
    }

    public HttpClient newResource() {
        synchronized (headersLock) {
            HttpClient r = new HttpClient();
            // The client gets this same map object, so later header updates or clearHeaders also
            // reach clients already created.
            r.setHeaders(headers);
            return r;
        }
    }

    public void setAuthToken(String authToken) {
        storeCredentials(authToken);
        updateAuthHeaders(authToken);
    }

    public void setCredentials(String appId, String secret, String authToken) {
        // Only the app id is kept as credentials, while the header encodes all three parts joined
        // by colons.
        storeCredentials(appId);
        updateAuthHeaders(appId + ":" + secret + ":" + authToken);
    }

    public void clearHeaders() {
        synchronized (headersLock) {
            if (headers != null) {
                headers.clear();
            }
        }
    }

    private void updateAuthHeaders(String authToken) {
        synchronized (headersLock) {
            // When the API setting is off nothing changes, so headers may remain null.
            if(ServiceLocator.getInstance().getSettingsStore().isUseApi()) {
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                // NO_WRAP keeps the encoding on one line: "a:b:c" becomes "YTpiOmM=", giving
                // "ValteNor YTpiOmM=". The bytes use the platform default charset.
                headers.put("Authorization", "ValteNor " + new String(Base64.encode(authToken.getBytes(), Base64.NO_WRAP)));
                headers.put("X-Api-Version", "3");
                headers.put("X-BC-InstallationID", getInstallationId());
                headers.put("X-BC-SDKVersion", "2.1.2");
                addUserAgent();
            }
        }
    }


    private String getInstallationId() {
        return ServiceLocator.getInstance().getEventLogger().getInstallationIdentifier(ValteNorSDKService.getServiceContext());
    }


    private void addUserAgent() {
        // A User-Agent is written only when the system agent is non-blank, a service context
        // exists and the package is found; otherwise this call writes none.
        String userAgent = System.getProperty("http.agent");

        if (!TextUtils2.isBlank(userAgent)) {
            Context context = ValteNorSDKService.getServiceContext();
            if (context != null) {
                String packageName = context.getPackageName();

                try {
                    PackageInfo packageinfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    if (packageinfo != null) {
                        String release = packageinfo.versionName;
                        headers.put("User-Agent", userAgent + " " + packageName + "/" + release + " (ValteNorSDK 2.1.2)");
                    }
                } catch (PackageManager.NameNotFoundException nnfe) {
                }
            }
        }
    }


    @Override
    public void onConfigChanged() {
        setBaseUrl(ServiceLocator.getInstance().getSettingsStore().getEffectiveApiBaseUrl());
    }
}
