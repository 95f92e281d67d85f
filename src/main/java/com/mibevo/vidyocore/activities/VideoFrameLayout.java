/*
 * Detects taps on a frame layout without consuming them. dispatchTouchEvent records where a
 * gesture went down, drops the click once it moves too far on either axis, and on release notifies
 * the listener given to Register. Every event still goes to the default dispatch, so child views
 * get touches as usual. Register must be called before the first tap ends.
 */
package com.mibevo.vidyocore.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mibevo.vidyocore.interfaces.IVideoFrameListener;

public class VideoFrameLayout extends FrameLayout {
    private IVideoFrameListener mListener;

    public VideoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void Register(IVideoFrameListener aListener) {
        mListener = aListener;
    }

    /**
     * A distance in pixels on either axis: a press at x=100 that moves to x=111 is no longer a
     * click, while one that reaches x=110 still is.
     */
    private final float SCROLL_THRESHOLD = 10;
    private float mDownX, mDownY;
    private boolean isOnClick;

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masking with ACTION_MASK removes the pointer index, so secondary-pointer events still
        // map to the base actions.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = ev.getX();
                mDownY = ev.getY();
                isOnClick = true;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (isOnClick && (Math.abs(mDownX - ev.getX()) > SCROLL_THRESHOLD
                        || Math.abs(mDownY - ev.getY()) > SCROLL_THRESHOLD)) {
                    isOnClick = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture fires no click.
                break;
            case MotionEvent.ACTION_UP:
                if (isOnClick) {
                    mListener.onVideoFrameClicked();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
