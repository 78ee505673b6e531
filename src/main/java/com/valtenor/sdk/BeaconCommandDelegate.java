/*
 * Links a BCBeaconCommand to its owner: the command asks for the peripheral, GATT and service,
 * asks to connect or disconnect, and reports its outcome through commandDidFinish or
 * commandDidFail.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

/**
 * Gives a running BCBeaconCommand its peripheral and GATT link, and takes its outcome.
 */
interface BeaconCommandDelegate {
    BluetoothDevice retrievePeripheral(String identifier);

    BluetoothGatt getGatt();

    BluetoothGattService getService();

    void connectPeripheral(BluetoothDevice peripheral);

    void disconnectPeripheral(BluetoothDevice peripheral);

    void commandDidFinish(BCBeaconCommand command);

    void commandDidFail(BCBeaconCommand command, BCError error);
}
