/*
 * Scales a byte count by the largest power of 1000 or 1024 that does not exceed it. It returns
 * either the truncated number or text with a unit prefix and "bps".
 */
package com.ixmeno.wifimapandreviews.ui.speedtest;

public class SpeedUtils {

    public static long getReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
        {
            return bytes;
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return (long) (bytes / Math.pow(unit, exp));
    }

    public static String humanReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
        {
            return bytes + " bps";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // For 1,500,000 with si, exp is 2, so the result is "1.5 Mbps"; the binary form adds "i".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sbps", bytes / Math.pow(unit, exp), pre);
    }
}
