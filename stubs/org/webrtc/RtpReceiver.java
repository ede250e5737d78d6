// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

public class RtpReceiver {
    private volatile MediaStreamTrack track;

    RtpReceiver() {
    }

    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track) {
        this.track = track;
    }
}
