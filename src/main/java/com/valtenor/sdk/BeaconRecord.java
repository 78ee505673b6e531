/*
 * Plain bean for one beacon's visit status: the no-argument constructor and setters let storage
 * rebuild a record, and the two-argument constructor starts one for a freshly heard beacon.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * Visit status of one beacon, used by ExitMonitor to decide when the beacon has exited; kept in
 * the BCVisitStatus table (serialNumber, status, missesCounter, lastRangedAt).
 */
class BeaconRecord {

    private String serialNumber;
    // 1 while the beacon is seen, 2 once it has exited
    private int state;
    /**
     * Scans that missed this beacon; a new record starts at 0 because the constructor leaves it
     * unset.
     */
    private long missedScans;
    /**
     * Stored as given by the constructor and setter, not copied.
     */
    private Date lastSeen;

    /**
     * Leaves state at 0, outside the two documented values, until setState is called.
     */
    public BeaconRecord() {
    }

    /**
     * A record of a beacon first heard at lastSeen, with no missed scans yet
     */
    public BeaconRecord(Date lastSeen, String serialNumber) {
        this.lastSeen = lastSeen;
        this.serialNumber = serialNumber;
        this.state = 1;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        serialNumber = value;
    }

    public int getState() {
        return state;
    }

    public void setState(int value) {
        state = value;
    }

    public long getMissedScans() {
        return missedScans;
    }

    public void setMissedScans(long value) {
        missedScans = value;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date value) {
        lastSeen = value;
    }
}
