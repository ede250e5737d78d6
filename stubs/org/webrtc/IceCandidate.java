// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

import java.util.Objects;

/**
 * Unlike WebRTC's IceCandidate, it has no serverUrl or adapterType, and its text leaves them out.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof IceCandidate)) {
            return false;
        }
        IceCandidate that = (IceCandidate) object;
        return sdpMLineIndex == that.sdpMLineIndex && Objects.equals(sdpMid, that.sdpMid) && Objects.equals(sdp, that.sdp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sdpMid, sdpMLineIndex, sdp);
    }
}
