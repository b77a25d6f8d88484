/*
 * Stand-in for the MPAndroidChart library, which no package registry serves here. Own code written
 * for this app: only the members the app calls, under the library's real names and packages.
 */
package com.github.mikephil.charting.components;

/** Base of the chart's parts that can be switched on or off. */
public abstract class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
