/*
 * Stand-in for the MPAndroidChart library, which no package registry serves here. Own code written
 * for this app: only the members the app calls, under the library's real names and packages.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

/** The entries of a pie chart with their colours. */
public class PieDataSet implements IPieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawIcons = true, drawValues = true;
    private float sliceSpace, selectionShift = 18f;
    private MPPointF iconsOffset = new MPPointF(0f, 0f);

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(ColorTemplate.getHoloBlue());
    }

    public void setDrawIcons(boolean enabled) { drawIcons = enabled; }
    public void setSliceSpace(float spaceDp) { sliceSpace = spaceDp; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setIconsOffset(MPPointF offset) { iconsOffset = offset; }
    public void setSelectionShift(float shift) { selectionShift = shift; }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        if (colors != null) {
            this.colors.addAll(colors);
        }
    }

    public String getLabel() { return label; }

    @Override
    public int getEntryCount() { return entries.size(); }

    @Override
    public PieEntry getEntryForIndex(int index) { return entries.get(index); }

    /** Colour of entry index; the colours repeat when there are fewer colours than entries. */
    @Override
    public int getColor(int index) {
        return colors.isEmpty() ? ColorTemplate.getHoloBlue() : colors.get(index % colors.size());
    }
}
