/*
 * Holds package-private definitions, currently only the caching outcome enum that reports whether
 * a beacon was cached, synced, both, or skipped.
 */
package com.valtenor.sdk;

/**
 * Definitions used inside the SDK only.
 */
final class BCInternalDefinitions {

    private BCInternalDefinitions() {
    }

    /**
     * Result of caching a beacon: skipped, newly cached, synced with the API, or both.
     */
    enum BCCachingStatus {
        BC_CACHING_STATUS_SKIPPED,
        BC_CACHING_STATUS_CACHED,
        BC_CACHING_STATUS_SYNCED,
        BC_CACHING_STATUS_CACHED_AND_SYNCED
    }
}
