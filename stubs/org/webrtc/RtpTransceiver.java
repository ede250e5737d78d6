// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver = new RtpReceiver();
    private volatile RtpTransceiverDirection direction;

    // Negotiation state, kept by PeerConnection under its lock.
    /** The media section's mid once the transceiver is tied to one; null before. */
    String mid;
    /** Whether the remote description currently sends a track on this media section. */
    boolean remoteSending;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.sender = new RtpSender(track);
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpSender getSender() {
        return sender;
    }

    RtpReceiver receiver() {
        return receiver;
    }

    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    RtpTransceiverDirection direction() {
        return direction;
    }
}
