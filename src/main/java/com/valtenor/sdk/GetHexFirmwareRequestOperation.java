/*
 * Downloads firmware as raw bytes and returns the header length and bytes in a Bundle through the
 * operation callback. execute stores the callback, sets up the download task with its path and
 * listener, and runs it on a shared executor.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class GetHexFirmwareRequestOperation extends CacheObjectOperation {

    private boolean useCache;
    /**
     * Only onHexFirmware and onFailure reach the operation callback; the string onSuccess does
     * nothing, so a result delivered only that way is never reported.
     */
    private DownloadCallback firmwareCallback = new FirmwareCallback() {

        @Override
        public void onHexFirmware(int headerLength, byte[] hexfirmwareData) {
            Bundle result = new Bundle();
            result.putInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN", headerLength);
            result.putByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY", hexfirmwareData);

            callback.onSuccess(GetHexFirmwareRequestOperation.this, result);
        }

        @Override
        public void onSuccess(String firmwareData) {

        }

        @Override
        public void onFailure(BCError error) {
            callback.onFailure(GetHexFirmwareRequestOperation.this, error);
        }
    };

    interface FirmwareCallback extends DownloadCallback {
        void onHexFirmware(int headerLength, byte[] hexfirmwareData);
    }

    public void setUseCache(boolean useCache){
        this.useCache = useCache;
    }

    @Override
    public void execute(OperationCallback callback) {
        BCLog.Log.d("BCGetHexFirmwareRequestOperation", "Executing operation %s", getOperationType());
        // Stored before the task starts, because firmwareCallback reads this field when the task
        // reports back.
        this.callback = callback;
        HexVersionTask task = new HexVersionTask();
        // The useCache flag is passed to the task as its with-header setting.
        task.setWithHeader(useCache);
        this.task = task;
        this.task.setPath(buildUrl());
        this.task.setListener(firmwareCallback);
        this.task.executeOnExecutor(ExecutorHolder.EXECUTOR);
    }
}
