/*
 * Stand-in for LibVLC's Media (stubs/, not the real engine): keeps the address and the options
 * that the player hands it; nothing is opened.
 */
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public class Media {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() { return uri; }

    public void addOption(String option) { options.add(option); }

    public List<String> getOptions() { return options; }

    /** The player releases its reference once the media player holds the media. */
    public void release() {}
}
