/*
 * Stand-in for the MPAndroidChart library, which no package registry serves here. Own code written
 * for this app: only the members the app calls, under the library's real names and packages.
 */
package com.github.mikephil.charting.components;

/** The chart's description text (not drawn by this stand-in). */
public class Description extends ComponentBase {
}
