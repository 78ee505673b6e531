/*
 * Abstract base for the BLE scanners that tracks a scan state from 0 to 4, the count of sites the
 * device is inside, a screen-off flag and the adaptive mode, and tells subclasses through
 * onStateChanged when a state takes effect. Site entry and exit, screen and Bluetooth broadcasts,
 * and a main-thread timeout all feed requestState, which may remap the target state, then
 * setApplicationState, which may ignore it. The timeout moves states 1 and 3 on to whatever
 * chooseState picks. It also schedules a service wake-up alarm, keeps the last scan time in
 * default shared preferences, and expands advertised service UUID bytes.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

abstract class BLEScanner
{
  /**
   * Shared-preferences key holding the last scan time in milliseconds.
   */
  public static String lastScanTimePref = "PREF_LAST_SCAN_TIME";

  protected HandlerThread handlerThread;
  /**
   * Main-looper handler; state timeouts are posted here, so timeoutRunnable runs on the main
   * thread.
   */
  protected Handler handler;
  protected BLEScannerCallback listener;
  protected BluetoothAdapter adapter;

  // scan state, see stateName for the meaning of the values
  protected volatile Integer state;
  private volatile Boolean inSite;
  private volatile Boolean screenOff;
  private volatile UUID sessionId;
  private volatile Boolean adaptiveScanMode;
  private volatile Integer sitesInsideCount;

  protected PowerManager powerManager;

  private Context context;

  private AlarmManager alarmManager;
  private PendingIntent alarmIntent;
  /**
   * Boolean extra set on the service intent that the wake-up alarm delivers.
   */
  public static String alarmWakeupExtra = "EXTRA_ALARM_WAKEUP";
  // intent extra asking the service to restart the scanner
  public static final String EXTRA_RESTART_SCANNER = "EXTRA_RESTART_SCANNER";
  // Bluetooth base UUID, used to expand 16 and 32 bit service UUIDs
  public static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

  protected int getState()
  {
    synchronized (this.state)
    {
      return this.state;
    }
  }

  /**
   * Any value outside 0 to 4 gets the same name as 0.
   */
  protected String stateName(Integer state)
  {
    String stateName;

    switch (state)
    {
      case 1:
        stateName = "BC_SCAN_STATE_APP_FOREGROUNDED";
        break;

      case 2:
        stateName = "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
        break;

      case 3:
        stateName = "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
        break;

      case 4:
        stateName = "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";
        break;

      case 0:
      default:
        stateName = "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
        break;
    }

    return stateName;
  }

  private void setState(int state)
  {
    synchronized (this.state)
    {
      this.state = state;
    }
  }

  protected boolean getInSite()
  {
    synchronized (this.inSite)
    {
      return this.inSite;
    }
  }

  protected void setInSite(boolean inSite)
  {
    synchronized (this.inSite)
    {
      this.inSite = inSite;
    }
  }

  protected boolean getScreenOff()
  {
    synchronized (this.screenOff)
    {
      return this.screenOff;
    }
  }

  protected void setScreenOff(boolean screenOff)
  {
    synchronized (this.screenOff)
    {
      this.screenOff = screenOff;
    }
  }

  protected UUID getSessionId()
  {
    synchronized (this.sessionId)
    {
      return this.sessionId;
    }
  }

  protected void setSessionId(UUID id)
  {
    synchronized (this.sessionId)
    {
      this.sessionId = id;
    }
  }

  public boolean getAdaptiveScanMode()
  {
    synchronized (this.adaptiveScanMode)
    {
      return this.adaptiveScanMode;
    }
  }

  public void setAdaptiveScanMode(boolean adaptiveScanMode)
  {
    synchronized (this.adaptiveScanMode)
    {
      this.adaptiveScanMode = adaptiveScanMode;
    }
  }

  private int getSitesInsideCount()
  {
    synchronized (this.sitesInsideCount)
    {
      return this.sitesInsideCount;
    }
  }

  private void setSitesInsideCount(int sitesInsideCount)
  {
    synchronized (this.sitesInsideCount)
    {
      this.sitesInsideCount = sitesInsideCount;
    }
  }

  /**
   * Returns 0 when there is no context or the key was never written.
   */
  public Long getLastScanTime()
  {
    Long lastSyncMillis;
    if(context == null)
    {
      lastSyncMillis = 0l;
    }
    else
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      if (!preferences.contains(lastScanTimePref))
      {
         lastSyncMillis = 0l;
      }
      else{
         lastSyncMillis = preferences.getLong(lastScanTimePref, 0l);
      }
    }
    return lastSyncMillis;
  }
  protected void setLastScanTime(Long currentValue)
  {
    if (context != null)
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // apply writes in the background; nothing is stored when the context is null.
      preferences.edit().putLong(lastScanTimePref, currentValue).apply();
    }
  }

  public BLEScanner(BLEScannerCallback listener)
  {
    BCLog.Log.d("ValteNorBLEScanner", "ValteNorBLEScanner created");
    this.listener = listener;
    // Starts foregrounded without a posted timeout; the 19.6 s timer begins only when state 1 is
    // requested.
    this.state = 1; // foregrounded
    this.handler = new Handler(Looper.getMainLooper());
    this.inSite = false;
    this.screenOff = false;
    this.sessionId = UUID.randomUUID();
    this.adaptiveScanMode = true;
    this.sitesInsideCount = 0;
    // The service context may be null; then the alarm manager, alarm intent and power manager stay
    // null and screenOff stays false.
    context = ValteNorSDKService.getServiceContext();
    if(context != null)
    {
      alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

      final Intent intent = new Intent(context, ValteNorSDKService.class);
      intent.putExtra(alarmWakeupExtra, true);

      // FLAG_CANCEL_CURRENT cancels any existing matching pending intent, so only this instance's
      // alarmIntent stays valid.
      alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      screenOff = !powerManager.isScreenOn();
    }
  }


  public abstract void deliverScanResult(String name, String address, int rssi, byte[] scanRecord);
  public abstract void startScanning();
  public abstract void stopScanning();
  public abstract void pauseScanning();
  public abstract void forceRestartScanning();


  public void enterSite()
  {
    // Refreshes only on the 0 to 1 transition; entering further sites only raises the count.
    int siteCount = getSitesInsideCount();
    setSitesInsideCount(siteCount + 1);
    if (siteCount == 0 && getSitesInsideCount() > 0)
    {
      BCLog.Log.d("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
      refreshState();
    }
  }

  public void exitSite()
  {
    int siteCount = getSitesInsideCount();
    // An exit without a matching entry is ignored so the count never drops below zero, and only
    // reaching zero refreshes.
    if (siteCount > 0)
    {
      setSitesInsideCount(--siteCount);
      if (getSitesInsideCount() == 0)
      {
        BCLog.Log.d("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
        refreshApplicationState(true);
      }
    }
  }

  public void refreshState()
  {
    refreshApplicationState(false);
  }

  public void refreshApplicationState(boolean forceStart)
  {
    BCLog.Log.d("ValteNorBLEScanner", "refreshApplicationState in %s", getAdaptiveScanMode() ? "background" : "foreground");
    // While foregrounded, re-requesting state 1 restarts its 19.6 s timeout; otherwise the state
    // is recomputed at once.
    if(getState() == 1)
    {
      requestState(1);
    }
    else {
      chooseState();
    }
  }

  protected abstract void onStateChanged();


  protected void cancelTimer()
  {
    if (this.handler != null)
    {
      this.handler.removeCallbacks(timeoutRunnable);
    }
  }

  protected void requestState(int state)
  {
    // Any pending timeout is dropped first, so only the latest request's timer can fire.
    this.handler.removeCallbacks(timeoutRunnable);
    if (state == 1)
    {
      BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED");
      // State 1 moves on after 19600 ms and state 3 after 39200 ms. Both timers are posted before
      // the remapping below, so a 3 remapped to 2 still gets a timer that the runnable then
      // ignores.
      this.handler.postDelayed(timeoutRunnable, 19600);
    }
    else if (state == 3)
    {
      BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE");
      this.handler.postDelayed(timeoutRunnable, 39200);
    }

    // Without the API, requestState only sets 0, 1 or 2. For example, chooseState in adaptive mode
    // with one site asks for 4, which becomes 0.
    if (!ServiceLocator.getInstance().getSettingsStore().isUseApi())
    {
      if (state == 3)
      {
        // foreground not in site -> foreground in site
        state = 2;
      }
      else if (state == 4)
      {
        // background in site -> background not in site
        state = 0;
      }
    }

    // Repeating the current state changes nothing, so onStateChanged is not called again.
    if (getState() == state)
    {
      BCLog.Log.d("ValteNorBLEScanner", "Application state request is the same. Do nothing");
    }
    else
    {
      setApplicationState(state);
    }
  }

  private Runnable timeoutRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Only states 1 and 3 are timed; if the state changed before the timer fired, the run does
      // nothing.
      if (getState() == 1)
      {
        chooseState();
      }
      else if (getState() == 3)
      {
        chooseState();
      }
    }
  };

  // ignores state transitions while the screen is off, unless currently foregrounded
  protected void setApplicationState(int state)
  {
    // Requests made with the screen off are dropped, not queued; the screen-on handler requests
    // state 1 afterwards.
    if (getScreenOff() && getState() != 1)
    {
      BCLog.Log.d("ValteNorBLEScanner", "Screen is off. Application state change ignored. %s", stateName(state));
    }
    else
    {
      BCLog.Log.d("ValteNorBLEScanner", "application state SET to %s", stateName(state));
      setState(state);

      // With the API in use, an unverified app token leaves the new state stored but not passed to
      // onStateChanged.
      if (!ServiceLocator.getInstance().getSettingsStore().isUseApi() ||
          ValteNorSDK.getAppTokenVerificationStatus() ==
          ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED)
      {
        onStateChanged();
      }
    }
  }

  /**
   * Adaptive mode picks the background states, 4 with sites and 0 without; otherwise 2 with sites
   * and 3 without.
   */
  private void chooseState()
  {
    if (getAdaptiveScanMode())
    {
      if (getSitesInsideCount() > 0)
      {
        requestState(4);
      }
      else
      {
        requestState(0);
      }
    }
    else
    {
      if (getSitesInsideCount() > 0)
      {
        requestState(2);
      }
      else
      {
        requestState(3);
      }
    }
  }

  private final BroadcastReceiver screenReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
      {
        BCLog.Log.d("ValteNorBLEScanner", "Screen turned off. Application going in to background");
        // The state is set before the flag, because setApplicationState drops changes once
        // screenOff is true and the state is not 1.
        setApplicationState(0);
        setScreenOff(true);
      }
      else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
      {
        BCLog.Log.d("ValteNorBLEScanner", "Screen turned on");
        // The flag is cleared first so the state 1 request is not dropped by setApplicationState.
        setScreenOff(false);
        requestState(1);
      }
    }
  };

  private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A null intent or a missing extra leaves MIN_VALUE, which falls to the default branch.
      int action = Integer.MIN_VALUE;
      if (intent != null)
      {
        action = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
      }
      switch (action)
      {
        case BluetoothAdapter.STATE_ON:
          BCLog.Log.d("ValteNorBLEScanner", "Bluetooth enabled");
          if (listener != null)
          {
            listener.onBluetoothEnabled();
          }
          // Bluetooth coming back re-runs onStateChanged so the subclass can act on the current
          // state; turning off only notifies the listener.
          onStateChanged();
          break;

        case BluetoothAdapter.STATE_OFF:
          BCLog.Log.d("ValteNorBLEScanner", "Bluetooth disabled");
          if (listener != null)
          {
            listener.onBluetoothDisabled();
          }
          break;

        default:
          break;
      }
    }
  };

  protected void registerScreenReceivers()
  {
    // Unregistering first keeps the receivers from being registered twice when this is called
    // again.
    unregisterScreenReceivers();
    if(context == null)
    {
      // The context is looked up again in case the service had none when the scanner was built.
      context = ValteNorSDKService.getServiceContext();
    }

    if (context != null)
    {
      final IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);

      context.registerReceiver(screenReceiver, filter);
      context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

      BCLog.Log.d("ValteNorBLEScanner", "screen-onoff revr is registered");
    }
  }

  protected void unregisterScreenReceivers()
  {

    if (context != null)
    {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // it is only logged, so this can run before any registration.
      try
      {
        context.unregisterReceiver(screenReceiver);
      }
      catch (IllegalArgumentException e)
      {
        BCLog.Log.d("ValteNorBLEScanner", e.toString());
      }

      try
      {
        context.unregisterReceiver(bluetoothStateReceiver);
      }
      catch (IllegalArgumentException e)
      {
        BCLog.Log.d("ValteNorBLEScanner", e.toString());
      }
    }
  }

  // alarm

  @SuppressLint("NewApi")
  protected void scheduleAlarm()
  {
    // Cancelling first leaves at most one pending wake-up.
    cancelAlarm();

    if(context != null && alarmManager != null && alarmIntent != null)
    {
      final Configurator settings = ServiceLocator.getInstance().getSettingsStore();
      //  Wake up the service after the configured number of minutes, with the elapsed real-time
      final long wakeUpTime = SystemClock.elapsedRealtime() + settings.getDeepSleepWakeupIntervalMinutes() * 60L * 1000L;
      BCLog.Log.d("ValteNorBLEScanner", "setAlarmManager for %d mins", settings.getDeepSleepWakeupIntervalMinutes());
      // From API 23, setAndAllowWhileIdle lets the alarm fire while the device is in Doze; older
      // versions use plain set.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      {
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, alarmIntent);
      }
      else
      {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, alarmIntent);
      }
    }

  }

  protected void cancelAlarm()
  {
    BCLog.Log.d("ValteNorBLEScanner", "cancelAlarmManager");
    if(alarmManager != null && alarmIntent != null)
    {
      alarmManager.cancel(alarmIntent);
    }
  }



  /**
   * Accepts only 2, 4 or 16 bytes; null or any other length gives null.
   */
  public static UUID uuidFromBytes(byte[] uuidBytes)
  {
    UUID serviceUuid = null;
    if (uuidBytes != null)
    {
      if(uuidBytes.length == 2 || uuidBytes.length == 4 || uuidBytes.length == 16)
      {
        if (uuidBytes.length == 16)
        {
          // full 16byte UUID
          ByteBuffer bb = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
          // Reading both longs little-endian reverses the whole byte array, so bytes 8 to 15 form
          // the high half and bytes 0 to 7 the low half.
          long firstLong = bb.getLong(8);
          long secondLong = bb.getLong(0);
          serviceUuid = new UUID(firstLong, secondLong);
        }
        else
        {
          // UUID 16 or 32bit
          long shortUuid;
          if(uuidBytes.length == 2)
          {
            // Short UUIDs are little-endian: bytes {0x34, 0x12} give 0x1234.
            shortUuid = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8);
          }
          else
          {
            shortUuid = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8) + ((uuidBytes[2] & 0xFF) << 16) + ((uuidBytes[3] & 0xFF) << 24);
          }
          // The short value is shifted into the top 32 bits of the base UUID's high half, so
          // 0x1234 becomes 00001234-0000-1000-8000-00805F9B34FB.
          long firstLong = (baseUuid.getUuid().getMostSignificantBits() + (shortUuid << 32));
          long secondLong = baseUuid.getUuid().getLeastSignificantBits();
          serviceUuid = new UUID(firstLong, secondLong);
        }
      }
    }
    return serviceUuid;
  }

  /**
   * Wraps uuidFromBytes and passes its null result through for unsupported input.
   */
  public static ParcelUuid parcelUuidFromBytes(byte[] uuidBytes)
  {
    UUID uuid = uuidFromBytes(uuidBytes);
    ParcelUuid uuidFinal = null;
    if (uuid != null)
    {
      uuidFinal = new ParcelUuid(uuid);
    }
    return uuidFinal;
  }
}
