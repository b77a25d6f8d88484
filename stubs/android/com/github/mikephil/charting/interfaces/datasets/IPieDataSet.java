/*
 * Stand-in for the MPAndroidChart library, which no package registry serves here. Own code written
 * for this app: only the members the app calls, under the library's real names and packages.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

/** A pie data set as the chart reads it. */
public interface IPieDataSet {
    int getEntryCount();

    PieEntry getEntryForIndex(int index);

    int getColor(int index);
}
