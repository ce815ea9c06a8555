/*
 * Small helpers that convert dp to pixels, intersect lists and format counts for display.
 */
package com.ixmeno.wifimapandreviews.utils;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utils {

    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    public static int dp2px(int dp){
        // Uses the system density read once at class load; at a density of 1.5, 3 dp gives 4.5,
        // which rounds to 5 px.
        return Math.round((float)dp * DENSITY);
    }

    public static <T> List<T> intersection(List<T> list1, List<T> list2) {
        List<T> list = new ArrayList<T>();

        // Keeps list1's order and its duplicates, testing membership with equals.
        for (T t : list1) {
            if(list2.contains(t)) {
                list.add(t);
            }
        }

        return list;
    }

    public static String getFormattedCount(int cnt){
        // Thresholds are strict: 1000 prints "1000", 1234 "1.2k", 25000 "25k" and 1500000 "1.5M";
        // the default locale may use a comma as the decimal mark.
        if(cnt > 3000000)
            return String.format(Locale.getDefault(), "%.0fM", (float)cnt * 1f / 1000000);
        else if(cnt > 1000000)
            return String.format(Locale.getDefault(), "%.1fM", (float)cnt * 1f / 1000000);
        else if(cnt > 10000)
            return String.format(Locale.getDefault(), "%.0fk", (float)cnt * 1f / 1000);
        else if(cnt > 1000)
            return String.format(Locale.getDefault(), "%.1fk", (float)cnt * 1f / 1000);
        else
            return String.format(Locale.getDefault(), "%d", cnt);
    }

}
