/*
 * Stand-in for LibVLC (stubs/, not the real engine): the video engine is native Android code and a
 * renderer, so it cannot run here. Only the members that PlayerActivity calls.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {}

    public void release() {}
}
