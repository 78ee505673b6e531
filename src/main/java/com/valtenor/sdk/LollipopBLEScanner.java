/*
 * Scanner for the BluetoothLeScanner API from API 21, supplying the start and stop steps that
 * ScheduledBleScanner calls. Single and batched results both go through onScanResult to
 * deliverScanResult. Each start creates a session id, reports it to the listener, and starts an
 * unfiltered scan whose power mode depends on the current state and adaptive mode. Stopping
 * reports the same id and stops the callback.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;
import java.util.UUID;

@TargetApi(21)
class LollipopBLEScanner extends ScheduledBleScanner {
  /**
   * Null when the adapter is missing or gives no scanner, as while Bluetooth is off; startBleScan
   * fetches it again.
   */
  private BluetoothLeScanner leScanner;

  private final ScanCallback scanCallback = new ScanCallback()
  {
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
      // Results without a scan record are dropped, and the name comes from the advertised record,
      // not the device.
      if(result != null && result.getScanRecord() != null)
      {
        deliverScanResult(result.getScanRecord().getDeviceName(),
            result.getDevice().getAddress(),
            result.getRssi(),
            result.getScanRecord().getBytes());
      }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results)
    {
      BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "onBatchScanResults: %d", results.size());

      for (ScanResult sr : results)
      {
        // Batched results are replayed one by one so they take the same path as single ones.
        this.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sr);
      }
    }

    @Override
    public void onScanFailed(int errorCode)
    {
      // Failures are only logged and reach neither the listener nor the start result.
      BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "error: ScanCallback.onScanFailed with code: %d", errorCode);
    }
  };

  public LollipopBLEScanner(BLEScannerCallback listener)
  {
    super(listener);
    adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null)
    {
      leScanner = adapter.getBluetoothLeScanner();
    }
    else
    {
      BCLog.Log.less("ValteNorBLEScannerScheduledLollipop","error: mBtAdapter == null");
    }
  }

  @Override
  protected boolean startBleScan()
  {
    boolean requestStarted = true;
    if (adapter != null && adapter.isEnabled())
    {
      if (leScanner == null)
      {
        leScanner = adapter.getBluetoothLeScanner();
      }
      try
      {
        final UUID sessionId = UUID.randomUUID();
        setSessionId(sessionId);
        if (listener != null)
        {
          BCLog.Log.less("ValteNorBLEScannerScheduledLollipop", "started scanning %s", stateName(getState()));
          listener.onScanStarted(sessionId.toString(), System.currentTimeMillis());
        }

        final ScanSettings settings = new ScanSettings.Builder().setScanMode(restartScheduleThread()).build();
        // A null filter list scans for every device; the scan mode comes from
        // restartScheduleThread.
        leScanner.startScan(null, settings, scanCallback);
      }
      catch (Exception e)
      {
        BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: %s", e);
        requestStarted = false;
      }
    }
    else
    {
      BCLog.Log.less("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
      requestStarted = false;
    }
    return requestStarted;
  }

  @Override
  protected boolean stopBleScan()
  {
    // Unlike startBleScan, the adapter is not checked here. The listener is told first, and a null
    // leScanner throws inside the try and yields false.
    boolean requestStopped = true;
    try
    {
      BCLog.Log.less("ValteNorBLEScannerScheduledLollipop", "stopped scanning");
      if (listener != null)
      {
        listener.onScanStopped(getSessionId().toString(), System.currentTimeMillis());
      }
      leScanner.stopScan(scanCallback);
    }
    catch (Exception e)
    {
      BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not stop scanning: %s", e);
      requestStopped = false;
    }
    return requestStopped;
  }

  // low power in the background states, low latency otherwise
  private int restartScheduleThread()
  {
    int scanMode;

    // With adaptive mode off every state scans at low latency; with it on, only states 0 and 4
    // drop to low power.
    if (getAdaptiveScanMode())
    {
      if (getState() == 4
          || getState() == 0)
      {
        scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
        BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low power");
      }
      else
      {
        scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low latency");
      }
    }
    else
    {
      scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    }

    return scanMode;
  }
}
