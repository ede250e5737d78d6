// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.server;

import com.sceyt.chat.models.signal.Ice;
import com.sceyt.chat.models.signal.Signal;
import com.sceyt.chat.models.signal.SignalEvent;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in's media server (SFU), driven by the CallServer on its thread, using WebRTC for its side.
 * <p>
 * Publishing: a participant's OFFER to the call id is answered (ANSWER, then ICE, from the call id) on a
 * peer connection whose remote tracks are the participant's published tracks. Subscribing: a CONNECT from
 * R naming X makes a peer connection carrying tracks with X's published track ids; the server sends R an
 * OFFER from X (then ICE from X) and takes R's ANSWER and ICE addressed to X. A CONNECT that comes before
 * X's tracks are known waits for them. When X publishes new tracks, the subscriptions to X are re-offered.
 * <p>
 * All state is touched on the CallServer's thread; WebRTC callbacks are posted there.
 */
final class MediaServer {
    private static final Logger LOG = Logger.getLogger("CallServer.MediaServer");

    private final CallServer server;
    private PeerConnectionFactory factory;
    /** Media state by call id. */
    private final Map<String, CallMedia> calls = new HashMap<>();

    MediaServer(CallServer server) {
        this.server = server;
    }

    /* ---------------------------------------------------------------- driven by CallServer */

    /** Whether R (requester identity) has a subscription to the participant addressed by {@code to}. */
    boolean hasSubscription(String callId, String requester, String to) {
        CallMedia media = calls.get(callId);
        return media != null && media.findSubscription(requester, to) != null;
    }

    /** OFFER/ANSWER/ICE to the call id, CONNECT, or ANSWER/ICE for a subscription. */
    void onSignal(CallServer.CallRecord call, String sender, Signal s) {
        CallMedia media = calls.computeIfAbsent(call.callId, CallMedia::new);
        String to = s.getTo();
        boolean toCall = to.equals(call.callId);
        switch (s.getEvent()) {
            case OFFER:
                if (toCall) publisherOffer(media, sender, s.getSdp());
                break;
            case ANSWER:
                if (!toCall) {
                    Subscription sub = media.findSubscription(sender, to);
                    if (sub != null) sub.remoteAnswer(s.getSdp());
                }
                break;
            case ICE: {
                Ice ice = s.getIce();
                IceCandidate candidate = new IceCandidate(ice.getSdpMid(), ice.getSdpMLineIndex(), ice.getCandidate());
                if (toCall) {
                    // A client may send its candidate before its offer: keep it for the offer.
                    Publisher pub = publisher(media, sender);
                    if (pub != null) pub.remoteIce(candidate);
                } else {
                    Subscription sub = media.findSubscription(sender, to);
                    if (sub != null) sub.remoteIce(candidate);
                }
                break;
            }
            case CONNECT: {
                CallServer.ParticipantRecord target = call.findByIdentity(to);
                if (target != null) connect(media, sender, target.identity());
                break;
            }
            default:
                break;
        }
    }

    /** Drops the participant's publication and every subscription it has or others have to it. */
    void dropParticipant(CallServer.CallRecord call, String identity) {
        CallMedia media = calls.get(call.callId);
        if (media == null) return;
        Publisher pub = media.publishers.remove(identity);
        if (pub != null) pub.close();
        media.waiting.remove(identity);
        for (List<String> requesters : media.waiting.values()) requesters.remove(identity);
        Iterator<Subscription> it = media.subscriptions.values().iterator();
        while (it.hasNext()) {
            Subscription sub = it.next();
            if (sub.requester.equals(identity) || sub.source.equals(identity)) {
                sub.close();
                it.remove();
            }
        }
    }

    void dropCall(String callId) {
        CallMedia media = calls.remove(callId);
        if (media != null) media.close();
    }

    void reset() {
        for (CallMedia media : calls.values()) media.close();
        calls.clear();
    }

    /* ---------------------------------------------------------------- publishing */

    private void publisherOffer(CallMedia media, String identity, String sdp) {
        Publisher pub = publisher(media, identity);
        if (pub != null) pub.remoteOffer(sdp);
    }

    private Publisher publisher(CallMedia media, String identity) {
        Publisher pub = media.publishers.get(identity);
        if (pub == null) {
            pub = new Publisher(media, identity);
            if (pub.pc == null) return null;
            media.publishers.put(identity, pub);
        }
        return pub;
    }

    /** The publisher's offer is set, so its tracks are known: serve waiting CONNECTs, refresh subscriptions. */
    private void onPublished(Publisher pub) {
        CallMedia media = pub.media;
        List<String> waiting = media.waiting.remove(pub.identity);
        if (waiting != null) {
            for (String requester : waiting) subscribe(media, requester, pub);
        }
        for (Subscription sub : new ArrayList<>(media.subscriptions.values())) {
            if (sub.source.equals(pub.identity)) sub.addMissingTracks(pub);
        }
    }

    /* ---------------------------------------------------------------- subscribing */

    private void connect(CallMedia media, String requester, String source) {
        Subscription old = media.subscriptions.remove(Subscription.key(requester, source));
        if (old != null) old.close();
        Publisher pub = media.publishers.get(source);
        if (pub == null || !pub.published) {
            List<String> requesters = media.waiting.computeIfAbsent(source, k -> new ArrayList<>());
            if (!requesters.contains(requester)) requesters.add(requester);
            return;
        }
        subscribe(media, requester, pub);
    }

    private void subscribe(CallMedia media, String requester, Publisher pub) {
        if (requester.equals(pub.identity)) return;
        Subscription old = media.subscriptions.remove(Subscription.key(requester, pub.identity));
        if (old != null) old.close();
        Subscription sub = new Subscription(media, requester, pub.identity);
        if (sub.pc == null) return;
        media.subscriptions.put(Subscription.key(requester, pub.identity), sub);
        sub.addMissingTracks(pub);
    }

    /* ---------------------------------------------------------------- helpers */

    private PeerConnectionFactory factory() {
        if (factory == null) factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        return factory;
    }

    private PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        try {
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(Collections.emptyList());
            return factory().createPeerConnection(config, observer);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Media server could not create a peer connection", e);
            return null;
        }
    }

    private MediaStreamTrack forwardedTrack(MediaStreamTrack remote) {
        PeerConnectionFactory f = factory();
        if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(remote.kind()))
            return f.createAudioTrack(remote.id(), f.createAudioSource(new MediaConstraints()));
        return f.createVideoTrack(remote.id(), f.createVideoSource(false));
    }

    /** Sends a signal from the media server (from the call id or a participant identity) to a client. */
    private void send(CallMedia media, SignalEvent event, String from, String to, String sdp, IceCandidate ice) {
        CallServer.CallRecord call = server.callRecord(media.callId);
        if (call == null) return;
        Signal.Builder b = server.base(call, event, from).setTo(to);
        if (sdp != null) b.setSdp(sdp);
        if (ice != null) b.setIce(CallServer.ice(ice.sdp, ice.sdpMid, ice.sdpMLineIndex));
        server.deliverFromMediaServer(media.callId, to, b.build());
    }

    private void post(Runnable task) {
        server.post(task);
    }

    /** One side of the media server: a peer connection whose callbacks are posted to the server thread. */
    private abstract class Leg implements PeerConnection.Observer {
        final CallMedia media;
        PeerConnection pc;
        boolean closed;
        boolean remoteSet;
        boolean localSent;
        final List<IceCandidate> pendingRemoteIce = new ArrayList<>();
        final List<IceCandidate> pendingLocalIce = new ArrayList<>();

        Leg(CallMedia media) {
            this.media = media;
        }

        void start() {
            pc = createPeerConnection(this);
        }

        void close() {
            if (closed) return;
            closed = true;
            if (pc != null) pc.dispose();
        }

        void remoteIce(IceCandidate candidate) {
            if (closed) return;
            if (!remoteSet) pendingRemoteIce.add(candidate);
            else pc.addIceCandidate(candidate);
        }

        void onRemoteSet() {
            remoteSet = true;
            for (IceCandidate c : pendingRemoteIce) pc.addIceCandidate(c);
            pendingRemoteIce.clear();
        }

        /** The local description went out: send the candidates gathered meanwhile. */
        void onLocalSent() {
            localSent = true;
            for (IceCandidate c : pendingLocalIce) sendIce(c);
            pendingLocalIce.clear();
        }

        abstract void sendIce(IceCandidate candidate);

        void onTrackAdded(MediaStreamTrack track) {
        }

        void onTrackRemoved(MediaStreamTrack track) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            post(() -> {
                if (closed) return;
                if (localSent) sendIce(candidate);
                else pendingLocalIce.add(candidate);
            });
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver.track();
            if (track == null) return;
            post(() -> {
                if (!closed) onTrackAdded(track);
            });
        }

        @Override
        public void onRemoveTrack(RtpReceiver receiver) {
            MediaStreamTrack track = receiver.track();
            if (track == null) return;
            post(() -> {
                if (!closed) onTrackRemoved(track);
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
            // The media server drives negotiation itself.
        }

        /** An SdpObserver whose outcomes run on the server thread (unless the leg closed meanwhile). */
        SdpObserver observer(String what, java.util.function.Consumer<SessionDescription> onCreate, Runnable onSet) {
            return new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    post(() -> {
                        if (!closed && onCreate != null) onCreate.accept(sdp);
                    });
                }

                @Override
                public void onSetSuccess() {
                    post(() -> {
                        if (!closed && onSet != null) onSet.run();
                    });
                }

                @Override
                public void onCreateFailure(String error) {
                    LOG.warning("Media server: " + what + " failed: " + error);
                }

                @Override
                public void onSetFailure(String error) {
                    LOG.warning("Media server: " + what + " failed: " + error);
                }
            };
        }
    }

    /** A participant's published media: its OFFER to the call id, answered by the media server. */
    private final class Publisher extends Leg {
        final String identity;
        final List<MediaStreamTrack> tracks = new ArrayList<>();
        /** Whether an offer from the participant has been set, so that its tracks are known. */
        boolean published;
        /** Offers received so far. */
        int offers;

        Publisher(CallMedia media, String identity) {
            super(media);
            this.identity = identity;
            start();
        }

        /** Answers the participant's offer; an offer that comes before the previous one is answered supersedes it. */
        void remoteOffer(String sdp) {
            if (closed) return;
            final int generation = ++offers;
            localSent = false;
            pc.setRemoteDescription(observer("set publisher offer", null, () -> {
                onRemoteSet();
                published = true;
                onPublished(this);
                if (generation != offers) return;
                pc.createAnswer(observer("create publisher answer", answer -> {
                    if (generation != offers) return;
                    pc.setLocalDescription(observer("set publisher answer", null, () -> {
                        send(media, SignalEvent.ANSWER, media.callId, identity, answer.description, null);
                        onLocalSent();
                    }), answer);
                }, null), new MediaConstraints());
            }), new SessionDescription(SessionDescription.Type.OFFER, sdp));
        }

        @Override
        void sendIce(IceCandidate candidate) {
            send(media, SignalEvent.ICE, media.callId, identity, null, candidate);
        }

        @Override
        void onTrackAdded(MediaStreamTrack track) {
            for (MediaStreamTrack t : tracks) {
                if (t.id().equals(track.id())) return;
            }
            tracks.add(track);
        }

        @Override
        void onTrackRemoved(MediaStreamTrack track) {
            tracks.removeIf(t -> t.id().equals(track.id()));
        }
    }

    /** R's subscription to X's published tracks: the media server offers them to R as coming from X. */
    private final class Subscription extends Leg {
        final String requester;
        final String source;
        final List<String> trackIds = new ArrayList<>();
        boolean negotiating;
        boolean renegotiate;

        Subscription(CallMedia media, String requester, String source) {
            super(media);
            this.requester = requester;
            this.source = source;
            start();
        }

        static String key(String requester, String source) {
            return requester + "|" + source;
        }

        /** Adds X's tracks this subscription doesn't carry yet and (re-)offers. */
        void addMissingTracks(Publisher pub) {
            if (closed) return;
            boolean added = false;
            for (MediaStreamTrack track : pub.tracks) {
                if (trackIds.contains(track.id())) continue;
                pc.addTransceiver(forwardedTrack(track));
                trackIds.add(track.id());
                added = true;
            }
            if (added || trackIds.isEmpty() && !negotiating && pc.getLocalDescription() == null) offer();
        }

        void offer() {
            if (negotiating) {
                renegotiate = true;
                return;
            }
            negotiating = true;
            localSent = false;
            pc.createOffer(observer("create subscription offer", offer ->
                    pc.setLocalDescription(observer("set subscription offer", null, () -> {
                        send(media, SignalEvent.OFFER, source, requester, offer.description, null);
                        onLocalSent();
                    }), offer), null), new MediaConstraints());
        }

        void remoteAnswer(String sdp) {
            if (closed || !negotiating) return;
            pc.setRemoteDescription(observer("set subscription answer", null, () -> {
                onRemoteSet();
                negotiating = false;
                if (renegotiate) {
                    renegotiate = false;
                    offer();
                }
            }), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }

        @Override
        void sendIce(IceCandidate candidate) {
            send(media, SignalEvent.ICE, source, requester, null, candidate);
        }
    }

    private static final class CallMedia {
        final String callId;
        final Map<String, Publisher> publishers = new LinkedHashMap<>();
        final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
        /** Requesters waiting for a source's tracks, by source identity. */
        final Map<String, List<String>> waiting = new LinkedHashMap<>();

        CallMedia(String callId) {
            this.callId = callId;
        }

        /** R's subscription to the participant addressed by {@code to} ("userId/clientId", or a bare user id). */
        Subscription findSubscription(String requester, String to) {
            Subscription sub = subscriptions.get(Subscription.key(requester, to));
            if (sub != null || to.indexOf('/') >= 0) return sub;
            for (Subscription s : subscriptions.values()) {
                if (s.requester.equals(requester) && s.source.startsWith(to + "/")) return s;
            }
            return null;
        }

        void close() {
            for (Publisher p : publishers.values()) p.close();
            for (Subscription s : subscriptions.values()) s.close();
            publishers.clear();
            subscriptions.clear();
            waiting.clear();
        }
    }
}
