/*
 * Defines the states of a peripheral command, each pairing a readable name with an integer code.
 */
package com.valtenor.sdk;

class BCPeripheralCommand {
    /**
     * Codes run from 0 to 3 in declaration order, from Unknown through Ready and Executing to
     * Finished.
     */
    protected enum BCPeripheralCommandState {
        BC_PERIPHERAL_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_PERIPHERAL_COMMAND_STATE_READY("Ready", 1),
        BC_PERIPHERAL_COMMAND_STATE_EXECUTING("Executing", 2),
        BC_PERIPHERAL_COMMAND_STATE_FINISHED("Finished", 3);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

        BCPeripheralCommandState(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }
}
