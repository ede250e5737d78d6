// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

public class RtpSender {
    private MediaStreamTrack track;
    private RtpParameters parameters = RtpParameters.initial();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public synchronized MediaStreamTrack track() {
        return track;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters.copy();
        return true;
    }

    /** A copy: changing it takes effect only through setParameters, as with the real sender. */
    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }
}
