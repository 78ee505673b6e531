/*
 * Holds a beacon's activity flag, four timestamps and a counter behind synchronized accessors, so
 * every read and write locks on the instance. The two staleness checks compare a stored time with
 * the current clock.
 */
package com.valtenor.sdk;

import java.util.Date;

class BCBeaconTimestamps {
    private boolean active;

    private Date lastUpdate;
    private Date lastSync;
    private Date lastRefresh;
    private Date lastConfirm;

    private int count;

    public synchronized boolean getActive() {
        return active;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized Date getLastUpdate() {
        return lastUpdate;
    }

    public synchronized void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public synchronized Date getLastSync() {
        return lastSync;
    }

    public synchronized void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public synchronized Date getLastRefresh() {
        return lastRefresh;
    }

    public synchronized void setLastRefresh(Date lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public synchronized Date getLastConfirm() {
        return lastConfirm;
    }

    public synchronized void setLastConfirm(Date lastConfirm) {
        this.lastConfirm = lastConfirm;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized void setCount(int count) {
        this.count = count;
    }

    /**
     * True when no update is recorded or it is older than timeoutMs; e.g. an update 6000 ms ago
     * with timeoutMs 5000 is stale, and one exactly 5000 ms ago is not.
     */
    public synchronized boolean isUpdateStale(long timeoutMs) {
        return (lastUpdate == null || ((System.currentTimeMillis() - lastUpdate.getTime()) > timeoutMs));
    }

    /**
     * Same rule as isUpdateStale, applied to lastSync.
     */
    public synchronized boolean isSyncStale(long timeoutMs) {
        return (lastSync == null || ((System.currentTimeMillis() - lastSync.getTime()) > timeoutMs));
    }
}
