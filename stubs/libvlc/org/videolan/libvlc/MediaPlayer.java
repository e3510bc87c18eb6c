/*
 * Stand-in for LibVLC's MediaPlayer (stubs/, not the real engine): nothing is decoded or drawn.
 * It keeps what the player hands it (media, attached view, play/pause/stop state, time, aspect)
 * and sends its listener the events that the real engine sends for a start, a pause, a stop, or a
 * play with no media. Only the members that PlayerActivity calls, and getters for what it keeps.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x11a;

        public final int type;

        public Event(int type) { this.type = type; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private EventListener listener;
    private Media media;
    private VLCVideoLayout videoLayout;
    private boolean playing;
    private long time;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVLC) {}

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public EventListener getEventListener() { return listener; }

    public Media getMedia() { return media; }

    public void setMedia(Media media) {
        this.media = media;
        time = 0;
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        videoLayout = layout;
    }

    public void detachViews() { videoLayout = null; }

    public VLCVideoLayout getVideoLayout() { return videoLayout; }

    public void play() {
        if (media == null) { send(Event.EncounteredError); return; }
        send(Event.Opening);
        playing = true;
        send(Event.Playing);
        if (videoLayout != null) send(Event.Vout);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        send(Event.Paused);
    }

    public void stop() {
        if (media == null) return;
        playing = false;
        time = 0;
        send(Event.Stopped);
    }

    public boolean isPlaying() { return playing; }

    /** The length of the media in ms; -1 as long as it is unknown, as it is for every stream here. */
    public long getLength() { return -1; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public String getAspectRatio() { return aspectRatio; }

    public void setAspectRatio(String aspectRatio) { this.aspectRatio = aspectRatio; }

    public void setScale(float scale) { this.scale = scale; }

    public void release() {
        playing = false;
        listener = null;
    }

    private void send(int type) {
        if (listener != null) listener.onEvent(new Event(type));
    }
}
