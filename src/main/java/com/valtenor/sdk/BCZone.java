/*
 * Records the monitoring state of one zone. It tracks whether the device is inside, outside or
 * unknown, and when the zone was entered, re-entered and exited. It also keeps when beacons in the
 * zone were last ranged and a running entry count. Every accessor is synchronized on the instance,
 * so updates made on one thread are seen by others. The site is stored as a copy.
 */
package com.valtenor.sdk;

import java.util.Date;

/** Tracks the state of a zone: entry and exit times, re-entries and entry count.
 **/
public class BCZone  {

	private final static String TAG = "BCZone";

	public enum BCZoneState {
		BC_ZONE_STATE_UNKNOWN       (0, "BCZoneStateUnknown"),
		BC_ZONE_STATE_INSIDE        (1, "BCZoneStateInside"),
		BC_ZONE_STATE_OUTSIDE       (2, "BCZoneStateOutside");

		private int mValue; private String mName;

		BCZoneState(int value, String name) { mValue = value; mName = name; }
		public int getValue() { return mValue; }
		public String getName() { return mName; }
	}

	private String zoneId;
	/**
	 * Stays unknown until a caller sets inside or outside.
	 */
	private BCZoneState zoneState = BCZoneState.BC_ZONE_STATE_UNKNOWN;
	private boolean bPrefixLocationEventIdWithSiteName;
	private Date enteredZoneAt;
	private Date reenteredZoneAt;
	private Date exitedZoneAt;
	private Date lastRangedBeaconsInZoneAt;
	/**
	 * Starts at zero; increase and decrease each move it by one under the instance lock, and
	 * decrease has no lower bound, so it can go negative.
	 */
	private Integer entryCount = 0;

	private BCSite zoneSite;
	

	public synchronized BCZoneState getZoneState() {
		return zoneState;
	}

	public synchronized void setZoneState(BCZoneState state) {
		zoneState = state;
	}

	public synchronized Date getEnteredZoneAt() {
		return enteredZoneAt;
	}

	public synchronized void setEnteredZoneAt(Date date) {
		enteredZoneAt = date;
	}

	public synchronized Date getReenteredZoneAt() {
		return reenteredZoneAt;
	}

	public synchronized void setReenteredZoneAt(Date date) {
		reenteredZoneAt = date;
	}

	public synchronized Date getExitedZoneAt() {
		return exitedZoneAt;
	}

	public synchronized void setExitedZoneAt(Date date) {
		exitedZoneAt = date;
	}

	public synchronized Date getLastRangedBeaconsInZoneAt() {
		return lastRangedBeaconsInZoneAt;
	}

	public synchronized void setLastRangedBeaconsInZoneAt(Date date) {
		lastRangedBeaconsInZoneAt = date;
	}

	public synchronized Integer getEntryCount() {
		return entryCount;
	}

	public synchronized void increaseEntryCount() { entryCount++; }

	public synchronized void decreaseEntryCount() { entryCount--; }

	public synchronized BCSite getZoneSite() { return zoneSite; }

	/**
	 * Keeps the result of site.copy(), so later changes to the caller's site object do not reach
	 * this zone; a null site throws NullPointerException.
	 */
	public synchronized void setZoneSite(BCSite site) { zoneSite = site.copy(); }

	public synchronized String getIdentifier() {
		return zoneId;
	}

	public synchronized void setZoneId(String id) {
		zoneId = id;
	}

	public synchronized boolean getPrefixLocationEventIdWithSiteName() {
		return bPrefixLocationEventIdWithSiteName;
	}

	public synchronized void setPrefixLocationEventIdWithSiteName(boolean b) {
		bPrefixLocationEventIdWithSiteName = b;
	}

	public synchronized Date getLastEnteredZoneAt() {
		// Prefers the re-entry time: entered at 10:00 and re-entered at 10:30 gives 10:30, with no
		// re-entry it gives 10:00, and null if neither is set.
		return (reenteredZoneAt != null) ? reenteredZoneAt : enteredZoneAt;
	}
}
