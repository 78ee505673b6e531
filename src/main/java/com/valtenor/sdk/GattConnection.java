/*
 * Immutable pair of a GATT client and a service; both references are final and stored as given,
 * with no check that the service belongs to that client.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

/**
 * The GATT link of a command and the beacon service found on it.
 */
class GattConnection {
    private final BluetoothGatt gatt;
    private final BluetoothGattService gattService;

    GattConnection(BluetoothGatt gatt, BluetoothGattService gattService) {
        this.gatt = gatt;
        this.gattService = gattService;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattService getGattService() {
        return gattService;
    }
}
