/*
 * Status values a capture moves through, and the callback through which the recorder reports a
 * capture whose status or progress changed.
 */
package de.dalbeto.android.capturing;

public interface MediaCaptureListener {

    public static final String STATUS_SELECTED = "selected";
    public static final String STATUS_IDLE = "idle";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_RECORDING = "recording";
    public static final String STATUS_PLAYING = "playing";
    public static final String STATUS_ERROR = "error";

    /**
     * Called by AudioRecorder on the calling thread or on its recording, encoding and playback
     * threads.
     */
    void onMediaCaptureEvent(CaptureInfo mediaCapture);
}
