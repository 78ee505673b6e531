/*
 * Keeps one beacon's RSSI for a scan session, smoothed or raw depending on a settings flag; a
 * filter built from an earlier one starts from that filter's smoothed value.
 */
package com.valtenor.sdk;

class RssiFilter {

    public int getSmoothedRssi() {
        return smoothedRssi;
    }

    private int rssi;

    public int getRssi(){
        return rssi;
    }

    private int previousRssi;
    private int smoothedRssi;
    private int rawRssi;
    private int rawMode;

    public RssiFilter(RssiFilter prevFilter)
    {
        rssi = 0;
        previousRssi = 0;
        smoothedRssi = 0;
        rawRssi = 0;
        rawMode = 0;



        if (prevFilter != null)
        {
            previousRssi = prevFilter.getSmoothedRssi();
            rssi = previousRssi;
        }
    }

    public RssiFilter() {}

    public void addRssiSample(String uuid, int R)
    {
        // Only -100 to -1 dBm is accepted, so 0 stays the no-reading marker.
        if (R < -100 || R >= 0) {
            return;
        }
        if (ServiceLocator.getInstance().getSettingsStore().isUseRssiSmoothing())
        {
            if (smoothedRssi == 0) {
                smoothedRssi = R;
                if (previousRssi < 0) {
                    // The first sample is blended 3:1 with the carried-over value: -60 after -80
                    // gives -65.
                    smoothedRssi = (3 * getSmoothedRssi() + previousRssi) / 4;
                }
            } else {
                // Each sample moves the value 30% toward itself: -70 followed by -60 gives -67.
                smoothedRssi = Math.round(smoothedRssi + 0.3F * (R - smoothedRssi));
            }

            rssi = smoothedRssi;
        }
        else
        {
            rawMode = 1;
            rawRssi = R;

            smoothedRssi = rawRssi;
            rssi = rawRssi;
        }

    }
}
