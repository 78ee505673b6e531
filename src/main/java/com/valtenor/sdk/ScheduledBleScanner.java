/*
 * Runs BLE scanning as a repeating cycle of scan windows and pauses on background threads.
 * startScanning creates a handler thread for delivering results, a schedule thread that
 * alternately starts and stops the scan, and a restart thread that polls every 100 ms for a
 * requested restart. A state change only sets restartPending; the restart thread then replaces the
 * schedule thread so the new window and pause lengths apply. The thread fields are static, so they
 * are shared by every instance. stopScanning clears the run flags and interrupts the threads until
 * they end, and only then stops the scan. A partial wake lock is held during scan windows and
 * released during pauses.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import java.util.Date;

abstract class ScheduledBleScanner extends BLEScanner implements Configurator.ConfigListener {

    /**
     * Scan results are posted to this handler's looper; it is null before startScanning and after
     * stopScanning.
     */
    protected Handler handler;
    /**
     * Static, so a second scanner instance finds a thread already set and does not start another
     * schedule loop.
     */
    protected static volatile Thread scanScheduleThread;
    protected static volatile Thread scanRestartThread;
    /**
     * Created lazily on first acquire and reused afterwards.
     */
    private PowerManager.WakeLock wakeLock = null;

    protected boolean isRestartPending() {
        synchronized (restartPending) {
            return restartPending;
        }
    }

    protected void setRestartPending(boolean value) {
        synchronized (restartPending) {
            restartPending = value;
        }
    }

    protected boolean isScheduleRunning() {
        synchronized (scheduleRunning) {
            return scheduleRunning;
        }
    }

    protected void setScheduleRunning(boolean value) {
        synchronized (scheduleRunning) {
            scheduleRunning = value;
        }
    }

    protected boolean isRestartRunning() {
        synchronized (restartRunning) {
            return restartRunning;
        }
    }

    protected void setRestartRunning(boolean value) {
        synchronized (restartRunning) {
            restartRunning = value;
        }
    }

    protected boolean isScanning() {
        return scanning;
    }

    protected void setScanning(boolean value) {
        scanning = value;
    }

    /**
     * The worker loops re-read these flags on each pass, so clearing one ends its loop at the next
     * check or interrupted sleep.
     */
    private volatile boolean scanning = false;
    private volatile Boolean restartPending = false;
    private volatile Boolean scheduleRunning = false;
    private volatile Boolean restartRunning = false;

    // defaults for API > 23
    boolean scheduleEnabled = true;
    /**
     * These defaults are replaced by updateScanTimes in the constructor.
     */
    long offTime = 1400;
    long onTime = 6000;

    /**
     * The times are read before this object is registered with the settings store, which calls
     * onConfigChanged on later changes.
     */
    public ScheduledBleScanner(BLEScannerCallback scannerCallback) {
        super(scannerCallback);
        updateScanTimes();
        ServiceLocator.getInstance().getSettingsStore().addListener(this);
    }

    /**
     * Re-reads the settings store. Fallbacks are a 6000 ms window and a 1400 ms pause above API
     * 23, and 3000 ms and 700 ms otherwise. onTime and offTime are used only in the states that
     * return them from getScanWindowMs and getScanPauseMs.
     */
    public void updateScanTimes() {

        scheduleEnabled = ServiceLocator.getInstance().getSettingsStore().isEnergySaverScanStrategy();

        if (android.os.Build.VERSION.SDK_INT > 23) {
            offTime = ServiceLocator.getInstance().getSettingsStore().getTimeBetweenScansHighFrequency(1400L);
            onTime = ServiceLocator.getInstance().getSettingsStore().getScanTime(6000L);
        } else {
            // default for API <= 23 only
            offTime = ServiceLocator.getInstance().getSettingsStore().getTimeBetweenScansHighFrequency(700L);
            onTime = ServiceLocator.getInstance().getSettingsStore().getScanTime(3000L);
        }

        BCLog.Log.less("ValteNorBLEScheduledScanner", "scan time: %s on %s off in foreground", onTime, offTime);
    }

    @Override
    public void onConfigChanged() {
        updateScanTimes();
    }

    @Override
    public synchronized void startScanning() {

        // Scanning may start only when the SDK does not use the API, or when the app token has
        // been verified.
        if (!ServiceLocator.getInstance().getSettingsStore().isUseApi() || ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            // Calls made while already scanning do nothing, so repeated starts create no extra
            // threads.
            if (!isScanning()) {

                BCLog.Log.less("ValteNorBLEScheduledScanner", "startScanning");

                registerScreenReceivers();

                // The handler thread lives until stopScanning quits it and is then recreated on
                // the next start.
                if (handlerThread == null) {
                    handlerThread = new HandlerThread("ValtenorBLEScannerHandlerThread");
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());
                }

                if (scanScheduleThread == null) {
                    // The flag is set before the thread starts, so the loop's first check sees it
                    // true.
                    setScheduleRunning(true);
                    BCLog.Log.medium("ValteNorBLEScheduledScanner", "Starting new scan schedule thread");
                    scanScheduleThread = new Thread(scanScheduleProcessor, "ScanScheduleQueueProcessor");
                    scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
                    scanScheduleThread.start();
                }

                if (scanRestartThread == null) {
                    setRestartRunning(true);
                    BCLog.Log.medium("ValteNorBLEScheduledScanner", "Starting new scan restart schedule thread");
                    scanRestartThread = new Thread(scanRestartProcessor, "ScanScheduleRestartProcessor");
                    scanRestartThread.setPriority(Thread.MIN_PRIORITY);
                    scanRestartThread.start();
                }

                // Set last, after every worker exists, so isScanning guards the whole setup.
                setScanning(true);
            }

        } else {
            BCLog.Log.less("ValteNorBLEScheduledScanner", "sdk is using api and app token is not verified.");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized void stopScanning() {

        try {

            if (isScanning()) {
                BCLog.Log.less("ValteNorBLEScheduledScanner", "stopScanning");
                unregisterScreenReceivers();

                if (handlerThread != null) {
                    // quitSafely lets messages already due run, then ends the looper;
                    // deliverScanResult stops posting once the thread is no longer alive.
                    handlerThread.quitSafely();

                    handlerThread.interrupt();
                    handlerThread = null;
                    handler = null;
                }

                // All three flags are cleared before interrupting, so a thread that wakes between
                // interrupts leaves its loop instead of continuing.
                setScheduleRunning(false);
                setRestartRunning(false);
                setRestartPending(false);

                // The restart thread is stopped first, so it cannot start a new schedule thread
                // while that one is being stopped. wait gives up this monitor, so a restart thread
                // blocked on restartScheduleThread can get in and end.
                while (scanRestartThread != null && scanRestartThread.isAlive()) {
                    try {
                        scanRestartThread.interrupt();
                        wait(10);
                    } catch (InterruptedException ie) {
                        // do nothing
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                scanRestartThread = null;

                // Repeats the interrupt every 10 ms until the thread has died.
                while (scanScheduleThread != null && scanScheduleThread.isAlive()) {
                    try {
                        scanScheduleThread.interrupt();
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                        // do nothing
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                scanScheduleThread = null;

                // The scan is stopped only after the schedule thread has ended, so that loop
                // cannot start it again afterwards.
                stopBleScan();

                // A last scan time of zero marks that no scan has finished since this stop.
                setLastScanTime(Long.valueOf(0));

                releaseWakeLock();

                // Cleared last, so a concurrent startScanning waiting on this monitor sees a full
                // teardown.
                setScanning(false);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forceRestartScanning() {
        BCLog.Log.d("ValteNorBLEScheduledScanner", "forceRestartScanning");
        // Holds the wake lock while the schedule thread is replaced; the new loop re-acquires and
        // releases it in its own cycle.
        acquireWakeLock();
        // Cleared first, so the restart thread does not start a second restart for the same
        // request.
        setRestartPending(false);
        restartScheduleThread();
    }

    /**
     * Pausing ends the scan schedule; scanning resumes with the next startScanning.
     */
    @Override
    public void pauseScanning() {
        stopScanning();
    }

    /**
     * A new state applies its scan window and pause from the next cycle: the restart thread
     * restarts the schedule.
     */
    @Override
    protected void onStateChanged() {
        setRestartPending(true);
    }

    @Override
    public void deliverScanResult(String address, String name, int rssi, byte[] advertisementData) {
        final String deviceAddress = address;
        final String deviceName = name;
        final int scanRssi = rssi;
        final byte[] rawBytes = advertisementData;

        // Results are posted only while the handler thread is alive; otherwise they are silently
        // discarded.
        // Read once, because stopScanning may clear the field meanwhile.
        final Handler handler = this.handler;
        if (handler != null && handler.getLooper() != null && handler.getLooper().getThread() != null && handler.getLooper().getThread().isAlive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The timestamp is taken when the handler runs the task, not when the result
                    // arrived, and the session ID is read at that point too.
                    final ScanRecord result = new ScanRecord(getSessionId(), new Date(), deviceAddress, deviceName, scanRssi, rawBytes);
                    if (listener != null && result != null) {
                        listener.onScanRecord(result);
                    }
                }
            });
        }
    }

    /**
     * Acquires only when the lock is not held, so repeated calls add no extra holds.
     */
    protected void acquireWakeLock() {
        if (wakeLock == null && powerManager != null) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "mPowerManager is not null");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValteNorBLEScheduledScanner");
        }

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock acquired!");
        }
    }

    /**
     * Releases until the lock is no longer held, which undoes any number of earlier acquires.
     */
    protected void releaseWakeLock() {
        if (wakeLock != null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
                BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock released.");
            }
        }
    }

    /**
     * Each pass scans for getScanWindowMs and then pauses for getScanPauseMs. In state 1 with the
     * 6000 and 1400 ms defaults, the scan runs 6 s and stops for 1.4 s, a 7.4 s cycle. An
     * interrupt in any sleep clears scheduleRunning and ends the thread.
     */
    private Runnable scanScheduleProcessor = new Runnable() {
        @Override
        public void run() {
            while (isScheduleRunning()) {
                acquireWakeLock();

                // Without location authorization, no scan starts: the loop sleeps one scan window
                // and checks again.
                if (!ServiceLocator.getInstance().getLocationClient().isAuthorized()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getScanWindowMs());
                        BCLog.Log.more("ValteNorBLEScheduledScanner", "location service disabled");
                        continue;
                    } catch (InterruptedException e) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "location manager disabled sleep interrupted");
                        setScheduleRunning(false);
                        return;
                    }
                }

                if (startBleScan()) {
                    try {
                        // The wake lock stays held through this sleep, so the device stays awake
                        // for the whole scan window.
                        Thread.sleep(getScanWindowMs());
                    } catch (InterruptedException e) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "Scan sleep interrupted");
                        // On interrupt during a window, the scan is stopped and its end time
                        // recorded before the thread exits.
                        stopBleScan();
                        setLastScanTime(Long.valueOf(System.currentTimeMillis()));
                        setScheduleRunning(false);
                        releaseWakeLock();
                        return;
                    }

                    if (stopBleScan()) {
                        setLastScanTime(Long.valueOf(System.currentTimeMillis()));

                        // The pause applies only while still authorized; otherwise the next pass
                        // starts at once and waits in the unauthorized branch.
                        if (ServiceLocator.getInstance().getLocationClient().isAuthorized()) {
                            releaseWakeLock();

                            try {
                                Thread.sleep(getScanPauseMs());
                            } catch (InterruptedException e) {
                                BCLog.Log.d("ValteNorBLEScheduledScanner", "Time between scans sleep interrupted");
                                setScheduleRunning(false);
                                return;
                            }
                        } else {
                            releaseWakeLock();
                        }

                    } else {
                        // If the scan could not be stopped, the loop waits one window before
                        // trying again.
                        releaseWakeLock();
                        try {
                            Thread.sleep(getScanWindowMs());
                        } catch (InterruptedException e) {
                            BCLog.Log.d("ValteNorBLEScheduledScanner", "did not stop BLE scan sleep interrupted");
                            setScheduleRunning(false);
                            return;
                        }
                    }
                } else {
                    // If the scan did not start, the loop waits one window before trying again.
                    releaseWakeLock();
                    try {
                        Thread.sleep(getScanWindowMs());
                    } catch (InterruptedException e) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "did not start BLE scan sleep interrupted");
                        setScheduleRunning(false);
                        return;
                    }
                }
            }

            // finish scanning
            releaseWakeLock();
            BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleProcessor finished");
        }
    };

    /**
     * Runs in a dedicated thread that polls for a pending restart and restarts the scan schedule thread when one is requested.
     */
    private Runnable scanRestartProcessor = new Runnable() {
        @Override
        public void run() {
            while (isRestartRunning()) {
                if (isRestartPending()) {
                    // Clearing the flag makes the old loop exit at its next check, and
                    // restartScheduleThread interrupts any sleep it is in.
                    setScheduleRunning(false);  /* signal mScanScheduleProcessor to quit so we can restart it */
                    restartScheduleThread();
                    // Cleared only after the new thread has started, so a request made during the
                    // restart is dropped.
                    setRestartPending(false);
                }

                try {
                    // With a 100 ms poll, a state change reaches the schedule within about a tenth
                    // of a second.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
                    setRestartPending(false);
                    break;
                }
            }

            BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor finished");
        }
    };

    /**
     * Returns onTime in every state while the energy-saver strategy is off. With it on, states 1
     * and 2 use onTime; states 0, 3, 4 and any other state use 3000 ms. For example, state 3 gives
     * a 3000 ms window.
     */
    protected long getScanWindowMs() {
        long scanMs = 3000; // default

        // The lock on the inherited state keeps the state read consistent while the case is
        // chosen.
        synchronized (state) {

            if (!scheduleEnabled) {
                scanMs = onTime;
            } else {
                switch (state) {
                    case 0:
                        scanMs = 3000;
                        break;
                    case 1:
                        scanMs = onTime;
                        break;
                    case 2:
                        scanMs = onTime;
                        break;
                    case 3:
                        scanMs = 3000;
                        break;
                    case 4:
                        scanMs = 3000;
                        break;
                    default:
                        break;
                }
            }

            return scanMs;
        }
    }

    /**
     * Mirrors getScanWindowMs. With the strategy off, it returns offTime. With it on, states 1 and
     * 2 return offTime, states 3 and 4 return 9800 ms, and state 0 or any other state returns
     * 29400 ms, so state 0 gives a 3 s scan every 32.4 s.
     */
    protected long getScanPauseMs() {
        long pauseMs = 29400; // default

        synchronized (state) {

            if (!scheduleEnabled) {
                pauseMs = offTime;
            } else {
                switch (state) {
                    case 0:
                        pauseMs = 29400;
                        break;
                    case 1:
                        pauseMs = offTime;
                        break;
                    case 2:
                        pauseMs = offTime;
                        break;
                    case 3:
                        pauseMs = 9800;
                        break;
                    case 4:
                        pauseMs = 9800;
                        break;
                    default:
                        break;
                }
            }

            return pauseMs;
        }
    }

    /**
     * A false result makes the schedule loop wait one scan window and try again.
     */
    protected abstract boolean startBleScan();
    protected abstract boolean stopBleScan();

    /**
     * Only logs; the schedule is restarted through restartScheduleThread.
     */
    protected void restartScanning() {
        BCLog.Log.d("ValteNorBLEScheduledScanner", "restartScanning");
    }

    /**
     * Synchronized with start and stop, so a restart cannot overlap a stop of the same threads. It
     * interrupts the current schedule thread every 10 ms until it dies, then starts a fresh one
     * that picks up the current window and pause lengths.
     */
    private synchronized void restartScheduleThread() {
        try {
            while (scanScheduleThread != null && scanScheduleThread.isAlive()) {
                try {
                    BCLog.Log.d("ValteNorBLEScheduledScanner", "Interrupting scan schedule thread");
                    scanScheduleThread.interrupt();

                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    BCLog.Log.e("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            scanScheduleThread = null;

            if (scanScheduleThread == null) {
                // Set before start so the new loop's first check passes, even though the restart
                // thread cleared it.
                setScheduleRunning(true);
                BCLog.Log.medium("ValteNorBLEScheduledScanner", "Restart new scan schedule thread");
                scanScheduleThread = new Thread(scanScheduleProcessor, "ScanScheduleQueueProcessor");
                scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
                scanScheduleThread.start();
            } else {
                releaseWakeLock();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
