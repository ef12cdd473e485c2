/*
 * Drives a 1024 x 48 VideoRegionSelectorView with five drags and checks which drags reach the
 * listener and the clamped positions they report. A drag that cannot move its handle reports
 * nothing.
 */
package com.lordavia.magicvideomaker.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRegionSelectorViewTest {
    private final List<String> reported = new ArrayList<>();
    private VideoRegionSelectorView selector;

    /**
     * All three events share one time and y 10, which lies inside the view's 48 px height, so each
     * call is one complete drag from fromX to toX.
     */
    private void drag(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        selector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        selector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 10, 0));
        selector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void dragKeepsTheHandlesInsideTheClipAndApart() {
        selector = new VideoRegionSelectorView(RuntimeEnvironment.getApplication(), null);
        // 12 px handles on each side leave 1000 px for 10 s: 10 ms a pixel.
        selector.layout(0, 0, 1024, 48);
        selector.setDuration(10000, 1000);
        selector.setPositionChangeListner(new VideoRegionSelectorView.PositionChangeListener() {
            @Override
            public void onStartPositionChanged(VideoRegionSelectorView regionSelector, int newPosition) {
                reported.add("start " + newPosition);
            }

            @Override
            public void onEndPositionChanged(VideoRegionSelectorView regionSelector, int newPosition) {
                reported.add("end " + newPosition);
            }
        });

        // The end handle at x 1012 (10000 ms) goes to x 312: (312 - 12) * 10 = 3000 ms.
        drag(1012, 312);
        // Pushed past the end, the start stops at 2000, which is 1000 ms below the end at 3000.
        drag(12, 2000);
        // x 312 is now the end handle, already as low as the start allows, so this drag reports
        // nothing.
        drag(312, -100);
        // The start handle sits at x 212 (2000 ms) and stops at 0.
        drag(212, -100);
        drag(312, 5000);

        assertEquals(Arrays.asList("end 3000", "start 2000", "start 0", "end 10000"), reported);
        assertEquals(0, selector.getStartValuePosition());
        assertEquals(10000, selector.getEndValuePosition());
    }
}
