/*
 * Checks that a child fills the rectangle given in percent: on 1000 by 2000, left 70 and top 4
 * give 700 and 80, and width and height 25 give 250 and 500, so the child spans 700 to 950 across
 * and 80 to 580 down.
 */
package com.bravevio.apprtc;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PercentFrameLayoutTest {

    @Test
    public void childTakesThePercentRectangle() {
        PercentFrameLayout layout = new PercentFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        layout.addView(child);
        layout.setPosition(70, 4, 25, 25);
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1000, 2000);
        Rect rect = new Rect();
        child.getHitRect(rect);
        assertEquals(new Rect(700, 80, 950, 580), rect);
    }
}
