/*
 * Defines the string keys and one-byte codes for Lasso value types, plus integer codes for
 * transaction and function types. It also wraps a beacon and derives a redemption radius from that
 * beacon's custom values. The constructor casts the beacon to BCBeaconInternal and then calls
 * setupPropertiesFromCustomValues, which looks for the radius key and otherwise falls back to a
 * default. getRadius returns that radius and restores the default if the field is null.
 */
package com.valtenor.sdk;

/**
 * Defines the different options for Lasso queries (functions and various transactions thereof).
 */
public class BCLasso {

    private static final String TAG = "BCLasso";
    public static final byte LASSO_DATA_TYPE_ALPHA = 0x01;

    /**
     * Each LassoValueType below pairs one of these key strings with its byte code.
     */
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY = "DeviceId";
    public static final String BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY = "Transaction";
    public static final String BCK_LASSO_VALUE_TYPE_AMOUNT_KEY = "Amount";
    public static final String BCK_LASSO_VALUE_TYPE_CODE_KEY = "Code";
    public static final String BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY = "OfferId";
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY = "DeviceTime";
    public static final String BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY = "ReferenceId";
    public static final String BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY = "AuxData";
    public static final String BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY = "AccountHolderUID";
    public static final String BCK_LASSO_VALUE_TYPE_DIGEST_KEY = "Digest";
    public static final String BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY = "ResponseCode";
    public static final String BCK_LASSO_VALUE_TYPE_MESSAGE_KEY = "Message";
    public static final String BCK_LASSO_VALUE_TYPE_FUNCTION_KEY = "Function";
    public static final String BCK_LASSO_VALUE_TYPE_SEQUENCE_KEY = "Sequence";

    public static final String BCK_OFFER_TRANSACTION_TYPE_VALUE_KEY = "Value";
    public static final String BCK_OFFER_TRANSACTION_TYPE_DISCOUNT_KEY = "Discount";
    public static final String BCK_OFFER_TRANSACTION_TYPE_CODE_KEY = "Code";

    /**
     * A response code of "00" marks an approved response.
     */
    public static final String BCK_LASSO_RESPONSE_CODE_APPROVED = "00";

    public static final String BCK_LASSO_VALUE_TYPE_SHARED_SECRET_KEY = "SharedSecretKey";
    public static final String BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY = "LassoRedemptionRadius";

    /**
     * Each value type pairs a one-byte tag with its key name, using tags 0x20 through 0x2C except
     * FUNCTION, which uses 0x4. Every tag fits in a signed byte, since the largest is 0x2C, which
     * is 44.
     */
    public enum LassoValueType {
        LASSO_VALUE_TYPE_DEVICE_ID(0x20, BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY),
        LASSO_VALUE_TYPE_TRANSACTION(0x21, BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY),
        LASSO_VALUE_TYPE_AMOUNT(0x22, BCK_LASSO_VALUE_TYPE_AMOUNT_KEY),
        LASSO_VALUE_TYPE_CODE(0x23, BCK_LASSO_VALUE_TYPE_CODE_KEY),
        LASSO_VALUE_TYPE_OFFER_ID(0x24, BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY),
        LASSO_VALUE_TYPE_DEVICE_TIME(0x25, BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY),
        LASSO_VALUE_TYPE_REFERENCE_ID(0x26, BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY),
        LASSO_VALUE_TYPE_AUX_DATA(0x27, BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY),
        LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID(0x28, BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY),
        LASSO_VALUE_TYPE_DIGEST(0x29, BCK_LASSO_VALUE_TYPE_DIGEST_KEY),
        LASSO_VALUE_TYPE_RESPONSE_CODE(0x2A, BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY),
        LASSO_VALUE_TYPE_MESSAGE(0x2B, BCK_LASSO_VALUE_TYPE_MESSAGE_KEY),
        LASSO_VALUE_TYPE_FUNCTION(0x4, BCK_LASSO_VALUE_TYPE_FUNCTION_KEY),
        LASSO_VALUE_TYPE_SEQUENCE(0x2C, BCK_LASSO_VALUE_TYPE_SEQUENCE_KEY);

        /**
         * Field initializers such as this one and mKey = null run before the constructor body, so
         * the constructor's assignments take effect even though mKey is declared after it.
         */
        private int mValue = 0;

        LassoValueType(int theValue, String theKeyName) {
            mValue = theValue;
            mKey = theKeyName;
        }

        public byte getByteValue() {
            return (byte) mValue;
        }

        private String mKey = null;

        public String getName() {
            return mKey;
        }
    }

    /**
     * UNKNOWN is 0, and the other types run from 1 to 3.
     */
    public enum LassoTransactionType {
        LASSO_TRANSACTION_TYPE_UNKNOWN(0),
        LASSO_TRANSACTION_TYPE_VALUE(1),
        LASSO_TRANSACTION_TYPE_DISCOUNT(2),
        LASSO_TRANSACTION_TYPE_CODE(3);

        private int mValue = 0;

        LassoTransactionType(int theValue) {
            mValue = theValue;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum LassoFunctionType {
        LASSO_FUNCTION_TYPE_REDEEM(1),
        LASSO_FUNCTION_TYPE_QUERY(2),
        LASSO_FUNCTION_TYPE_MESSAGE(3);

        private int mValue = 0;

        LassoFunctionType(int theValue) {
            mValue = theValue;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Codes 1 to 3 cast to byte without change, matching what getValue returns.
         */
        public byte getByteValue() {
            return (byte) mValue;
        }
    }

    /**
     * Used whenever the beacon is null, has no radius custom value, or has one that does not
     * parse.
     */
    private static final double DEFAULT_REDEMPTION_RADIUS = 0.25d;

    private BCBeaconInternal mBeacon;
    private Double mRedemptionRadius;

    /**
     * The beacon must be null or a BCBeaconInternal, because any other BCBeacon makes the cast
     * throw ClassCastException; null is accepted because setup checks for it.
     */
    public BCLasso(BCBeacon beacon) {
        this.mBeacon = (BCBeaconInternal) beacon;
        setupPropertiesFromCustomValues();
    }

    public BCBeacon getBeacon() {
        return mBeacon;
    }

    protected void setupPropertiesFromCustomValues() {
        // Resetting to the default first means a missing key or a value that fails to parse leaves
        // 0.25 in place.
        mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;
        if (mBeacon != null) {
            for (BCCustomValue customValue : mBeacon.getCustomValues()) {
                if (BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY.equals(customValue.getKey())) {
                    try {
                        // For example, a value of "0.5" sets the radius to 0.5, while "abc" throws
                        // NumberFormatException and the radius stays 0.25.
                        mRedemptionRadius = Double.valueOf(customValue.getValue());
                    } catch (NumberFormatException | NullPointerException ex) {
                        BCLog.Log.d(TAG, "custom value %s is not a valid Double value, use 0.1 by default.", BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY);
                    }
                    // Stops at the first entry with the radius key, even if its value failed to
                    // parse, so later entries with the same key are never read.
                    break;
                }
            }
        }
    }

    public double getRadius() {
        // Restores the default when the field is null, so unboxing in the return never throws.
        if (mRedemptionRadius == null) {
            mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;
        }
        return mRedemptionRadius;
    }

}
