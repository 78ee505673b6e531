/*
 * Scanner for the older BluetoothAdapter.LeScanCallback API, supplying the start and stop steps
 * that ScheduledBleScanner calls. Each advertisement seen goes to deliverScanResult with the
 * device name, address, signal strength and raw scan record. Starting creates a new session id and
 * reports it to the listener before the scan begins, and stopping reports the same id. Both return
 * false when the adapter is missing or disabled or the call throws.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

class LegacyBLEScanner extends ScheduledBleScanner {

  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
  {
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
    {
      deliverScanResult(device.getName(),
          device.getAddress(),
          rssi,
          scanRecord);
    }
  };

  public LegacyBLEScanner(BLEScannerCallback listener)
  {
    super(listener);
    // May be null on a device without Bluetooth; the start and stop methods check for that.
    this.adapter = BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  protected boolean startBleScan()
  {
    boolean requestStarted = true;
    if (adapter != null && adapter.isEnabled())
    {
      try
      {
        // A fresh session id per start, so the matching stop reports the same id through
        // getSessionId.
        final UUID sessionId = UUID.randomUUID();
        setSessionId(sessionId);

        if (listener != null)
        {
          BCLog.Log.more("ValteNorBLEScannerJellyBean", "started scanning %s", stateName(getState()));
          listener.onScanStarted(sessionId.toString(), System.currentTimeMillis());
        }

        // The listener has already been told the scan started; if the start is refused, the scan
        // is stopped and false returned.
        boolean startResult = adapter.startLeScan(leScanCallback);
        if (!startResult)
        {
          BCLog.Log.less("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
          adapter.stopLeScan(leScanCallback);
          requestStarted = false;
        }
      }
      catch (Exception e)
      {
        requestStarted = false;
        BCLog.Log.less("ValteNorBLEScannerJellyBean", "Could not start scanning: %s", e);
      }
    }
    else
    {
      BCLog.Log.less("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
      requestStarted = false;
    }
    return requestStarted;
  }

  @Override
  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  protected boolean stopBleScan()
  {
    boolean requestStarted = true;

    // A missing or disabled adapter returns false without telling the listener the scan stopped.
    if (adapter != null && adapter.isEnabled())
    {
      try
      {
        BCLog.Log.d("ValteNorBLEScannerJellyBean", "stopped scanning");
        if(listener != null)
        {
          listener.onScanStopped(getSessionId().toString(), System.currentTimeMillis());
        }
        adapter.stopLeScan(leScanCallback);
      }
      catch (Exception e)
      {
        BCLog.Log.e("ValteNorBLEScannerJellyBean", "Could not stop scanning: %s", e);
        requestStarted = false;
      }
    }
    else
    {
      BCLog.Log.less("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
      requestStarted = false;
    }
    return requestStarted;
  }


}
