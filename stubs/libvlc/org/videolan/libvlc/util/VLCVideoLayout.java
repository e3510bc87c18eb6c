/*
 * Stand-in for LibVLC's VLCVideoLayout (stubs/, not the real engine): an empty FrameLayout where
 * the real engine would draw the video.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }

    public VLCVideoLayout(Context context, AttributeSet attrs) { super(context, attrs); }
}
