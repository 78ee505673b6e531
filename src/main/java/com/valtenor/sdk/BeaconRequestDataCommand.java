/*
 * Sends one or more request payloads to a beacon over GATT and collects one indicated response per
 * payload. setDataParts must be called before execute; otherwise the first poll finds nothing and
 * the command finishes at once. After service discovery, indications are enabled on the read
 * characteristic and the GATT callback switches from servicesDiscoveredCallback to
 * characteristicCallback. Each payload is written in chunks of up to 17 bytes behind a three-byte
 * header, 20 ms apart. Each reply arrives as indications carrying up to 19 bytes after a leading
 * length byte, and the command finishes once every payload has its response.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BeaconRequestDataCommand extends  BCBeaconCommand {

    /**
     * One decoded string per completed response, in order; its size compared with dataParts drives
     * both progress and completion.
     */
    public List<Object> responseDataArray;
    private GattConnection connection;

    /**
     * Starts with five retries in the inherited retriesRemaining, which setMaxAttempts overrides.
     */
    public BeaconRequestDataCommand(BCBeaconInternal beacon, String sp) {
        super(beacon, sp);
        this.retriesRemaining = 5;
    }

    /**
     * Queues every part for sending in order and resets the collected responses; the byte array
     * behind each buffer is what is later written.
     */
    public void setDataParts(List<ByteBuffer> val) {
        dataParts.clear();
        dataParts.addAll(val);
        this.pendingParts.addAll(this.dataParts);
        responseDataArray = new ArrayList<Object>();
    }

    /**
     * Full payload list, kept so progress and completion can be measured against its size.
     */
    private List<ByteBuffer> dataParts = new ArrayList<ByteBuffer>();
    /**
     * Parts not yet sent; pollNextRequest takes from the head.
     */
    private Queue<ByteBuffer> pendingParts = new ConcurrentLinkedQueue<ByteBuffer>();

    /**
     * Adds state-specific limits before the base check: 15 s since the last update while
     * preparing, and 10 s while connecting. On expiry the callback, if any, gets an error with
     * code -1 and true is returned.
     */
    @Override
    public boolean isTimedOut() {
        BCError error;
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {

            long connection_timeout = 15 * 1000;
            long delta = System.currentTimeMillis() - getLastUpdateTime().getTime();
            if (delta > connection_timeout) {
                if (getCallback() != null) {
                    error = new BCError(-1, "connecting timeout(10s)");
                    getCallback().onDidComplete(error);
                }
                return true;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
            long connection_timeout = 10 * 1000;
            if ((System.currentTimeMillis() - getLastUpdateTime().getTime()) > connection_timeout) {
                BCLog.Log.d("BCBeaconRequestDataCommand", "BeaconCommandM did canceling command with connecting timeout");
                if (getCallback() != null) {
                    error = new BCError(-1, "connecting timeout(10s)");
                    getCallback().onDidComplete(error);
                }
                return true;
            }
        }
        return super.isTimedOut();
    }

    public void setMaxAttempts(int val)
    {
        this.retriesRemaining = val;
    }

    @Override
    public void execute(){
        // Registers servicesDiscoveredCallback as the handler for the next GATT event after the
        // connection is started.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);

        connect();

        this.setGattCallback(servicesDiscoveredCallback);

    }

    /**
     * Refreshed by loadGattService from the current connection and used by the tasks posted to the
     * handler.
     */
    private BluetoothGatt gatt;
    private BluetoothGattService gattService;

    /**
     * Runs when discovery completes: the first time it takes the first payload, and after a
     * rediscovery it keeps the current one. If pollNextRequest finds nothing, the command has
     * already finished and nothing more happens.
     */
    BCBeaconCommand.GattCallback servicesDiscoveredCallback = new BCBeaconCommand.GattCallback(){
        @Override
        public void onGattEvent(Object data){
            BCLog.Log.d("BCBeaconRequestDataCommand", "discoverService finished.");

            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);

            reportProgress(20, "Connected");

            // The flag is cleared before use, so only the rediscovery this callback triggered
            // skips the poll.
            boolean again = rediscovering;
            rediscovering = false;
            if (again || pollNextRequest()) {
                if (!loadGattService()) {
                    fail("getBeaconCommandManagerCallback is null");
                } else {
                    BluetoothGattCharacteristic readChar = gattService.getCharacteristic(READ_CHARACTERISTIC_UUID);
                    BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                    if (readChar != null && writeChar != null) {
                        final BluetoothGattCharacteristic finalChar = readChar;
                        // Notification setup runs on the handler. The descriptor write's
                        // completion is handled by characteristicCallback as a
                        // BluetoothGattDescriptor event, which starts the sending.
                        handler.post(new Runnable () {
                            @Override
                            public void run()
                            {
                                try {
                                    gatt.setCharacteristicNotification(finalChar, true);

                                    // 0x2902 is the standard Client Characteristic Configuration
                                    // descriptor, and writing ENABLE_INDICATION_VALUE to it turns
                                    // on indications.
                                    BluetoothGattDescriptor descriptor = finalChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);

                                    setGattCallback(characteristicCallback);

                                    BCLog.Log.d("BCBeaconRequestDataCommand", "set char notification and write control data");
                                }catch (Exception ex) {

                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Each poll resets discoverRetries to the number of payloads, so that many
                        // rediscoveries are tried before failing.
                        if (discoverRetries > 0) {
                            BCLog.Log.d("BCBeaconRequestDataCommand", "readChar and writeChar are null, re-discover service again");
                            rediscovering = true;
                            gatt.discoverServices();
                            // Re-registers this callback so the next discovery result comes back
                            // here.
                            setGattCallback(servicesDiscoveredCallback);
                            discoverRetries--;
                        }
                        else {
                            fail("missing read or write char in gatt service");
                        }
                    }
                }
            }
        }
    };

    protected BCBeaconCommand.GattCallback characteristicCallback = new BCBeaconCommand.GattCallback(){
        @Override
        public void onGattEvent(Object data){
            // A descriptor event means indications are on, so the first chunk of the current
            // payload is written.
            if (data instanceof BluetoothGattDescriptor) {
                BCLog.Log.d("BCBeaconRequestDataCommand", "ondescriptorwrite called back");
                BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                writeNextChunk(writeChar);

                reportProgress(25, "Sending");
            }
            else {

                BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) data;
                if (character == null) {
                    fail("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null");
                } else {
                    BCLog.Log.d("BCBeaconRequestDataCommand", "callbackReadIndicatorCharacteristic is called with char uuid:%s", character.getUuid());
                    if (character.getUuid().compareTo(READ_CHARACTERISTIC_UUID) == 0) {
                        BCLog.Log.d("BCBeaconRequestDataCommand", "indicator read ");
                        byte[] value = character.getValue();
                        if (value != null && value.length > 0) {
                            int offset = 0;
                            int chunk_size = 19;
                            // first byte carries the total length of the response part
                            int total_len = value[offset];
                            // Java bytes are signed; adding 256 maps, for example, -56 to 200, so
                            // lengths up to 255 work.
                            if (total_len < 0) total_len += 256;
                            // Only the first indication of a response sizes the buffer; later
                            // length bytes are ignored.
                            if (receiveBuffer == null) {
                                receiveBuffer = new byte[total_len];
                                receivedLength = 0;
                            }
                            total_len = receiveBuffer.length;

                            // Copies at most 19 bytes after the length byte and never more than
                            // the buffer has room for. Example: a 45-byte response fills as 19, 19
                            // and 7; a last indication carrying 19 bytes when 7 remain copies only
                            // 7.
                            int currentLength = Math.min(chunk_size, value.length-1);
                            currentLength = Math.max(0, Math.min(currentLength, receiveBuffer.length - receivedLength));

                            System.arraycopy(value, offset + 1, receiveBuffer, receivedLength, currentLength);
                            receivedLength += currentLength;

                            // Progress spans 25 to 95 across all parts: each finished part adds 70
                            // divided by the part count, and the current part adds its received
                            // share. Example with 2 parts, one done and 10 of 40 bytes of the
                            // second: 25 + 35 + 8.75 gives 68.
                            int progress = (int) (25.0F + responseDataArray.size() * 70.0F / dataParts.size()
                                    + receivedLength * 70.0F / total_len / dataParts.size());

                            reportProgress(progress, "Sending");

                            if (receivedLength >= total_len) {
                                // The string is decoded with the platform default charset.
                                String result = new String(receiveBuffer);
                                BCLog.Log.d("BCBeaconRequestDataCommand", "%d of %d received. current part: %s", receivedLength, total_len, result);

                                if (getCallback() != null) {
                                    // The callback gets its own copy of the bytes, so clearing
                                    // receiveBuffer below does not touch it.
                                    byte[] arrayWithoutHeader = new byte[receiveBuffer.length];
                                    System.arraycopy(receiveBuffer, 0, arrayWithoutHeader, 0, receiveBuffer.length);
                                    ByteBuffer[] byteBuffers = new ByteBuffer[] { ByteBuffer.wrap(arrayWithoutHeader)};
                                    getCallback().onDidResponseData(Arrays.asList(byteBuffers));
                                }
                                // Resetting the buffer makes the next indication start a new
                                // response with its own length byte.
                                receiveBuffer = null;
                                receivedLength = 0;

                                responseDataArray.add(result);
                                // Completion is counted in responses, one per payload; otherwise
                                // the next payload is taken and its first chunk written at once.
                                if (responseDataArray.size() == dataParts.size()) {
                                    BCLog.Log.d("BCBeaconRequestDataCommand", "receive finished, responseDataArray.size: %d", responseDataArray.size());

                                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);

                                    reportProgress(100, "Finished");

                                    finish();

                                } else {
                                    pollNextRequest();
                                    writeNextChunk(gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID));
                                }
                            }
                        }
                    } else if (character.getUuid().compareTo(WRITE_CHARACTERISTIC_UUID) == 0) {//write char
                        if(sentOffset < requestData.length){
                            BCLog.Log.d("BCBeaconRequestDataCommand", "%d of %d is sent, sending next part.", sentOffset, requestData.length);
                            writeNextChunk(character);
                        }
                    }else{
                        BCLog.Log.d("BCBeaconRequestDataCommand", "unknown uuid:%s",character.getUuid());
                    }

                }
            }
        }
    };


    /**
     * Returns false if the connection, its gatt or its service is missing.
     */
    private boolean loadGattService() {
        this.connection = getConnection();
        boolean ret = false;
        if (this.connection != null) {
            this.gatt = this.connection.getGatt();
            if (this.gatt != null) {
                this.gattService = this.connection.getGattService();
                if (this.gattService != null) {
                    ret =  true;
                }
            }
        }
        return ret;
    }

    /**
     * Loads the next payload into requestData, resets the send offset and restores discoverRetries
     * to the payload count. With the queue empty it marks the command finished and returns false,
     * so the caller must not write.
     */
    private boolean pollNextRequest() {
        discoverRetries = dataParts.size();
        boolean ret = true;
        if (pendingParts.peek() == null) {
            BCLog.Log.d("BCBeaconRequestDataCommand", "reqQueue is empty");
            ret = false;
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
            reportProgress(100, "Finished");//100%
            finish();
        } else {
            ByteBuffer buffer = pendingParts.poll();
            requestData = buffer.array();
            sentOffset = 0;
        }
        return ret;
    }

    /**
     * Each chunk is written 20 ms later on the handler. The frame is the opcode byte, 0xf0, the
     * whole payload length as one byte, then up to 17 bytes from sentOffset. Example: a 40-byte
     * payload goes as slices of 17, 17 and 6 bytes in frames of 20, 20 and 9 bytes.
     */
    protected void writeNextChunk(final BluetoothGattCharacteristic writeChar) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int partLenVal = Math.min(17, requestData.length - sentOffset);

                    byte[] sendData = new byte[partLenVal + 3];
                    int index = 0;

                    sendData[index++] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue();
                    sendData[index++] = (byte) 0xf0;
                    int len = requestData.length;
                    sendData[index++] = (byte) len;

                    System.arraycopy(requestData, sentOffset, sendData, index, partLenVal);

                    BCLog.Log.d("BCBeaconRequestDataCommand", "total %d,offset %d,len %d,real len %d", requestData.length, sentOffset, partLenVal, sendData.length);

                    writeChar.setValue(sendData);

                    gatt.writeCharacteristic(writeChar);

                    // Advanced after the write is issued, so the next write-characteristic event
                    // sends the following slice.
                    sentOffset += partLenVal;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 20L);
    }

    /**
     * Per-response receive state; receiveBuffer is null between responses.
     */
    private int receivedLength;
    private byte[] receiveBuffer;
    /**
     * Payload being sent and how many of its bytes have been written so far.
     */
    private byte[] requestData;
    private int sentOffset;
    private int discoverRetries;
    /**
     * Set while a rediscovery is in progress, so the next discovery result reuses the current
     * payload.
     */
    private boolean rediscovering;

    /**
     * 128-bit UUIDs of the read characteristic, which indicates, and the write characteristic used
     * by this command.
     */
    private static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
}
