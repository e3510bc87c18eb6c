/*
 * Stand-in for LibVLC (stubs/, not the real engine): the video engine is native Android code and a
 * renderer, so it cannot run here. Only the members that PlayerActivity calls; it keeps the options.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public List<String> getOptions() { return options; }

    public void release() {}
}
