/* Stand-in for CarouselLayoutManager (not served here): zooms the centre item; the others shrink
 * with their distance from the centre (1 at the centre, 2/3 one item away, 1/2 two away...). */
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {
    @Override
    public void transformChild(View child, float positionToCenter, int orientation) {
        float scale = 1f / (1f + Math.abs(positionToCenter) / 2f);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
