// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection that negotiates but moves no media and connects nowhere.
 *
 * <p>Offers and answers carry one media section per transceiver ("m=audio"/"m=video", "a=mid:",
 * the direction, and "a=msid:- TRACK_ID" for the track it sends). Once its local description is set
 * it reports one relay candidate (a documentation-range address in the text only). Once it has both
 * descriptions and a remote candidate it goes CHECKING then CONNECTED. Each track the remote
 * description sends becomes a remote AudioTrack or VideoTrack with the id from the SDP, reported by
 * onTrack and onAddTrack when that description is set. Observer and SdpObserver callbacks arrive in
 * order on one daemon thread per connection; none arrive after dispose().
 */
public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    // ---- the stand-in's state ----

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final double MICROPHONE_LEVEL = 0.5;

    private final int number = COUNT.incrementAndGet();
    /**
     * Session ids come from a per-process counter, where WebRTC uses a random id, so the first
     * connection always gets the same one.
     */
    private final long sessionId = 4_000_000_000L + number;
    private final Observer observer;
    private final ExecutorService executor;

    // Guarded by "this".
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    /** Transceivers tied to a media section, in m-line order. */
    private final List<RtpTransceiver> mlines = new ArrayList<>();
    private int sessionVersion = 1;
    private boolean candidateReported;
    private int remoteCandidates;
    private boolean connecting;

    private volatile boolean disposed;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;

    /**
     * rtcConfig is ignored: ICE servers and every policy leave the candidate and the connecting
     * steps unchanged, while WebRTC gathers and connects according to them.
     */
    PeerConnection(RTCConfiguration rtcConfig, Observer observer) {
        this.observer = observer;
        // Each connection gets its own callback thread, where WebRTC delivers observer callbacks
        // on the signaling thread shared by the connections of one factory.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PeerConnection-" + number);
            thread.setDaemon(true);
            return thread;
        });
    }

    // ---- public API ----

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track) {
        if (track == null) {
            throw new NullPointerException("No MediaStreamTrack specified in addTransceiver.");
        }
        MediaStreamTrack.MediaType type = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        RtpTransceiver transceiver = new RtpTransceiver(type, track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        synchronized (this) {
            if (disposed) {
                throw new IllegalStateException("PeerConnection has been disposed.");
            }
            transceivers.add(transceiver);
        }
        post(callbacks -> {
            if (signalingState == SignalingState.STABLE) {
                callbacks.add(observer::onRenegotiationNeeded);
            }
        });
        return transceiver;
    }

    /**
     * The constraints are ignored here and in createAnswer, unlike in WebRTC.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(callbacks -> {
            List<Section> sections = new ArrayList<>();
            Set<String> usedMids = new HashSet<>();
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid != null) {
                    usedMids.add(transceiver.mid);
                }
            }
            for (RtpTransceiver transceiver : mlines) {
                sections.add(offerSection(transceiver, transceiver.mid));
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) {
                    String mid = freeMid(usedMids);
                    usedMids.add(mid);
                    sections.add(offerSection(transceiver, mid));
                }
            }
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, writeSdp(sections));
            if (sdpObserver != null) {
                callbacks.add(() -> sdpObserver.onCreateSuccess(offer));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(callbacks -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remoteDescription == null) {
                if (sdpObserver != null) {
                    callbacks.add(() -> sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state."));
                }
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (Section offered : parseSdp(remoteDescription.description)) {
                RtpTransceiver transceiver = byMid(offered.mid);
                if (transceiver == null) {
                    sections.add(new Section(offered.kind, offered.mid, "inactive", null));
                    continue;
                }
                boolean send = sends(directionOf(transceiver)) && receives(offered.direction);
                boolean receive = receives(directionOf(transceiver)) && sends(offered.direction);
                MediaStreamTrack track = transceiver.getSender().track();
                sections.add(new Section(offered.kind, offered.mid, direction(send, receive), send && track != null ? track.id() : null));
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(sections));
            if (sdpObserver != null) {
                callbacks.add(() -> sdpObserver.onCreateSuccess(answer));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(callbacks -> {
            SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER
                    && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                next = SignalingState.HAVE_LOCAL_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                next = SignalingState.STABLE;
            } else {
                fail(callbacks, sdpObserver, "Failed to set local " + typeName(sdp) + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            // Any text is accepted and read leniently, with unknown or malformed lines skipped,
            // where WebRTC parses the SDP strictly and fails the call on text it cannot read.
            List<Section> sections = parseSdp(sdp.description);
            tie(sections, false);
            localDescription = sdp;
            changeSignalingState(next, callbacks);
            if (sdpObserver != null) {
                callbacks.add(sdpObserver::onSetSuccess);
            }
            // Exactly one candidate is reported, on the first local description set in the
            // connection's life, where WebRTC gathers from the sources its configuration allows,
            // may report many and gathers again after an ICE restart.
            if (!candidateReported) {
                candidateReported = true;
                IceCandidate candidate = new IceCandidate(sections.isEmpty() ? "0" : sections.get(0).mid, 0, candidateText());
                callbacks.add(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
                callbacks.add(() -> observer.onIceCandidate(candidate));
                callbacks.add(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
            }
            maybeConnect(callbacks);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(callbacks -> {
            SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER
                    && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                next = SignalingState.HAVE_REMOTE_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                next = SignalingState.STABLE;
            } else {
                fail(callbacks, sdpObserver, "Failed to set remote " + typeName(sdp) + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            List<Section> sections = parseSdp(sdp.description);
            tie(sections, sdp.type == SessionDescription.Type.OFFER);
            remoteDescription = sdp;
            changeSignalingState(next, callbacks);
            updateRemoteTracks(sections, callbacks);
            if (sdpObserver != null) {
                callbacks.add(sdpObserver::onSetSuccess);
            }
            maybeConnect(callbacks);
        });
    }

    /**
     * The candidate text is never parsed: any non-null candidate counts, where WebRTC rejects a
     * candidate it cannot parse or match to a media section.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (disposed || candidate == null || remoteDescription == null) {
                return false;
            }
            remoteCandidates++;
        }
        post(this::maybeConnect);
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(callbacks -> {
            RTCStatsReport report = statsReport();
            callbacks.add(() -> callback.onStatsDelivered(report));
        });
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        executor.shutdown();
    }

    // ---- the connection's own thread ----

    private interface Step {
        /** Runs under the connection's lock; adds the callbacks to deliver, in order, after it. */
        void run(List<Runnable> callbacks);
    }

    private void post(Step step) {
        if (disposed) {
            return;
        }
        try {
            executor.execute(() -> {
                List<Runnable> callbacks = new ArrayList<>();
                synchronized (PeerConnection.this) {
                    if (disposed) {
                        return;
                    }
                    step.run(callbacks);
                }
                for (Runnable callback : callbacks) {
                    if (disposed) {
                        return;
                    }
                    try {
                        callback.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // disposed meanwhile
        }
    }

    private static void fail(List<Runnable> callbacks, SdpObserver sdpObserver, String error) {
        if (sdpObserver != null) {
            callbacks.add(() -> sdpObserver.onSetFailure(error));
        }
    }

    private static String typeName(SessionDescription sdp) {
        return sdp.type == null ? "null" : sdp.type.name().toLowerCase();
    }

    private void changeSignalingState(SignalingState next, List<Runnable> callbacks) {
        if (signalingState != next) {
            signalingState = next;
            callbacks.add(() -> observer.onSignalingChange(next));
        }
    }

    /**
     * The connection always succeeds: once both descriptions and at least one remote candidate are
     * there it goes CHECKING then CONNECTED, only once per connection, and never reaches
     * COMPLETED, DISCONNECTED or FAILED, where in WebRTC these states follow real connectivity
     * checks.
     */
    private void maybeConnect(List<Runnable> callbacks) {
        if (connecting || localDescription == null || remoteDescription == null || remoteCandidates == 0) {
            return;
        }
        connecting = true;
        callbacks.add(() -> {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
        });
        callbacks.add(() -> {
            connectionState = PeerConnectionState.CONNECTING;
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
        });
        callbacks.add(() -> {
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
        callbacks.add(() -> {
            connectionState = PeerConnectionState.CONNECTED;
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    private String candidateText() {
        return "candidate:" + (1_000_000 + number) + " 1 udp 41885439 203.0.113." + (1 + number % 254) + " "
                + (40_000 + number % 20_000) + " typ relay raddr 0.0.0.0 rport 0 generation 0";
    }

    /** Ties each media section to a transceiver: the one with its mid, else the first untied one of its kind, else (if asked) a new receive-only one. */
    private void tie(List<Section> sections, boolean createMissing) {
        for (Section section : sections) {
            if (section.mediaType() == null || byMid(section.mid) != null) {
                continue;
            }
            RtpTransceiver transceiver = null;
            for (RtpTransceiver candidate : transceivers) {
                if (candidate.mid == null && candidate.getMediaType() == section.mediaType()) {
                    transceiver = candidate;
                    break;
                }
            }
            if (transceiver == null && createMissing) {
                transceiver = new RtpTransceiver(section.mediaType(), null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                transceivers.add(transceiver);
            }
            if (transceiver != null) {
                transceiver.mid = section.mid;
                mlines.add(transceiver);
            }
        }
    }

    private void updateRemoteTracks(List<Section> sections, List<Runnable> callbacks) {
        for (Section section : sections) {
            RtpTransceiver transceiver = byMid(section.mid);
            if (transceiver == null || transceiver.getMediaType() != section.mediaType()) {
                continue;
            }
            RtpReceiver receiver = transceiver.receiver();
            boolean sending = sends(section.direction) && section.trackId != null;
            if (sending && !transceiver.remoteSending) {
                transceiver.remoteSending = true;
                MediaStreamTrack current = receiver.track();
                if (current == null || !current.id().equals(section.trackId)) {
                    receiver.setTrack(transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                            ? new AudioTrack(section.trackId, false)
                            : new VideoTrack(section.trackId));
                }
                callbacks.add(() -> observer.onTrack(transceiver));
                callbacks.add(() -> observer.onAddTrack(receiver, new MediaStream[0]));
            } else if (!sending && transceiver.remoteSending) {
                transceiver.remoteSending = false;
                callbacks.add(() -> observer.onRemoveTrack(receiver));
            }
        }
    }

    /**
     * Only audio is reported: a media-source and an outbound-rtp entry per audio sender and an
     * inbound-rtp entry per receiving audio transceiver, with a fixed level of 0.5 for an enabled
     * local track and 0.0 otherwise and for all received audio, where WebRTC's report also holds
     * transports, candidate pairs, codecs, video and packet and byte counts.
     */
    private RTCStatsReport statsReport() {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        int index = 0;
        for (RtpTransceiver transceiver : transceivers) {
            index++;
            if (transceiver.getMediaType() != MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                continue;
            }
            MediaStreamTrack sent = transceiver.getSender().track();
            if (sent instanceof AudioTrack) {
                double level = ((AudioTrack) sent).local && sent.enabled() ? MICROPHONE_LEVEL : 0.0;
                String sourceId = "SA" + index;
                Map<String, Object> source = new LinkedHashMap<>();
                source.put("kind", "audio");
                source.put("trackIdentifier", sent.id());
                source.put("audioLevel", level);
                stats.put(sourceId, new RTCStats(now, "media-source", sourceId, source));
                String outboundId = "OTA" + index;
                Map<String, Object> outbound = new LinkedHashMap<>();
                outbound.put("kind", "audio");
                outbound.put("mediaSourceId", sourceId);
                if (transceiver.mid != null) {
                    outbound.put("mid", transceiver.mid);
                }
                outbound.put("audioLevel", level);
                stats.put(outboundId, new RTCStats(now, "outbound-rtp", outboundId, outbound));
            }
            MediaStreamTrack received = transceiver.receiver().track();
            if (transceiver.remoteSending && received != null) {
                String inboundId = "ITA" + index;
                Map<String, Object> inbound = new LinkedHashMap<>();
                inbound.put("kind", "audio");
                inbound.put("trackIdentifier", received.id());
                inbound.put("mid", transceiver.mid);
                inbound.put("audioLevel", 0.0);
                stats.put(inboundId, new RTCStats(now, "inbound-rtp", inboundId, inbound));
            }
        }
        return new RTCStatsReport(now, Collections.unmodifiableMap(stats));
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid != null && mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private static String freeMid(Set<String> used) {
        int mid = 0;
        while (used.contains(String.valueOf(mid))) {
            mid++;
        }
        return String.valueOf(mid);
    }

    // ---- SDP ----

    private static final class Section {
        final String kind;
        final String mid;
        final String direction;
        final String trackId;

        Section(String kind, String mid, String direction, String trackId) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.trackId = trackId;
        }

        MediaStreamTrack.MediaType mediaType() {
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
                return MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            }
            if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) {
                return MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            }
            return null;
        }
    }

    private static Section offerSection(RtpTransceiver transceiver, String mid) {
        String direction = directionOf(transceiver);
        MediaStreamTrack track = transceiver.getSender().track();
        String kind = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? MediaStreamTrack.AUDIO_TRACK_KIND
                : MediaStreamTrack.VIDEO_TRACK_KIND;
        return new Section(kind, mid, direction, sends(direction) && track != null ? track.id() : null);
    }

    private static String directionOf(RtpTransceiver transceiver) {
        switch (transceiver.direction()) {
            case SEND_RECV:
                return "sendrecv";
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            default:
                return "inactive";
        }
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static boolean sends(String direction) {
        return "sendrecv".equals(direction) || "sendonly".equals(direction);
    }

    private static boolean receives(String direction) {
        return "sendrecv".equals(direction) || "recvonly".equals(direction);
    }

    /**
     * Writes a minimal description with no ICE credentials, fingerprint, setup role or SSRC lines,
     * and only opus for audio and VP8 for video, where WebRTC's descriptions carry all of these
     * and many codecs.
     */
    private String writeSdp(List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 0.0.0.0\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("a=group:BUNDLE");
        for (Section section : sections) {
            sdp.append(' ').append(section.mid);
        }
        sdp.append("\r\n");
        sdp.append("a=msid-semantic: WMS\r\n");
        for (Section section : sections) {
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(section.kind);
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=mid:").append(section.mid).append("\r\n");
            sdp.append("a=").append(section.direction).append("\r\n");
            if (section.trackId != null) {
                sdp.append("a=msid:- ").append(section.trackId).append("\r\n");
            }
            sdp.append("a=rtcp-mux\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    private static List<Section> parseSdp(String sdp) {
        List<Section> sections = new ArrayList<>();
        if (sdp == null) {
            return sections;
        }
        String kind = null;
        String mid = null;
        String direction = null;
        String trackId = null;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                if (kind != null) {
                    sections.add(new Section(kind, mid != null ? mid : String.valueOf(sections.size()), direction != null ? direction : "sendrecv", trackId));
                }
                int space = line.indexOf(' ');
                kind = space < 0 ? line.substring(2) : line.substring(2, space);
                mid = null;
                direction = null;
                trackId = null;
            } else if (kind == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring("a=mid:".length()).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring("a=msid:".length()).trim().split("\\s+");
                if (parts.length >= 2) {
                    trackId = parts[1];
                }
            }
        }
        if (kind != null) {
            sections.add(new Section(kind, mid != null ? mid : String.valueOf(sections.size()), direction != null ? direction : "sendrecv", trackId));
        }
        return sections;
    }
}
