/*
 * Pairs a key, value and timestamp with a per-type map of RssiFilter objects, which can be fed
 * samples or filled from another snapshot; both mutators lock the map while they change it.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class SyncSnapshot {

    private String key;
    private String value;
    private Date timestamp;
    private Date updatedAt;
    private Map<String, RssiFilter> entries = new HashMap<>();

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Map<String, RssiFilter> getEntries() {
        return entries;
    }

    public SyncSnapshot(String key, String value, Date timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * The first sample for a type creates that type's filter.
     */
    public void increment(String type, int incrementBy) {
        synchronized (entries) {
            RssiFilter e = entries.get(type);
            if (e == null) {
                e = new RssiFilter();
                entries.put(type, e);
            }
            e.addRssiSample(type, incrementBy);
        }
    }

    /**
     * Replaces rather than combines: each type in source gets a new filter built from source's
     * filter, while types found only in this map are left alone; a null source does nothing.
     */
    public void merge(SyncSnapshot source) {
        synchronized (entries) {
            if (source != null) {
                for (Map.Entry<String, RssiFilter> entry : source.getEntries().entrySet()) {
                    entries.put(entry.getKey(), new RssiFilter(entry.getValue()));
                }
            }
        }
    }
}
