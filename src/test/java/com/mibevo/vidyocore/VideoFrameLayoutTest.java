/*
 * Checks that VideoFrameLayout reports a tap to its registered listener but not a drag, by
 * dispatching synthetic touch events straight to the view.
 */
package com.mibevo.vidyocore;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.mibevo.vidyocore.activities.VideoFrameLayout;
import com.mibevo.vidyocore.interfaces.IVideoFrameListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoFrameLayoutTest {
    private int clicks = 0;

    private void touch(VideoFrameLayout frame, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void tapClicksAndDragDoesNot() {
        VideoFrameLayout frame = new VideoFrameLayout(RuntimeEnvironment.getApplication(), null);
        frame.Register(new IVideoFrameListener() {
            @Override
            public void onVideoFrameClicked() {
                clicks++;
            }
        });
        // An 8-pixel move on each axis, about 11.3 pixels diagonally, still counts as a tap, while
        // the 11-pixel move on one axis below does not even though the finger returns to its
        // start; so the limit is not on straight-line distance, and the whole gesture, not only
        // the release point, decides.
        touch(frame, MotionEvent.ACTION_DOWN, 50, 50);
        touch(frame, MotionEvent.ACTION_MOVE, 58, 42);
        touch(frame, MotionEvent.ACTION_UP, 58, 42);
        assertEquals(1, clicks);
        touch(frame, MotionEvent.ACTION_DOWN, 50, 50);
        touch(frame, MotionEvent.ACTION_MOVE, 50, 61);
        touch(frame, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, clicks);
    }
}
