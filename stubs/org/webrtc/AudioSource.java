// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

/** The microphone stand-in: a track made from it hears a steady level while enabled. */
public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
