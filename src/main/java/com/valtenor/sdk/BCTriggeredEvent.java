package com.valtenor.sdk;

import java.util.Date;

public class BCTriggeredEvent {

    /**
     * Incomplete means the filters are not yet all met, triggered means the event fired, and
     * expired means it can no longer fire.
     */
    public enum BCTriggerState {
	    BC_TRIGGER_STATE_INCOMPLETE,
	    BC_TRIGGER_STATE_TRIGGERED,
	    BC_TRIGGER_STATE_EXPIRED;
    }

	/// <summary>
	/// The event raised by the trigger
	/// </summary>
	private BCEvent mEvent;

	public BCEvent getEvent() {
		return mEvent;
	}

	public void setEvent(BCEvent value) {
		mEvent = value;
	}

	/// <summary>
	/// The micro-location filtered by the Trigger
	/// </summary>
	private BCMicroLocation mFilteredMicroLocation;

	public BCMicroLocation getFilteredMicroLocation() {
		return mFilteredMicroLocation;
	}

	public void setFilteredMicroLocation(BCMicroLocation value) {
		mFilteredMicroLocation = value;
	}

	/// <summary>
	/// The current state of the Trigger
	/// </summary>
	private BCTriggerState mTriggerState;

	public BCTriggerState getTriggerState() {
		return mTriggerState;
	}

	public void setTriggerState(BCTriggerState value) {
		mTriggerState = value;
	}

	/// <summary>
	/// The number of times the event has been triggered
	/// </summary>
	private Integer mTriggeredCount;

	public Integer getTriggeredCount() {
		return mTriggeredCount;
	}

	public void setTriggeredCount(Integer value) {
		mTriggeredCount = value;
	}


	/// <summary>
	/// The date when the Trigger first met the conditions of its filters
	/// </summary>
	private Date mFirstTriggeredAt;

	public Date getFirstTriggeredAt() {
		return mFirstTriggeredAt;
	}

	public void setFirstTriggeredAt(Date value) {
		mFirstTriggeredAt = value;
	}

	/// <summary>
	/// The date when the event last was triggered
	/// </summary>
	private Date mLastTriggeredAt;

	public Date getLastTriggeredAt() {
		return mLastTriggeredAt;
	}

	public void setLastTriggeredAt(Date value) {
		mLastTriggeredAt = value;
	}
}
