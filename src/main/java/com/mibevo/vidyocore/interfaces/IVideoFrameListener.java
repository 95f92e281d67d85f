/*
 * Called when a VideoFrameLayout is tapped without the pointer moving far.
 */
package com.mibevo.vidyocore.interfaces;

public interface IVideoFrameListener {
    void onVideoFrameClicked();
}
