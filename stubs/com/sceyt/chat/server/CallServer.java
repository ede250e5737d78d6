// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.server;

import com.sceyt.chat.models.SceytException;
import com.sceyt.chat.models.signal.CallData;
import com.sceyt.chat.models.signal.Ice;
import com.sceyt.chat.models.signal.MediaConnectionState;
import com.sceyt.chat.models.signal.MediaFlow;
import com.sceyt.chat.models.signal.Participant;
import com.sceyt.chat.models.signal.ParticipantState;
import com.sceyt.chat.models.signal.Signal;
import com.sceyt.chat.models.signal.SignalEvent;
import com.sceyt.chat.sceyt_callbacks.SignalCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The in-memory call-signalling server: one per process, shared by all ChatClients.
 * <p>
 * It keeps the calls and routes what clients send; acknowledgements and signals go out asynchronously,
 * in order, on its own single daemon thread (as over a network). What it forwards has {@code from} set to
 * the sender's identity "userId/clientId". OFFER/ANSWER/ICE/CONNECT addressed to the call id (and, in an
 * SFU call, CONNECT and the subscriber-side ANSWER/ICE) go to its media server ({@link MediaServer}).
 * <p>
 * Error codes in acknowledgements: 4000 bad signal (no event or call id), 4001 call not found,
 * 4002 participant not found, 4003 not allowed.
 */
public final class CallServer {
    /** Default time an invited participant has to join or decline before NO_ANSWER. */
    public static final long DEFAULT_NO_ANSWER_TIMEOUT_MILLIS = 60_000L;

    public static final int ERROR_BAD_SIGNAL = 4000;
    public static final int ERROR_CALL_NOT_FOUND = 4001;
    public static final int ERROR_PARTICIPANT_NOT_FOUND = 4002;
    public static final int ERROR_NOT_ALLOWED = 4003;
    public static final int ERROR_INTERNAL = 5001;

    /** Metadata key holding the call creator's user id (Constants.CREATED_BY_KEY in the SDK). */
    static final String CREATED_BY_KEY = "createdBy";

    private static final Logger LOG = Logger.getLogger("CallServer");
    private static final CallServer INSTANCE = new CallServer();
    private static volatile long noAnswerTimeoutMillis = DEFAULT_NO_ANSWER_TIMEOUT_MILLIS;

    /** A connected client, as the server sees it. Signals are delivered on the server's thread. */
    public interface Endpoint {
        String getUserId();

        String getClientId();

        void deliver(Signal signal);
    }

    private final ScheduledThreadPoolExecutor executor;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Calls by call id; touched only on the server thread. */
    private final Map<String, CallRecord> calls = new LinkedHashMap<>();
    private final MediaServer mediaServer;
    private volatile Thread serverThread;

    private CallServer() {
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "CallServer");
            t.setDaemon(true);
            serverThread = t;
            return t;
        });
        executor.setRemoveOnCancelPolicy(true);
        mediaServer = new MediaServer(this);
    }

    public static CallServer getInstance() {
        return INSTANCE;
    }

    /** How long an invited participant may neither join nor decline before NO_ANSWER; applies to later invitations. */
    public static void setNoAnswerTimeoutMillis(long millis) {
        if (millis <= 0) throw new IllegalArgumentException("timeout must be positive");
        noAnswerTimeoutMillis = millis;
    }

    public static long getNoAnswerTimeoutMillis() {
        return noAnswerTimeoutMillis;
    }

    /**
     * Starts from a clean server: drops every call (without telling anyone) and the media server's
     * connections. Connected clients stay connected; the no-answer timeout stays as set.
     */
    public static void reset() {
        INSTANCE.runAndWait(() -> {
            for (CallRecord call : INSTANCE.calls.values()) call.cancelTimers();
            INSTANCE.calls.clear();
            INSTANCE.mediaServer.reset();
        });
    }

    /** Ids of the calls the server currently keeps (for tests and diagnostics). */
    public static List<String> getCallIds() {
        List<String> result = new ArrayList<>();
        INSTANCE.runAndWait(() -> result.addAll(INSTANCE.calls.keySet()));
        return result;
    }

    /** The server's view of a call, or null (for tests and diagnostics). */
    public static CallData getCallData(String callId) {
        CallData[] result = new CallData[1];
        INSTANCE.runAndWait(() -> {
            CallRecord call = INSTANCE.calls.get(callId);
            if (call != null) result[0] = call.toCallData();
        });
        return result[0];
    }

    /* ---------------------------------------------------------------- client side API */

    public void connect(Endpoint endpoint) {
        endpoints.values().removeIf(e -> e == endpoint);
        endpoints.put(identityOf(endpoint), endpoint);
    }

    public void disconnect(Endpoint endpoint) {
        endpoints.values().removeIf(e -> e == endpoint);
    }

    /** Runs a task on the server thread, after what is already queued. */
    public void post(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "CallServer task failed", t);
            }
        });
    }

    /** Takes a signal from a connected client; the acknowledgement goes to the callback on the server thread. */
    public void send(Endpoint from, Signal signal, SignalCallback callback) {
        final String identity = identityOf(from);
        final String userId = from.getUserId();
        final String clientId = from.getClientId();
        post(() -> {
            Sender sender = new Sender(identity, userId, clientId);
            Signal ack;
            List<Runnable> after = new ArrayList<>();
            try {
                ack = handle(sender, signal, after);
            } catch (SignalError e) {
                ack = errorAck(signal, e.code, e.getMessage());
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "CallServer failed to handle " + signal, e);
                ack = errorAck(signal, ERROR_INTERNAL, "Internal error: " + e);
            }
            if (callback != null) {
                try {
                    callback.onResult(ack);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Signal callback failed", e);
                }
            }
            for (Runnable r : after) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "CallServer delivery failed", e);
                }
            }
        });
    }

    /* ---------------------------------------------------------------- handling */

    private static final class Sender {
        final String identity;
        final String userId;
        final String clientId;

        Sender(String identity, String userId, String clientId) {
            this.identity = identity;
            this.userId = userId;
            this.clientId = clientId;
        }
    }

    private static final class SignalError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        SignalError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Signal handle(Sender sender, Signal s, List<Runnable> after) {
        SignalEvent event = s.getEvent();
        if (event == null) throw new SignalError(ERROR_BAD_SIGNAL, "Signal has no event");
        if (event == SignalEvent.GET_CALL) return handleGetCall(sender, s);
        String callId = s.getCallId();
        if (callId.isEmpty()) throw new SignalError(ERROR_BAD_SIGNAL, "Signal " + event + " has no call id");
        if (event == SignalEvent.JOIN) return handleJoin(sender, s, after);

        CallRecord call = findCall(callId, s.getSessionId());
        ParticipantRecord p = call.find(sender.userId, sender.clientId);
        if (p == null)
            throw new SignalError(ERROR_PARTICIPANT_NOT_FOUND,
                    sender.identity + " is not a participant of call " + callId);

        switch (event) {
            case INVITE:
                return handleInvite(sender, call, s, after);
            case RINGING:
                p.claim(sender.clientId);
                if (p.state == ParticipantState.Idle || p.state == ParticipantState.Ringing) {
                    p.state = ParticipantState.Ringing;
                }
                forwardToOthers(call, s, sender, p, after);
                return ack(call, s, sender);
            case DECLINE:
                p.claim(sender.clientId);
                if (p.state != ParticipantState.Joined) {
                    p.state = ParticipantState.Declined;
                    p.cancelNoAnswer();
                }
                forwardToOthers(call, s, sender, p, after);
                closeIfNobodyJoined(call, sender, after);
                return ack(call, s, sender);
            case LEAVE:
                p.claim(sender.clientId);
                p.state = ParticipantState.Left;
                p.media = MediaConnectionState.Disconnected;
                p.cancelNoAnswer();
                mediaServer.dropParticipant(call, sender.identity);
                forwardToOthers(call, s, sender, p, after);
                closeIfNobodyJoined(call, sender, after);
                return ack(call, s, sender);
            case MUTE:
            case UNMUTE:
                p.muted = event == SignalEvent.MUTE;
                forwardToOthers(call, s, sender, p, after);
                return ack(call, s, sender);
            case HOLD:
            case UNHOLD:
                p.onHold = event == SignalEvent.HOLD;
                forwardToOthers(call, s, sender, p, after);
                return ack(call, s, sender);
            case VIDEO_ON:
            case VIDEO_OFF:
                p.videoEnabled = event == SignalEvent.VIDEO_ON;
                forwardToOthers(call, s, sender, p, after);
                return ack(call, s, sender);
            case SCREEN_SHARE_ON:
            case SCREEN_SHARE_OFF:
                p.screenSharing = event == SignalEvent.SCREEN_SHARE_ON;
                forwardToOthers(call, s, sender, p, after);
                return ack(call, s, sender);
            case SWITCH_MEDIA_FLOW: {
                MediaFlow flow = s.getMediaFlow() == null ? MediaFlow.SFU : s.getMediaFlow();
                if (flow != call.mediaFlow) {
                    call.mediaFlow = flow;
                    for (ParticipantRecord r : call.participants) {
                        if (r.media == MediaConnectionState.Connected) r.media = MediaConnectionState.Idle;
                    }
                    if (flow == MediaFlow.P2P) mediaServer.dropCall(call.callId);
                }
                forwardToOthers(call, s, sender, p, after);
                return ack(call, s, sender);
            }
            case MEDIA_CONNECTED:
                p.media = MediaConnectionState.Connected;
                forward(call, call.joinedExcept(p), base(call, SignalEvent.MEDIA_CONNECTED, sender.identity)
                        .setParticipants(Collections.singletonList(p.toParticipant())).build(), sender, after);
                return ack(call, s, sender);
            case OFFER:
            case ANSWER:
            case ICE:
            case CONNECT:
                return route(call, s, sender, after);
            case KICK: {
                List<ParticipantRecord> kicked = new ArrayList<>();
                for (Participant target : s.getParticipants()) {
                    for (ParticipantRecord r : call.participants) {
                        if (r.userId.equals(target.getId())
                                && (target.getClientId().isEmpty() || target.getClientId().equals(r.clientId))
                                && r.state != ParticipantState.Kicked) {
                            r.state = ParticipantState.Kicked;
                            r.media = MediaConnectionState.Disconnected;
                            r.cancelNoAnswer();
                            mediaServer.dropParticipant(call, r.identity());
                            kicked.add(r);
                        }
                    }
                }
                Set<ParticipantRecord> to = new LinkedHashSet<>(call.activeExcept(p));
                to.addAll(kicked);
                List<Participant> kickedList = new ArrayList<>();
                for (ParticipantRecord r : kicked) kickedList.add(r.toParticipant());
                forward(call, to, base(call, event, sender.identity).setParticipants(kickedList)
                        .setMetadata(s.getMetadata()).build(), sender, after);
                closeIfNobodyJoined(call, sender, after);
                return ack(call, s, sender).toBuilder().setParticipants(kickedList).build();
            }
            case UPDATE:
                for (Map.Entry<String, String> e : s.getMetadata().entrySet()) {
                    if (!CREATED_BY_KEY.equals(e.getKey())) call.metadata.put(e.getKey(), e.getValue());
                }
                forward(call, call.activeExcept(p), base(call, event, sender.identity)
                        .setMetadata(new LinkedHashMap<>(call.metadata)).build(), sender, after);
                return ack(call, s, sender);
            case INFO:
                forwardToOthers(call, s, sender, p, after);
                return ack(call, s, sender);
            case CLOSE:
                if (!call.createdBy.equals(sender.userId))
                    throw new SignalError(ERROR_NOT_ALLOWED, "Only the call's creator may close it");
                closeCall(call, sender, s.getMetadata(), after);
                return ack(call, s, sender);
            default:
                throw new SignalError(ERROR_NOT_ALLOWED, "Clients may not send " + event);
        }
    }

    private CallRecord findCall(String callId, String sessionId) {
        CallRecord call = calls.get(callId);
        if (call == null || (!sessionId.isEmpty() && !sessionId.equals(call.sessionId)))
            throw new SignalError(ERROR_CALL_NOT_FOUND, "Call not found: " + callId
                    + (sessionId.isEmpty() ? "" : ", session " + sessionId));
        return call;
    }

    private Signal handleGetCall(Sender sender, Signal s) {
        List<CallData> result = new ArrayList<>();
        if (!s.getCallId().isEmpty()) {
            result.add(findCall(s.getCallId(), s.getSessionId()).toCallData());
        } else {
            for (CallRecord call : calls.values()) {
                for (ParticipantRecord r : call.participants) {
                    if (r.userId.equals(sender.userId) && r.isActive()) {
                        result.add(call.toCallData());
                        break;
                    }
                }
            }
        }
        return new Signal.Builder()
                .setEvent(SignalEvent.GET_CALL)
                .setCallId(s.getCallId())
                .setSessionId(s.getSessionId())
                .setFrom(sender.identity)
                .setCalls(result)
                .build();
    }

    private Signal handleJoin(Sender sender, Signal s, List<Runnable> after) {
        String callId = s.getCallId();
        CallRecord call = calls.get(callId);
        if (s.getSessionId().isEmpty() && call == null) {
            // A new call
            call = new CallRecord(callId, UUID.randomUUID().toString(),
                    s.getMediaFlow() == null ? MediaFlow.P2P : s.getMediaFlow(), sender.userId);
            call.metadata.putAll(s.getMetadata());
            call.metadata.put(CREATED_BY_KEY, sender.userId);
            calls.put(callId, call);
            ParticipantRecord me = new ParticipantRecord(sender.userId);
            me.clientId = sender.clientId;
            me.state = ParticipantState.Joined;
            call.participants.add(me);
            List<ParticipantRecord> invited = invite(call, s.getParticipants(), sender.userId);
            for (ParticipantRecord r : invited) sendInvite(call, r, sender, after);
            return joinAck(call, sender);
        }
        if (call == null || (!s.getSessionId().isEmpty() && !s.getSessionId().equals(call.sessionId)))
            throw new SignalError(ERROR_CALL_NOT_FOUND, "Call not found: " + callId + ", session " + s.getSessionId());

        // Joining an existing call: take the place of this client's entry, of the user's entry
        // invited without a client id, or of another entry of the user that is not joined.
        ParticipantRecord p = call.find(sender.userId, sender.clientId);
        if (p == null) {
            for (ParticipantRecord r : call.participants) {
                if (r.userId.equals(sender.userId) && r.state != ParticipantState.Joined) {
                    p = r;
                    break;
                }
            }
        }
        if (p == null) {
            p = new ParticipantRecord(sender.userId);
            call.participants.add(p);
        }
        p.clientId = sender.clientId;
        p.state = ParticipantState.Joined;
        p.media = MediaConnectionState.Idle;
        p.muted = false;
        p.onHold = false;
        p.videoEnabled = false;
        p.screenSharing = false;
        p.cancelNoAnswer();
        mediaServer.dropParticipant(call, sender.identity);

        Signal join = base(call, SignalEvent.JOIN, sender.identity)
                .setMetadata(new LinkedHashMap<>(call.metadata))
                .setParticipants(call.participantList())
                .build();
        forward(call, call.joinedExcept(p), join, sender, after);
        return joinAck(call, sender);
    }

    private Signal joinAck(CallRecord call, Sender sender) {
        return base(call, SignalEvent.JOIN, sender.identity)
                .setMetadata(new LinkedHashMap<>(call.metadata))
                .setParticipants(call.participantList())
                .setTurnServers(Collections.emptyList())
                .build();
    }

    private Signal handleInvite(Sender sender, CallRecord call, Signal s, List<Runnable> after) {
        List<ParticipantRecord> added = invite(call, s.getParticipants(), null);
        List<Participant> addedList = new ArrayList<>();
        for (ParticipantRecord r : added) addedList.add(r.toParticipant());
        for (ParticipantRecord r : added) {
            sendInvite(call, r, sender, after);
            // The others in the call learn of the invitee (only it among the participants, so that
            // they don't take the INVITE as one for themselves).
            Set<ParticipantRecord> others = new LinkedHashSet<>();
            for (ParticipantRecord o : call.participants) {
                if (o.isActive() && !o.userId.equals(r.userId)) others.add(o);
            }
            forward(call, others, base(call, SignalEvent.INVITE, sender.identity)
                    .setTo(r.userId)
                    .setMetadata(new LinkedHashMap<>(call.metadata))
                    .setParticipants(Collections.singletonList(r.toParticipant()))
                    .build(), sender, after);
        }
        return ack(call, s, sender).toBuilder().setParticipants(addedList).build();
    }

    /** Adds (or re-invites) the named users as Idle participants and starts their no-answer timers. */
    private List<ParticipantRecord> invite(CallRecord call, List<Participant> invitees, String exceptUserId) {
        List<ParticipantRecord> added = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Participant invitee : invitees) {
            String userId = invitee.getId();
            if (userId.isEmpty() || userId.equals(exceptUserId) || !seen.add(userId)) continue;
            ParticipantRecord existing = null;
            boolean active = false;
            for (ParticipantRecord r : call.participants) {
                if (!r.userId.equals(userId)) continue;
                if (r.isActive()) active = true;
                else if (existing == null) existing = r;
            }
            if (active) continue;
            ParticipantRecord r = existing;
            if (r == null) {
                r = new ParticipantRecord(userId);
                call.participants.add(r);
            }
            r.clientId = "";
            r.state = ParticipantState.Idle;
            r.media = MediaConnectionState.Idle;
            r.muted = false;
            r.onHold = false;
            r.videoEnabled = false;
            r.screenSharing = false;
            startNoAnswerTimer(call, r);
            added.add(r);
        }
        return added;
    }

    private void sendInvite(CallRecord call, ParticipantRecord invitee, Sender sender, List<Runnable> after) {
        Signal invite = base(call, SignalEvent.INVITE, sender.identity)
                .setTo(invitee.userId)
                .setMetadata(new LinkedHashMap<>(call.metadata))
                .setParticipants(call.participantList())
                .build();
        forward(call, Collections.singletonList(invitee), invite, sender, after);
    }

    private void startNoAnswerTimer(CallRecord call, ParticipantRecord r) {
        r.cancelNoAnswer();
        final String sessionId = call.sessionId;
        r.noAnswer = executor.schedule(() -> {
            try {
                onNoAnswer(call, r, sessionId);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "No-answer handling failed", e);
            }
        }, noAnswerTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void onNoAnswer(CallRecord call, ParticipantRecord r, String sessionId) {
        r.noAnswer = null;
        if (calls.get(call.callId) != call || !call.sessionId.equals(sessionId)) return;
        if (r.state != ParticipantState.Idle && r.state != ParticipantState.Ringing) return;
        r.state = ParticipantState.NoAnswer;
        Signal noAnswer = base(call, SignalEvent.NO_ANSWER, "")
                .setParticipants(Collections.singletonList(r.toParticipant()))
                .build();
        Set<ParticipantRecord> to = new LinkedHashSet<>();
        for (ParticipantRecord o : call.participants) {
            if (o.isActive() || o == r) to.add(o);
        }
        List<Runnable> after = new ArrayList<>();
        forward(call, to, noAnswer, null, after);
        closeIfNobodyJoined(call, null, after);
        for (Runnable task : after) task.run();
    }

    private void closeIfNobodyJoined(CallRecord call, Sender sender, List<Runnable> after) {
        for (ParticipantRecord r : call.participants) {
            if (r.state == ParticipantState.Joined) return;
        }
        closeCall(call, sender, Collections.emptyMap(), after);
    }

    /** Sends CLOSE to the clients of the participants still in the call (not Left or Kicked), but the sender's, and drops the call. */
    private void closeCall(CallRecord call, Sender sender, Map<String, String> metadata, List<Runnable> after) {
        call.cancelTimers();
        calls.remove(call.callId);
        mediaServer.dropCall(call.callId);
        Signal close = base(call, SignalEvent.CLOSE, sender == null ? "" : sender.identity)
                .setMetadata(metadata)
                .setParticipants(call.participantList())
                .build();
        List<ParticipantRecord> remaining = new ArrayList<>();
        for (ParticipantRecord r : call.participants) {
            if (r.state != ParticipantState.Left && r.state != ParticipantState.Kicked) remaining.add(r);
        }
        forward(call, remaining, close, sender, after);
    }

    /** OFFER, ANSWER, ICE and CONNECT: to a client, or to the media server. */
    private Signal route(CallRecord call, Signal s, Sender sender, List<Runnable> after) {
        String to = s.getTo();
        SignalEvent event = s.getEvent();
        boolean toMediaServer = to.equals(call.callId)
                || (call.mediaFlow == MediaFlow.SFU && event == SignalEvent.CONNECT)
                || (call.mediaFlow == MediaFlow.SFU && (event == SignalEvent.ANSWER || event == SignalEvent.ICE)
                && mediaServer.hasSubscription(call.callId, sender.identity, to));
        if (toMediaServer) {
            if (event == SignalEvent.CONNECT && (to.isEmpty() || to.equals(call.callId)))
                throw new SignalError(ERROR_BAD_SIGNAL, "CONNECT names no participant");
            if (event == SignalEvent.CONNECT) {
                ParticipantRecord target = call.findByIdentity(to);
                if (target == null || target.state != ParticipantState.Joined)
                    throw new SignalError(ERROR_PARTICIPANT_NOT_FOUND, "No joined participant " + to);
            }
            if (event == SignalEvent.ICE && s.getIce() == null)
                throw new SignalError(ERROR_BAD_SIGNAL, "ICE signal carries no candidate");
            mediaServer.onSignal(call, sender.identity, s);
            return ack(call, s, sender);
        }
        if (to.isEmpty()) throw new SignalError(ERROR_BAD_SIGNAL, event + " has no receiver");
        Signal forwarded = base(call, event, sender.identity)
                .setTo(to)
                .setSdp(s.getSdp())
                .setIce(s.getIce())
                .setMetadata(s.getMetadata())
                .build();
        List<Endpoint> receivers = new ArrayList<>();
        int slash = to.indexOf('/');
        if (slash >= 0) {
            Endpoint e = endpoints.get(to);
            if (e != null) receivers.add(e);
        } else {
            for (Endpoint e : endpoints.values()) {
                if (e.getUserId().equals(to) && !identityOf(e).equals(sender.identity)) receivers.add(e);
            }
        }
        after.add(() -> {
            for (Endpoint e : receivers) deliverIfConnected(e, forwarded);
        });
        return ack(call, s, sender);
    }

    /** Forwards a client's signal, with its from set, to the other active participants' clients. */
    private void forwardToOthers(CallRecord call, Signal s, Sender sender, ParticipantRecord p, List<Runnable> after) {
        Signal forwarded = base(call, s.getEvent(), sender.identity)
                .setTo(s.getTo())
                .setMetadata(s.getMetadata())
                .setParticipants(Collections.singletonList(p.toParticipant()))
                .build();
        forward(call, call.activeExcept(p), forwarded, sender, after);
    }

    /** Queues delivery of a signal to the connected clients of the given participants, except the sender's. */
    private void forward(CallRecord call, Collection<ParticipantRecord> to, Signal signal, Sender sender,
                         List<Runnable> after) {
        Set<Endpoint> receivers = new LinkedHashSet<>();
        for (ParticipantRecord r : to) receivers.addAll(clientsOf(r));
        if (sender != null) receivers.removeIf(e -> identityOf(e).equals(sender.identity));
        after.add(() -> {
            for (Endpoint e : receivers) deliverIfConnected(e, signal);
        });
    }

    private List<Endpoint> clientsOf(ParticipantRecord r) {
        List<Endpoint> result = new ArrayList<>();
        if (r.clientId.isEmpty()) {
            for (Endpoint e : endpoints.values()) {
                if (e.getUserId().equals(r.userId)) result.add(e);
            }
        } else {
            Endpoint e = endpoints.get(r.identity());
            if (e != null) result.add(e);
        }
        return result;
    }

    private void deliverIfConnected(Endpoint e, Signal signal) {
        if (endpoints.get(identityOf(e)) != e) return;
        try {
            e.deliver(signal);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Delivery to " + identityOf(e) + " failed", ex);
        }
    }

    /** Delivers a signal from the media server to a client identity ("userId/clientId"); server thread only. */
    void deliverFromMediaServer(String callId, String toIdentity, Signal signal) {
        CallRecord call = calls.get(callId);
        if (call == null) return;
        Endpoint e = endpoints.get(toIdentity);
        if (e != null) deliverIfConnected(e, signal);
    }

    /** The call record with that id, or null; server thread only. */
    CallRecord callRecord(String callId) {
        return calls.get(callId);
    }

    /** Signal builder with the call's id, session and media flow. */
    Signal.Builder base(CallRecord call, SignalEvent event, String from) {
        return new Signal.Builder()
                .setEvent(event)
                .setCallId(call.callId)
                .setSessionId(call.sessionId)
                .setMediaFlow(call.mediaFlow)
                .setFrom(from);
    }

    private Signal ack(CallRecord call, Signal s, Sender sender) {
        return base(call, s.getEvent(), sender.identity).setTo(s.getTo()).build();
    }

    private static Signal errorAck(Signal s, int code, String message) {
        return new Signal.Builder()
                .setEvent(s.getEvent())
                .setCallId(s.getCallId())
                .setSessionId(s.getSessionId())
                .setMediaFlow(s.getMediaFlow())
                .setTo(s.getTo())
                .setError(new SceytException(code, message))
                .build();
    }

    static String identityOf(Endpoint e) {
        return e.getUserId() + "/" + e.getClientId();
    }

    boolean isServerThread() {
        return Thread.currentThread() == serverThread;
    }

    void runAndWait(Runnable task) {
        if (isServerThread()) {
            task.run();
            return;
        }
        Future<?> f = executor.submit(task);
        try {
            f.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (java.util.concurrent.TimeoutException e) {
            throw new IllegalStateException("CallServer did not answer", e);
        }
    }

    ScheduledThreadPoolExecutor executor() {
        return executor;
    }

    /* ---------------------------------------------------------------- state */

    static final class CallRecord {
        final String callId;
        final String sessionId;
        MediaFlow mediaFlow;
        final Map<String, String> metadata = new LinkedHashMap<>();
        final String createdBy;
        final List<ParticipantRecord> participants = new ArrayList<>();

        CallRecord(String callId, String sessionId, MediaFlow mediaFlow, String createdBy) {
            this.callId = callId;
            this.sessionId = sessionId;
            this.mediaFlow = mediaFlow;
            this.createdBy = createdBy;
        }

        /** The client's own entry, or the user's entry invited without a client id. */
        ParticipantRecord find(String userId, String clientId) {
            ParticipantRecord unclaimed = null;
            for (ParticipantRecord r : participants) {
                if (!r.userId.equals(userId)) continue;
                if (r.clientId.equals(clientId)) return r;
                if (r.clientId.isEmpty() && unclaimed == null) unclaimed = r;
            }
            return unclaimed;
        }

        ParticipantRecord findByIdentity(String identity) {
            int slash = identity.indexOf('/');
            if (slash < 0) {
                for (ParticipantRecord r : participants) {
                    if (r.userId.equals(identity) && r.state == ParticipantState.Joined) return r;
                }
                return null;
            }
            String userId = identity.substring(0, slash);
            String clientId = identity.substring(slash + 1);
            for (ParticipantRecord r : participants) {
                if (r.userId.equals(userId) && r.clientId.equals(clientId)) return r;
            }
            return null;
        }

        List<ParticipantRecord> joinedExcept(ParticipantRecord p) {
            List<ParticipantRecord> result = new ArrayList<>();
            for (ParticipantRecord r : participants) {
                if (r != p && r.state == ParticipantState.Joined) result.add(r);
            }
            return result;
        }

        List<ParticipantRecord> activeExcept(ParticipantRecord p) {
            List<ParticipantRecord> result = new ArrayList<>();
            for (ParticipantRecord r : participants) {
                if (r != p && r.isActive()) result.add(r);
            }
            return result;
        }

        List<Participant> participantList() {
            List<Participant> result = new ArrayList<>();
            for (ParticipantRecord r : participants) result.add(r.toParticipant());
            return result;
        }

        CallData toCallData() {
            return new CallData(callId, sessionId, mediaFlow, new LinkedHashMap<>(metadata), createdBy,
                    participantList());
        }

        void cancelTimers() {
            for (ParticipantRecord r : participants) r.cancelNoAnswer();
        }
    }

    static final class ParticipantRecord {
        final String userId;
        String clientId = "";
        ParticipantState state = ParticipantState.Idle;
        MediaConnectionState media = MediaConnectionState.Idle;
        boolean muted;
        boolean onHold;
        boolean videoEnabled;
        boolean screenSharing;
        ScheduledFuture<?> noAnswer;

        ParticipantRecord(String userId) {
            this.userId = userId;
        }

        String identity() {
            return clientId.isEmpty() ? userId : userId + "/" + clientId;
        }

        /** Invited, ringing or joined. */
        boolean isActive() {
            return state == ParticipantState.Idle || state == ParticipantState.Ringing
                    || state == ParticipantState.Joined;
        }

        void claim(String clientId) {
            if (this.clientId.isEmpty()) this.clientId = clientId;
        }

        void cancelNoAnswer() {
            if (noAnswer != null) {
                noAnswer.cancel(false);
                noAnswer = null;
            }
        }

        Participant toParticipant() {
            return new Participant(userId, clientId, state, media, muted, onHold, videoEnabled, screenSharing);
        }
    }

    /** Builds the Ice model from a candidate's parts (for the media server). */
    static Ice ice(String candidate, String sdpMid, int sdpMLineIndex) {
        return new Ice.Builder().candidate(candidate).sdpMid(sdpMid).sdpMLineIndex(sdpMLineIndex).build();
    }
}
