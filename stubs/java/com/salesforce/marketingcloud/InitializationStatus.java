/* Stand-in for the marketing SDK (not served by any registry): only the members the app calls. */
package com.salesforce.marketingcloud;

/** Outcome of MarketingCloudSdk.init. */
public final class InitializationStatus {
    /**
     * The SDK's degraded-functionality outcome is missing here.
     */
    public enum Status { SUCCESS, FAILED }

    private final Status status;

    InitializationStatus(Status status) {
        this.status = status;
    }

    public Status status() {
        return status;
    }
}
