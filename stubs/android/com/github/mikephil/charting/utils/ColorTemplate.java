/*
 * Stand-in for the MPAndroidChart library, which no package registry serves here. Own code written
 * for this app: only the members the app calls, under the library's real names and packages.
 */
package com.github.mikephil.charting.utils;

/** Colours for charts. */
public class ColorTemplate {
    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
