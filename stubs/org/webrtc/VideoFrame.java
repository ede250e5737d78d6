// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

/** A video frame. The stand-in moves no media, so it never makes one. */
public class VideoFrame {
    private VideoFrame() {
    }
}
