/*
 * Tracks "lasso" beacons and runs a redemption exchange with them. Once initialized and enabled, a
 * repeating in-range trigger picks the closest beacon that matches the registered custom-value
 * keys. When a beacon not yet tracked is ranged, every earlier lasso is exited, the new one is
 * stored and announced, and a tap trigger limited to that beacon's serial number and radius
 * replaces the previous one. A tap, or a public requestData call, builds a request packet from the
 * callback's raw data or key/value mapping, sends it to the cached beacon, and parses the reply
 * into a map keyed by value-type names. The lasso map, the registered key set and the isRedeeming
 * flag are shared by the event, exit-monitor and beacon-command callbacks; while isRedeeming is
 * set, new lassos are not entered and taps are ignored.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.BCLasso.LassoFunctionType;
import com.valtenor.sdk.BCLasso.LassoTransactionType;
import com.valtenor.sdk.BCLasso.LassoValueType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BCLassoManager {
    private static final String TAG = "BCLassoManager";
    private static final String SHARED_SECRET_KEY = "SHARED_SECRET_KEY";
    private final static byte CC_SHA256_DIGEST_LENGTH = 32;
    /**
     * These identifiers name the two triggers when they are registered and removed, and
     * onTriggeredEvent compares against them to tell which trigger fired.
     */
    private static final String triggerInRangeLasso = "triggerInRangeLasso";
    private static final String triggerTapLasso = "triggerTapLasso";

    /**
     * Random per instance, and used as the registration key with the SDK service, so each manager
     * registers its own service callback.
     */
    private String uniqueTag = UUID.randomUUID().toString();
    /**
     * Becomes true once mEventMgr is assigned; setEnabled and setupRegisterEventFilters check it
     * before they use the event manager.
     */
    private volatile Boolean isInitialized = false;
    private BCEventManager mEventMgr;
    /**
     * Held weakly so the manager does not keep the app's callback alive; every use calls get() and
     * skips the notification when the referent has been collected.
     */
    private WeakReference<BCLassoManagerCallback> mLassoManagerCallback;
    private boolean isEnabled;
    /**
     * Set when requestData has found the cached beacon, and cleared when the request is declined,
     * has no data, or the beacon reports a response or completion.
     */
    private boolean isRedeeming;

    /**
     * If the service already has a context, initialization happens now; otherwise
     * onDidStartService does it later. The service callback is registered in both cases.
     */
    public BCLassoManager() {
        if (ValteNorSDKService.getServiceContext() != null) {
            initLassoManager();
        }
        ValteNorSDKService.registerValteNorSDKServiceCallback(uniqueTag, mValteNorSDKServiceCallback);
    }

    private void initLassoManager() {
        mEventMgr = BCEventManager.getInstance();
        // Lets the connection monitor report beacons that have left, which exits their lassos
        // through mExitMonitorCallback.
        ServiceLocator.getInstance().getConnectionMonitor().addListener(this.getClass().getName(), mExitMonitorCallback);
        synchronized (isInitialized) {
            isInitialized = true;
        }
    }

    private BCExitMonitorCallback mExitMonitorCallback = new BCExitMonitorCallback() {
        @Override
        public void onBeaconsExited(List<String> serialNumbers) {
            exitLassoForSerialNumbers(serialNumbers);
        }
    };

    /**
     * Receives both triggers. In-range events may create a new lasso and always fire
     * didRangeLasso; tap events start an unforced redemption.
     */
    private BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(BCTriggeredEvent triggeredEvent) {
            BCMicroLocation uLoc = triggeredEvent.getFilteredMicroLocation();
            // Uses the first beacon of the filtered location. For the in-range trigger, the
            // closest-beacon filter has already been applied to that location.
            BCBeaconInternal beacon = (BCBeaconInternal) uLoc.getBeacons().get(0);

            // Verify validity of the beacon instance
            if (beacon == null || beacon.getPeripheralIdentifier() == null) {
                return;
            }

            BCLasso lasso = new BCLasso(beacon);
            if (triggerInRangeLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) {

                synchronized (mLassoMapForSerialNumber) {
                    BCLassoManagerCallback callback = mLassoManagerCallback.get();
                    // A beacon becomes the new lasso only if it is not already tracked and no
                    // redemption is running, so re-ranging the current lasso does not re-enter it
                    // or rebuild its tap trigger.
                    if (!mLassoMapForSerialNumber.containsKey(beacon.getSerialNumber()) && !isRedeeming) {
                        // Copies every current key, so the exit call below removes all earlier
                        // lassos. This leaves the new beacon as the only entry added on this path.
                        List<String> serialNumbers = new ArrayList<String>(mLassoMapForSerialNumber.keySet());
                        exitLassoForSerialNumbers(serialNumbers);
                        mLassoMapForSerialNumber.put(beacon.getSerialNumber(), lasso);

                        if (callback != null)
                            callback.didEnterLasso(lasso);

                        // Replaces the tap trigger so that only the newly entered lasso can be
                        // tapped.
                        setupRedemptionEventFilterForLasso(lasso);
                    }

                    // Fires on every in-range event, including repeats for the current lasso and
                    // events that arrive during a redemption.
                    if (callback != null)
                        callback.didRangeLasso(lasso);
                }
            } else if (!isRedeeming && triggerTapLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) {
                // Unforced, so a beacon that is not cached or a declined request produces no
                // callback.
                requestData(lasso, false);
            }
        }
    };

    /**
     * Only service start matters here; the other notifications are ignored.
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        
        @Override
        public void onScanStop(String stats, long timestamp) {
        }
        
        @Override
        public void onScanStart(String stats, long timestamp) {
        }
        
        @Override
        public void onScanResult(String scanResult) {
        }
        
        @Override
        public void onDidStopService() {
        }
        
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            // Initialization has to come first because setupRegisterEventFilters checks
            // isInitialized and uses mEventMgr. It also registers nothing unless the manager is
            // enabled and keys exist.
            initLassoManager();
            setupRegisterEventFilters();
        }
        
        @Override
        public void onDidFailWithError(BCError error) {
        }
    };

    /**
     * Maps serial number to lasso. It is a concurrent map, but the compound check-then-put and
     * collect-then-remove steps also lock on it.
     */
    private Map<String, BCLasso> mLassoMapForSerialNumber = new ConcurrentHashMap<String, BCLasso>();
    /**
     * Readers lock the set and copy it before they iterate, so the lists of trigger keys are
     * snapshots.
     */
    private Set<String> mLassoRegisterKeySet = Collections.synchronizedSet(new HashSet<String>());

    public enum LassoDataType {
        LASSO_DATA_TYPE_ASCII(1),
        LASSO_DATA_TYPE_INTEGER(2),
        LASSO_DATA_TYPE_DATA(3),
        LASSO_DATA_TYPE_DATE(4);

        private int mValue = 0;

        LassoDataType(int value){
            mValue = value;
        }
    }

    /**
     * Replaces any earlier callback; only the latest registration receives notifications.
     */
    public void registerLassoManagerCallback(BCLassoManagerCallback callback) {
        mLassoManagerCallback = new WeakReference<BCLassoManagerCallback>(callback);
    }

    /**
     * Keys already present collapse in the set. While enabled, the in-range trigger is rebuilt
     * with the merged key list.
     */
    public void addLassoKeys(List<String> keys) {
        synchronized (mLassoRegisterKeySet) {
            mLassoRegisterKeySet.addAll(keys);
        }
        if (isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * If removal empties the set while enabled, setupRegisterEventFilters removes the in-range
     * trigger and registers none.
     */
    public void removeLassoKeys(List<String> keys) {
        synchronized (mLassoRegisterKeySet) {
            for(String key: keys) {
                mLassoRegisterKeySet.remove(key);
            }
        }
        if (isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * Enabling with an empty key set registers no trigger, but isEnabled still ends up true at the
     * bottom, so a later addLassoKeys registers it. Disabling drops every tracked lasso without
     * didExitLasso and removes both triggers once initialized.
     */
    public void setEnabled(boolean enabled) {
        int num = 0;
        synchronized (mLassoRegisterKeySet) {
            num = mLassoRegisterKeySet.size();
        }
        if (enabled && isEnabled != enabled && num > 0) {
            isEnabled = enabled;
            setupRegisterEventFilters();
        } else if (!enabled) {
            // clear BCLasso map
            mLassoMapForSerialNumber.clear();
            synchronized (isInitialized) {
                if (isInitialized) {
                    mEventMgr.removeMonitoredEvent(triggerTapLasso);
                    mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
                }
            }
        }

        isEnabled = enabled;
    }

    private void setupRegisterEventFilters() {
        if (isEnabled && isInitialized) {
            // Removing first makes a rebuild replace the existing trigger instead of adding a
            // second one with the same identifier.
            mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
            List<String> keys = null;
            synchronized (mLassoRegisterKeySet) {
                keys = new ArrayList<String>(mLassoRegisterKeySet);
            }
            if (keys.size() == 0) {
                BCLog.Log.d(TAG, "mLassoRegisterKeySet is empty.");
            } else {
                List<IBCEventFilter> filters = new ArrayList<IBCEventFilter>();
                // Filter order matters: beacons are first narrowed to the registered custom-value
                // keys, then their accuracy is smoothed, and only then is the closest one chosen.
                filters.add(BCEventFilter.filterByCustomValuesWithKeys(keys));
                filters.add(BCEventFilter.filterApplySmoothedAccuracyOverTimeInterval(5000));
                filters.add(BCEventFilter.filterByClosestBeacon());
                BCTrigger trigger = new BCTrigger(triggerInRangeLasso, filters);
                // The maximum repeat count keeps the trigger firing on every qualifying event
                // rather than stopping after a few.
                trigger.setRepeatCount(Integer.MAX_VALUE);
                mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);
                BCLog.Log.d(TAG, "triggerInRangeLasso is setup");
            }
        }
    }

    private void setupRedemptionEventFilterForLasso(BCLasso lasso) {
        if (lasso != null) {
            final String lassoSerialNumber = lasso.getBeacon().getSerialNumber();

            // Only one tap trigger exists at a time, and it is bound to the lasso just entered.
            mEventMgr.removeMonitoredEvent(triggerTapLasso);
            List<IBCEventFilter> filters = new ArrayList<IBCEventFilter>();
            BCPredicate beaconFilterPredicate = new BCPredicate() {
                @Override
                public boolean apply(Object o) {
                    // A beacon whose serial number is null never matches.
                    return matchesSerialNumber((BCBeacon)o);
                }

                public boolean matchesSerialNumber(BCBeacon beacon) {
                    String serialNumber = beacon.getSerialNumber();
                    boolean result = (serialNumber != null) && (serialNumber.equals(lassoSerialNumber));
                    return result;
                }
            };

            filters.add(BCEventFilter.filterByPredicate(beaconFilterPredicate));
            // Accepts readings whose accuracy falls between 0 and the lasso's radius, so a tap
            // fires only when the device is that close.
            filters.add(BCEventFilter.filterByAccuracyRangeFrom(0, ((lasso != null) && (lasso.getBeacon() != null)) ? lasso.getRadius() : 0.1));
            BCTrigger trigger = new BCTrigger(triggerTapLasso, filters);
            trigger.setRepeatCount(Integer.MAX_VALUE);
            mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);

            BCLog.Log.d(TAG, "triggerTapLasso is setup");
        }
    }

    /**
     * The layout is: byte 0 is the unsigned count limiting the parse, byte 1 is the data type
     * (stored as "DataType"), then fields of [length L][value type][L-1 value bytes]. For example,
     * [07,01,05,22,a,b,c,d] gives count 7 and one field at index 2 with L=5. That field's value
     * starts at 4 and has length 4, after which the index moves to 8 and the loop ends. Null or
     * shorter-than-two-byte input yields a map with no "DataType".
     */
    private Map<String, Object> BCKLassoParseData(ByteBuffer data) {
        Map<String, Object> ret = new HashMap<String, Object>();
        if(data != null){
            // Indexes are taken into the whole backing array from index 0, regardless of the
            // buffer's position or limit.
            byte[] dataArray = data.array();
            if (dataArray.length < 2)
                return ret;
            int dataIdx = 0;
            int dataCount=dataArray[dataIdx];
            // Converts the signed byte to 0–255; for example, a count of 0xC8 reads as -56 and
            // becomes 200.
            if(dataCount<0)
                dataCount = dataCount + 256;

            dataIdx++;
            byte dataType=dataArray[dataIdx];

            ret.put("DataType", new Byte(dataType));
            dataIdx++;

            while (dataIdx < dataCount && dataIdx < dataArray.length){
                int fieldLength = dataArray[dataIdx];
                if(fieldLength<0)
                    fieldLength = fieldLength + 256;
                dataIdx++;

                // A zero length or a field that would run past the array stops parsing. Fields
                // decoded before that point are kept.
                if (fieldLength < 1 || dataIdx + fieldLength > dataArray.length)
                    break;

                byte valueType = dataArray[dataIdx];
                int valueIndex = dataIdx+1;
                dataIdx = dataIdx + fieldLength  ;
                // Unknown value types give a null key; their bytes are still skipped, but no entry
                // is stored.
                String key = BCKLassoValueTypeKeyForEnum(valueType);
                Object val = BCKDecodeDataForValueType(valueType, data, valueIndex, fieldLength-1);

                if(!TextUtils2.isBlank(key))
                    ret.put(key,val);
            }
        }
        return ret;
    }

    /**
     * Integer types are read with getInt at an absolute index and use whatever byte order the
     * buffer currently has. ASCII types become strings, and any other type becomes a fresh buffer
     * holding a copy of its bytes.
     */
    private Object BCKDecodeDataForValueType(byte vType, ByteBuffer data, int start, int len) {
        Object obj = null;
        if(vType == LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue() ||
                vType == LassoValueType.LASSO_VALUE_TYPE_SEQUENCE.getByteValue()) {
            if (start + 4 > data.limit())
                return null;
            obj = data.getInt(start);
        } else if(vType == LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue()) {
            if (start + 4 > data.limit())
                return null;
            // The cast to long comes before multiplying by 1000 because, for example, 3,000,000
            // seconds is 3,000,000,000 ms, which is past the int maximum of 2,147,483,647.
            long unixtimestamp = (long)data.getInt(start) * 1000;
            Date when = new Date(unixtimestamp);
            obj = when;
        } else if(vType == LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue() ||
                vType == LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue() ||
                vType == LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue() ||
                vType == LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getByteValue() ||
                vType == LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getByteValue() ||
                vType == LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getByteValue()) {
            String str = new String(data.array(), start, len, Charset.forName("US-ASCII"));
            obj = str;
        } else {
        	// Copies the bytes out, so the returned buffer does not share the response's array.
        	byte[] reArray = data.array();
        	byte[] buf = new byte[len];
        	System.arraycopy(reArray, start, buf, 0, len);
        	ByteBuffer ref = ByteBuffer.wrap(buf);
            obj = ref;
        }

        return obj;
    }

    /**
     * Maps a wire type byte to the value-type name used as the result map key. Unlisted bytes
     * return null after a debug log.
     */
    private String BCKLassoValueTypeKeyForEnum(byte vType) {
        String value = null;
        switch (vType) {
            case 0x04:
                value = LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getName();
                break;
            case 0x20:
                value = LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getName();
                break;
            case 0x21:
                value = LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getName();
                break;
            case 0x22:
                value = LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getName();
                break;
            case 0x23:
                value = LassoValueType.LASSO_VALUE_TYPE_CODE.getName();
                break;
            case 0x24:
                value = LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getName();
                break;
            case 0x25:
                value = LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getName();
                break;
            case 0x26:
                value = LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getName();
                break;
            case 0x27:
                value = LassoValueType.LASSO_VALUE_TYPE_AUX_DATA.getName();
                break;
            case 0x28:
                value = LassoValueType.LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID.getName();
                break;
            case 0x29:
                value = LassoValueType.LASSO_VALUE_TYPE_DIGEST.getName();
                break;
            case 0x2A:
                value = LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getName();
                break;
            case 0x2B:
                value = LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getName();
                break;
            default:
                BCLog.Log.d(TAG, "Unknown Lasso Value Type(id:%d)", vType);
                break;
        }

        return value;
    }

    /**
     * PACKET
     *    len
     *    Type: 0x01
     *    data
     */

    private ByteBuffer BCKLassoPacketData(Map<String, Object> packetKeyVals) {
        // Builds [len][0x01][fields]. The fields appear in this order: amount, transaction, code
        // (only for a "Code" transaction), offer id, reference id, the redeem function, and the
        // device time. A null map returns null, which requestData treats as having no request
        // data.
        if(packetKeyVals == null)
            return null;

        /**
         * packet	: len  type data
         * data	: 	len |valType| value
         */
        ByteArrayOutputStream data=new ByteArrayOutputStream();
        ByteArrayOutputStream packet=new ByteArrayOutputStream();
        byte buf[] = null;

        // amount
        String amount = (String) packetKeyVals.get("Amount");
        if (!TextUtils2.isBlank(amount)) {
            try {
            	
                // Parsing happens before anything is written, so a non-numeric amount is caught
                // and leaves no partial field in the packet.
                int amountInteger = Integer.parseInt(amount);
                // 0x05 counts the type byte plus a 4-byte little-endian int; for example, 100 is
                // written as 64 00 00 00.
                buf = new byte[2];
                buf[0] = (byte) 0x05;
                buf[1] = LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue();
                data.write(buf);

                ByteBuffer integerBuffer = ByteBuffer.allocate(4);
                integerBuffer.order(ByteOrder.LITTLE_ENDIAN);
                integerBuffer.putInt(amountInteger);
                buf = integerBuffer.array();
                data.write(buf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // transacton
        String transaction = (String) packetKeyVals.get("Transaction");
        if (!TextUtils2.isBlank(transaction)) {
        	
            // Any unrecognized, non-blank transaction string is still sent, using the UNKNOWN
            // transaction value.
            LassoTransactionType ltt = BCKLassoTransactionTypeForKey(transaction);
            buf = new byte[3];
            buf[0] = (byte) 0x02;
            buf[1] =  LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getByteValue();
            buf[2] = (byte) ltt.getValue();
            try {
				data.write(buf);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        // code
        if(!TextUtils2.isBlank(transaction) && transaction.equals("Code")) {
            String code = (String) packetKeyVals.get("Code");
            if (!TextUtils2.isBlank(code)) {
                byte[] valData = code.getBytes(Charset.forName("US-ASCII"));
                buf = new byte[2];
                // The length byte counts the type byte plus the ASCII bytes, so "AB12" gives 5.
                buf[0] = (byte) (valData.length + 1);
                buf[1] =  LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue();

                try {
					data.write(buf);
					 data.write(valData);
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }

        //offerId
        String offerId = (String) packetKeyVals.get("OfferId");
        if(!TextUtils2.isBlank(offerId)) {
            byte[] valData = offerId.getBytes(Charset.forName("US-ASCII"));
            buf = new byte[2];
            buf[0] = (byte)( valData.length + 1);
            buf[1] = LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue();

            try {
				data.write(buf);
				data.write(valData);
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            
        }

        //Reference Id
        String referenceId = (String) packetKeyVals.get("ReferenceId");
        if(!TextUtils2.isBlank(referenceId)) {
            byte[] valData = referenceId.getBytes(Charset.forName("US-ASCII"));
            buf = new byte[2];
            buf[0] = (byte)( valData.length + 1);
            buf[1] =  LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue();
            
            try {
				data.write(buf);
				 data.write(valData);
			} catch (IOException e) {
				e.printStackTrace();
			}
           
        }
        
        //LASSO FUNCTION
        buf = new byte[3];
        buf[0] = 0x02;
        buf[1] = LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getByteValue();
        buf[2] = LassoFunctionType.LASSO_FUNCTION_TYPE_REDEEM.getByteValue();
        try {
			data.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
        

        //DeviceTime
        // 05 25
        buf = new byte[2];
        buf[0] = (byte) 0x05;
        buf[1] = LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue();

        long date = System.currentTimeMillis();
        // Converts milliseconds to whole seconds. The check that follows guards the narrowing cast
        // to int used for the 4-byte field.
        date = date / 1000;
        if(date > Integer.MAX_VALUE) {
        	throw new RuntimeException("second value is greater than 32 bits");
        }
        ByteBuffer timeInt = null;
        try {
			timeInt = ByteBuffer.allocate(4);
		} catch (Exception e) {
			e.printStackTrace();
		}
        timeInt.order(ByteOrder.LITTLE_ENDIAN);
        timeInt.putInt((int)date);
        try {
			data.write(buf);
			data.write(timeInt.array());
		} catch (IOException e) {
			e.printStackTrace();
		}
       
        buf = new byte[2];
        // The header length counts the type byte and the body but not the length byte itself. For
        // example, with only the function field (3 bytes) and the time field (6 bytes), the body
        // is 9 bytes, the length is 10, and the packet is 11 bytes long.
        buf[0] = (byte)(data.size() + 1);
        buf[1] = (byte)0x01;


        try {
			packet.write(buf);
			packet.write(data.toByteArray());

			 BCLog.Log.d(TAG,"data body size:%d, len:%d, retdata size:%d", data.size(),data.toByteArray().length,packet.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
       

        BCLog.Log.d(TAG, "return data len:%d", packet.toByteArray().length);

        return ByteBuffer.wrap(packet.toByteArray());
    }

    /**
     * Matching is exact and case-sensitive; blank or unmatched strings map to UNKNOWN.
     */
    private LassoTransactionType BCKLassoTransactionTypeForKey(String offerType) {
        if (TextUtils2.isBlank(offerType))
            return LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;

        if (offerType.equals("Discount")) {
            return LassoTransactionType.LASSO_TRANSACTION_TYPE_DISCOUNT;
        } else if (offerType.equals("Value")) {
            return LassoTransactionType.LASSO_TRANSACTION_TYPE_VALUE;
        } else if (offerType.equals("Code")) {
            return LassoTransactionType.LASSO_TRANSACTION_TYPE_CODE;
        } else {
            return LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
        }
    }

    /**
     * Matching lassos are collected during the loop and removed afterwards, and each one triggers
     * didExitLasso while the map lock is held.
     */
    private void exitLassoForSerialNumbers(List<String> serialNumbers) {
        synchronized (mLassoMapForSerialNumber) {
            List<String> removeSerialNmbers = new ArrayList<String>();
            for (BCLasso lasso : mLassoMapForSerialNumber.values()) {
                if (serialNumbers.contains(lasso.getBeacon().getSerialNumber())) {
                    removeSerialNmbers.add(lasso.getBeacon().getSerialNumber());

                    BCLassoManagerCallback callback = mLassoManagerCallback.get();
                    if (callback != null)
                        callback.didExitLasso(lasso);
                }
            }

            for (String sn: removeSerialNmbers) {
                mLassoMapForSerialNumber.remove(sn);
            }
        }
    }

    /**
     * Forced mode reports every failure through didLassoResponse, including a missing beacon and a
     * declined request.
     */
    public void requestData(final BCLasso lasso) {
        requestData(lasso, true);
    }

    /**
     * Unforced calls (taps) stay silent when the beacon is not cached or the app declines. A
     * missing request payload, a completion error or a response is still reported.
     */
    private void requestData(final BCLasso lasso, boolean isForced) {
        BCLassoManagerCallback callback = mLassoManagerCallback.get();

        if (isForced && lasso == null) {
            if (callback != null)
                callback.didLassoResponse(lasso, null, new BCError(-1, "Beacon is not found."));
        } else {

            // The request has to go through the session manager's cached beacon instance. If that
            // beacon is not cached, no request is sent.
            BCBeaconInternal managedBeacon = ServiceLocator.getInstance().getSessionManager().findCachedBeacon(
                    (BCBeaconInternal)lasso.getBeacon());
            if (managedBeacon == null) {
                if (isForced && callback != null)
                    callback.didLassoResponse(lasso, null, new BCError(-1, "Beacon is not found."));
            } else {
                // Set before asking the app, so in-range entries and taps arriving meanwhile are
                // blocked until a decision or outcome clears it.
                isRedeeming = true;
                // With no callback, the request is treated as declined.
                boolean shouldStart = callback != null ?
                        callback.shouldBeginRedemptionRequest(lasso) : false;

                if (shouldStart) {
                    ByteBuffer data = null;
                    if (callback != null) {
                        // Raw data from the app takes precedence; the mapping is used only when
                        // that data is null or has zero capacity.
                        data = callback.getDataRequestForLasso(lasso);
                        if (data == null || data.capacity() < 1) {
                            // Construct the data request using the mapping if it is provided.
                            Map<String, String> map = callback.getMappingForLasso(lasso);
                            if (map != null && map.size() >= 1) {
                                // Copies the entries into an Object-valued map because that is the
                                // type the packet builder accepts.
                                HashMap<String, Object> mapi = new HashMap<String, Object>();
                                for (Map.Entry<String, String> entry: map.entrySet()) {
                                    mapi.put(entry.getKey(), entry.getValue());
                                }

                                data = BCKLassoPacketData(mapi);
                            }
                        }
                    }
                    if (data == null || data.capacity() < 1) {
                        // No data from app's callback
                        isRedeeming = false;
                        if (callback != null)
                            callback.didLassoResponse(lasso, null, new BCError(-1, "No data request or mapping implemented."));
                    } else {
                        BCLog.Log.d(TAG,"tap command initialized.");
                        // Sends the request as a one-element list. Depending on what the beacon
                        // reports, the outcome arrives through onDidResponseData or onDidComplete.
                        managedBeacon.requestDataForLasso(Arrays.asList(data), new BCBeaconCommandCallback() {
                            @Override
                            public void onDidUpdateStatus() {
                            }

                            @Override
                            public void onDidUpdateProgress(int type, int progress, String status) {
                                BCLog.Log.d(TAG, "type: %d progress: %d %s", type, progress, status);
                            }

                            @Override
                            public void onDidComplete(BCError error) {
                                // Reports only while the flag is still set, so a completion after
                                // onDidResponseData has already cleared it is not delivered a
                                // second time.
                                if (isRedeeming) {
                                    isRedeeming = false;
                                    BCLassoManagerCallback callback = mLassoManagerCallback.get();
                                    if (callback != null)
                                        callback.didLassoResponse(lasso, null, error);
                                }
                            }

                            @Override
                            public void onDidResponseData(List<ByteBuffer> data) {
                                // Only the first buffer is parsed. A null or empty list is
                                // reported as an empty map with no error.
                                isRedeeming = false;
                                Map<String, Object> lassoResult = new HashMap<String, Object>();
                                if (data != null && data.size() > 0) {
                                    Map<String, Object> mapToParse = BCKLassoParseData(data.get(0));
                                    lassoResult = mapToParse;
                                }

                                BCLassoManagerCallback callback = mLassoManagerCallback.get();
                                if (callback != null)
                                    callback.didLassoResponse(lasso, lassoResult, null);
                            }
                        });
                    }
                } else {
                    isRedeeming = false;

                    if (isForced && callback != null)
                        callback.didLassoResponse(lasso, null, new BCError(-1, "callback.shouldBeginRedemptionRequest returns false."));
                }
            }
        }
    }
}
