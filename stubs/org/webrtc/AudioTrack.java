// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    /** True for a track the factory made from a (microphone) source, false for one received from a remote peer. */
    final boolean local;

    AudioTrack(String id, boolean local) {
        super(id, AUDIO_TRACK_KIND);
        this.local = local;
    }
}
