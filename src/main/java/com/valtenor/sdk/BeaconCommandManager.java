/*
 * Runs queued BLE beacon commands one at a time over a single GATT connection. Callers add
 * commands to a queue, and a background thread wakes every 200 ms and calls processQueue. That
 * method starts the head command when none is current, and finishes the current one on a cancel
 * request or when it reports shouldFinish. A started command drives the connection through
 * peripheralDelegate, and the GATT callbacks pass results back to the current command via
 * onGattEvent. The fields gatt, service and currentCommand are shared by the loop thread, the
 * Bluetooth callback thread and the main-thread handler; finishCommand clears the current command
 * and tears the connection down after short delays.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(18)
class BeaconCommandManager {

    /**
     * Static, so every instance shares one loop thread: start creates it only while this is null,
     * and stop interrupts it and sets it back to null.
     */
    private static Thread commandThread;


    /**
     * Held by addCommand and by the clear in stop, so a duplicate check and the insert that
     * follows it cannot interleave with another add or with a clear.
     */
    private final Object queueLock = new Object();
    private BluetoothGatt gatt;
    /**
     * Guards reads and writes of currentCommand in hasCurrentCommand, isDuplicate, startCommand
     * and finishCommand, because the loop thread and GATT callbacks both touch it.
     */
    private final Object commandLock = new Object();
    private BluetoothGattService service;
    private final Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d("BCBeaconCommandManager", "started mBeaconCommandThread");
            // timeCount counts 200 ms ticks. Once it passes 15 (the 16th tick, about 3.2 s),
            // processQueue runs even while a command is busy, so cancel requests and shouldFinish
            // are still checked; otherwise it runs early only when idle and the head command is
            // ready.
            int timeCount = 0;
            long timeInterval = 200;
            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                timeCount++;
                if (timeCount > 15) {
                    processQueue();
                    timeCount = 0;
                } else if (!hasCurrentCommand()) {
                    synchronized (commandQueue) {
                        BCBeaconCommand next = commandQueue.peek();
                        // A head command that is not yet ready stays queued and is looked at again
                        // on the next tick, or started unconditionally when the 16-tick pass comes
                        // round.
                        if (next != null && next.isReady()) {
                            processQueue();
                            timeCount = 0;
                        }
                    }

                }
                try {
                    Thread.sleep(timeInterval);

                } catch (InterruptedException e) {
                    BCLog.Log.d("BCBeaconCommandManager", "mBeaconCommandThread interrupted");
                    // The interrupt flag is restored and the loop returns, so the interrupt sent
                    // by stop ends the thread during its sleep rather than after another pass.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d("BCBeaconCommandManager", "stopped mBeaconCommandThread");
        }
    };
    /**
     * Status-checked callbacks either forward the event to the current command or, on error, retry
     * or fail it; when there is no current command, most error paths still call
     * finishCommand(null) so any open connection is torn down.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // discoverServices is posted to the main handler instead of being called on
                    // the callback thread, using the manager's gatt field rather than the callback
                    // argument.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BeaconCommandManager.this.gatt.discoverServices();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    // Progress is reported as 18 once connected, after 5 when the command starts
                    // and 15 when the connect call is made.
                    reportProgress(currentCommand, 18, "Discovering");
                    if (currentCommand != null && currentCommand.beacon != null) {
                        currentCommand.beacon.needsToRediscoverPeripheral();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BCLog.Log.d("BCBeaconCommandManager", "Command disconnected");
                    if (currentCommand != null) {
                        // A command that is continuing block data is queued again, bypassing the
                        // duplicate check; here it is neither failed nor finished and stays the
                        // current command.
                        if (currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA) {
                            BCLog.Log.d("BCBeaconCommandManager", "commond continue ... ");
                            addCommand(currentCommand, true);
                        } else if (currentCommand.getState() != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED) {
                            // With retries left, the count drops by one (2 becomes 1, say),
                            // finishCommand clears it and closes the connection, and the same
                            // object is queued again to start over.
                            if (currentCommand.retriesRemaining > 0) {
                                currentCommand.retriesRemaining--;
                                BCLog.Log.d("BCBeaconCommandManager", "command retry: %d disconnected when status is %s", currentCommand.retriesRemaining, currentCommand.getState().getDisplayName());
                                BCBeaconCommand retryCommand = currentCommand;
                                finishCommand(retryCommand);
                                addCommand(retryCommand, true);
                            } else {
                                // With no retries left, the command's own fail is called with the
                                // state it was in when the link dropped.
                                currentCommand.fail("Disconnected when status is " + currentCommand.getState().getDisplayName());
                            }
                        } else {

                            BCLog.Log.d("BCBeaconCommandManager", "onConnectionStateChange: gatt conn is closed with success");

                        }
                    }
                }
            } else {
                BCLog.Log.d("BCBeaconCommandManager", "Connection fail " + status);
                if (currentCommand != null) {
                    // Here the command is queued while it is still current, which ignoreDuplicate
                    // true allows, and only then finished; finishCommand also sets its state to
                    // finished.
                    if (currentCommand.retriesRemaining > 0) {
                        currentCommand.retriesRemaining--;
                        BCLog.Log.d("BCBeaconCommandManager", "commond retry: %d due to conn err no:%d", currentCommand.retriesRemaining, status);
                        addCommand(currentCommand, true);
                        finishCommand(currentCommand);
                    } else {
                        if (currentCommand.beacon != null) {
                            currentCommand.beacon.needsToRediscoverPeripheral();
                        }
                        currentCommand.fail("onConnectionStateChange with fail status code " + status);
                    }
                } else {
                    // With no current command, the connection is still torn down.
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Picks the first service whose uppercased UUID equals the fixed string, or whose
                // characters from index 4 start with the fixed four-character text. A null service
                // or UUID ends the search early. If nothing matches, service keeps its earlier
                // value, and finishCommand and disconnectPeripheral set that to null.
                for (BluetoothGattService _service : gatt.getServices()) {
                    if (_service != null && _service.getUuid() != null && _service.getUuid().toString() != null) {
                        // UUID.toString gives lowercase hex, so uppercasing is what lets it match
                        // the uppercase constants.
                        String uuidString = _service.getUuid().toString().toUpperCase(Locale.getDefault());

                        if (uuidString.equals("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4")) {
                            service = _service;
                            break;
                        } else if (uuidString.startsWith("FEC4", 4)) {
                            service = _service;
                            break;
                        }

                    } else {
                        break;
                    }
                }

                // onGattEvent with a null argument tells the command that discovery finished,
                // whether or not a service was found.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentCommand != null) {
                            currentCommand.onGattEvent((Object) null);
                        }
                    }
                });

            } else {
                BCLog.Log.d("BCBeaconCommandManager", "onServicesDiscovered fail");
                if (currentCommand != null) {
                    if (currentCommand.retriesRemaining > 0) {
                        currentCommand.retriesRemaining--;
                        BCLog.Log.d("BCBeaconCommandManager", "commond retry: %d  due to conn err no:%d", currentCommand.retriesRemaining, status);
                        addCommand(currentCommand, true);
                        finishCommand(currentCommand);
                    } else {
                        currentCommand.fail("onServicesDiscovered with fail status code " + status);
                    }
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Unlike the other success paths, a read result is handed to the command directly on
            // the callback thread, not posted to the main handler.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.onGattEvent(characteristic);
                }
            } else {
                if (currentCommand != null) {
                    currentCommand.fail("onCharacteristicRead with fail status code " + status);
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentCommand != null) {
                            currentCommand.onGattEvent(characteristic);
                        }
                    }
                });
            } else {
                if (currentCommand != null) {
                    currentCommand.fail("onCharacteristicWrite with fail status code " + status);
                } else {
                    finishCommand(null);
                }
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications are always posted; when no command is current, the connection is
            // finished instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BCLog.Log.d("BCBeaconCommandManager", "onCharacteristicChanged is called %s", characteristic.getUuid().toString());

                    if (currentCommand != null) {
                        currentCommand.onGattEvent(characteristic);
                    } else {
                        finishCommand(null);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write is only logged; the command is neither failed nor finished
            // here, so it must reach its end through shouldFinish, a cancel or a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BCLog.Log.d("BCBeaconCommandManager", "onDescriptorWrite success %s", descriptor.getUuid());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentCommand != null) {
                            currentCommand.onGattEvent(descriptor);
                        }
                    }
                });

            } else {
                BCLog.Log.d("BCBeaconCommandManager", "onDescriptorWrite fail");
            }
        }
    };
    /**
     * Set on each command in startCommand; commands use it to reach the shared connection and to
     * report their outcome.
     */
    private BeaconCommandDelegate peripheralDelegate = new BeaconCommandDelegate() {

        @Override
        public BluetoothDevice retrievePeripheral(String identifier) {
            BluetoothDevice peripheral = null;

            if (identifier != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM retrieving peripheral %s", identifier);
                // The identifier is used as a Bluetooth hardware address; getRemoteDevice throws
                // IllegalArgumentException when it is not a valid one.
                peripheral = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(identifier);
            }

            return peripheral;
        }

        @Override
        public BluetoothGatt getGatt() {
            return BeaconCommandManager.this.gatt;
        }

        @Override
        public BluetoothGattService getService() {
            return BeaconCommandManager.this.service;
        }

        @SuppressLint("NewApi")
        @Override
        public void connectPeripheral(final BluetoothDevice peripheral) {
            // With a null peripheral or no service context, nothing happens and no callback is
            // made for the command.
            if (peripheral != null && ValteNorSDKService.getServiceContext() != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM connecting peripheral %s", peripheral.getAddress());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // From API 23 the LE transport is requested explicitly.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            gatt = peripheral.connectGatt(ValteNorSDKService.getServiceContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            gatt = peripheral.connectGatt(ValteNorSDKService.getServiceContext(), false, gattCallback);
                        }

                        // A null gatt from connectGatt fails the current command with code -1 at
                        // once.
                        if (gatt == null) {
                            commandDidFail(currentCommand, new BCError(-1, "BluetoothGatt is null"));
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                // High connection priority is requested on API 21 and later.
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            }
                            reportProgress(currentCommand, 15, "Connecting");
                            BCLog.Log.d("BCBeaconCommandManager", "start to connect %s", peripheral.getAddress());
                        }
                    }
                });
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void disconnectPeripheral(BluetoothDevice peripheral) {
            if (peripheral != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM disconnecting peripheral %s", peripheral.getAddress());
            }
            // The connection itself is not closed here; only the discovered service is dropped,
            // and finishCommand handles closing.
            if (gatt != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                }

                service = null;
            }
        }

        @Override
        public void commandDidFinish(BCBeaconCommand command) {
            if (command != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM command for peripheral %s did finish", command.getPeripheralIdentifier());
                finishCommand(command);
                BCError error = new BCError(0, "no error.");
                if (command.getCallback() != null)
                    command.getCallback().onDidComplete(error);
            }
        }

        @Override
        public void commandDidFail(BCBeaconCommand command, BCError error) {
            if (command != null) {
                // error.getMessage is called unguarded, so error must not be null.
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandManager command for peripheral %s did fail to finish with error %s", command.getPeripheralIdentifier(), error.getMessage());
                finishCommand(command);
                if (command.getCallback() != null)
                    command.getCallback().onDidComplete(error);
            }
        }
    };
    /*
     ** Command queue maintaining queued commands
     */
    private Queue<BCBeaconCommand> commandQueue = new ConcurrentLinkedQueue<BCBeaconCommand>();
    /**
     * The command now running; at most one at a time, and processQueue starts a new one only while
     * this is null.
     */
    private BCBeaconCommand currentCommand = null;
    private volatile Boolean running = false;
    private volatile Boolean cancelRequested = false;
    /**
     * Handler on the main looper, so connects, discovery, most GATT events and the disconnect and
     * close steps all run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public BeaconCommandManager() {

    }

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean state) {
        synchronized (running) {
            this.running = state;
        }
    }

    /**
     * Calling start again while running does nothing. After stop it sets running again, and
     * creates a new thread because stop set the static reference to null.
     */
    public void start() {
        if (!isRunning()) {
            setRunning(true);
            if (commandThread == null) {
                commandThread = new Thread(commandLoop, "BeaconCommandThread");
                commandThread.setPriority(Thread.MIN_PRIORITY);
                commandThread.start();
            }
        }

        BCLog.Log.d("BCBeaconCommandManager", "mBeaconCommandThread started timer with time interval %d milliseconds", 200L);
    }

    /**
     * The current command is finished, which also closes the connection, before the thread stops;
     * the queue is then emptied and any pending cancel dropped.
     */
    public void stop() {

        finishCommand(currentCommand);
        if (isRunning()) {
            setRunning(false);
            if (commandThread != null) {
                commandThread.interrupt();
                commandThread = null;
            }
        }

        synchronized (queueLock) {
            commandQueue.clear();
        }


        currentCommand = null;
        clearCancel();
    }

    public void enqueue(BCBeaconCommand command) {

        // A command's force flag skips the duplicate check, so a forced command can be queued for
        // a beacon that is already busy.
        addCommand(command, command.force);
    }

    public void addCommand(BCBeaconCommand command, boolean ignoreDuplicate) {
        synchronized (queueLock) {
            // contains stops the same command object from being queued twice, even with
            // ignoreDuplicate true.
            if (command != null && !commandQueue.contains(command) && (ignoreDuplicate || (!isDuplicate(command)))) {
                commandQueue.add(command);
                BCLog.Log.d("BCBeaconCommandManager", "command added in queue.");

            }
        }
    }

    /**
     * A command counts as a duplicate when its beacon ID equals that of the current command or any
     * queued one. A null command or beacon also counts, so such commands are dropped unless
     * duplicates are ignored.
     */
    private boolean isDuplicate(BCBeaconCommand command) {
        if (command == null || command.beacon == null) {
            return true;
        }
        synchronized (commandLock) {
            if (currentCommand != null && currentCommand.beacon != null && currentCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                return true;
            }
        }
        for (BCBeaconCommand temp : commandQueue) {
            if (temp != null && temp.beacon != null && temp.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                return true;
            }
        }
        return false;
    }


    private boolean startCommand(BCBeaconCommand command) {
        boolean startSucc = false;
        // Returns false for a null command, or when the current command targets the same
        // peripheral (compared case-insensitively); processQueue has already polled the command by
        // then, so a refused command leaves the queue.
        if (command != null && !isCurrentPeripheral(command.getPeripheralIdentifier())) {
            command.setDelegate(peripheralDelegate);
            synchronized (commandLock) {
                currentCommand = command;
            }
            reportProgress(command, 5, "Retrieving");
            command.start();

            // This log line reads command.beacon without a check, so a started command must have a
            // beacon.
            BCLog.Log.d("BCBeaconCommandManager", "status btaddress : %s,bt_addata: %s,fw_addata: %s",
                    command.beacon.getBluetoothAddress(), command.beacon.getBluetoothAddressFromValteNorAdData(), command.beacon.getFirmwareVersionFromValteNorAdData());

            startSucc = true;
        }

        return startSucc;
    }

    private void reportProgress(BCBeaconCommand command, int progress, String message) {
        if (command != null && command.getCallback() != null) {
            command.getCallback().onDidUpdateProgress(256,
                    progress,
                    message);

        }
    }

    private boolean isCurrentPeripheral(String id) {
        // The current command's peripheral identifier must not be null, or this throws.
        return (currentCommand != null && currentCommand.getPeripheralIdentifier().equalsIgnoreCase(id));
    }

    public boolean hasCurrentCommand() {
        synchronized (commandLock) {
            return currentCommand != null;
        }
    }

    /**
     * The flag is only acted on in processQueue, which when a command is busy may be up to about
     * 3.2 s later.
     */
    public void requestCancel() {
        synchronized (cancelRequested) {
            cancelRequested = true;
        }
    }

    private void clearCancel() {
        synchronized (cancelRequested) {
            cancelRequested = false;
        }
    }

    private boolean isCancelRequested() {
        synchronized (cancelRequested) {
            return cancelRequested;
        }
    }

    private void processQueue() {
        // Polls the queue only when idle, then checks the current command, which may be the one
        // just started.
        if (!hasCurrentCommand() && commandQueue.peek() != null) {
            BCBeaconCommand temp;
            synchronized (commandQueue) {
                temp = commandQueue.poll();
            }
            startCommand(temp);
        }
        // do work with the current command
        if (currentCommand != null) {
            BCBeaconCommand cmdToProcess = currentCommand;
            // On cancel, the callback gets error code -5 before the command is finished, and the
            // request is then cleared.
            if (isCancelRequested()) {
                if (cmdToProcess.getCallback() != null) {
                    BCError error = new BCError(-5, "Operation is cancelled by user.");
                    cmdToProcess.getCallback().onDidComplete(error);
                }
                finishCommand(cmdToProcess);
                clearCancel();
            } else if (cmdToProcess.shouldFinish()) {
                finishCommand(cmdToProcess);
            }
        } else {
            // A cancel requested while nothing is running is dropped.
            clearCancel();
        }
    }

    /**
     * Always marks the current command finished and clears it, whichever command is passed in.
     * Because currentCommand is null before the check below, any non-null argument is marked
     * finished as well.
     */
    private void finishCommand(BCBeaconCommand command) {
        synchronized (commandLock) {
            if (currentCommand != null) {
                currentCommand.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                currentCommand = null;
                if (command != null && command != currentCommand) {
                    command.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                }
            }
        }

        // service is cleared at once. disconnect runs 30 ms later, and close 60 ms after that
        // (about 90 ms in all). The connection is captured first, so a newer gatt assigned in the
        // meantime is not closed.
        if (gatt != null) {
            service = null;
            final BluetoothGatt gattToClose = gatt;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (gattToClose != null) {
                            gattToClose.disconnect();
                        }
                    } catch (Exception ex) {
                        // do nothing
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (gattToClose != null) {
                                    gattToClose.close();
                                }
                            } catch (Exception ex) {
                                // do nothing
                            }
                            // gatt is cleared, if it still refers to this connection, even if
                            // close threw, so the next connect starts from a fresh object.
                            if (gatt == gattToClose) {
                                gatt = null;
                            }
                        }
                    }, 60);
                }
            }, 30);
        }


    }
}
