/* Stand-in for MPAndroidChart (not served here): the y axis (on a radar chart, the value scale of
 * the spokes and its rings). */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
