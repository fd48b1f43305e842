/* Stand-in for MPAndroidChart (not served here): the chart's description text (not drawn by the
 * stand-in charts). */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
