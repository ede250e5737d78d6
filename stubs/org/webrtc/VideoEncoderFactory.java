// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

/** Marker: the stand-in encodes nothing. */
public interface VideoEncoderFactory {
}
