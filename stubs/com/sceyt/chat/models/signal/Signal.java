// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

import com.sceyt.chat.models.SceytException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A call signal: what a client sends to the server, the server's acknowledgement, and what the server forwards.
 * Strings a signal doesn't carry read as "", lists and maps as empty; event, mediaFlow, ice and error may be null.
 * {@code from} and {@code to} hold identities "userId/clientId" (or a bare user id, or the call id for the media server).
 */
public class Signal {
    private final SignalEvent event;
    private final String callId;
    private final String sessionId;
    private final MediaFlow mediaFlow;
    private final String from;
    private final String to;
    private final String sdp;
    private final Ice ice;
    private final Map<String, String> metadata;
    private final List<Participant> participants;
    private final List<CallData> calls;
    private final List<TurnServer> turnServers;
    private final SceytException error;

    private Signal(Builder b) {
        this.event = b.event;
        this.callId = b.callId;
        this.sessionId = b.sessionId;
        this.mediaFlow = b.mediaFlow;
        this.from = b.from;
        this.to = b.to;
        this.sdp = b.sdp;
        this.ice = b.ice;
        this.metadata = b.metadata == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(b.metadata));
        this.participants = b.participants == null ? null : Collections.unmodifiableList(new ArrayList<>(b.participants));
        this.calls = b.calls == null ? null : Collections.unmodifiableList(new ArrayList<>(b.calls));
        this.turnServers = b.turnServers == null ? null : Collections.unmodifiableList(new ArrayList<>(b.turnServers));
        this.error = b.error;
    }

    public SignalEvent getEvent() {
        return event;
    }

    public String getCallId() {
        return callId == null ? "" : callId;
    }

    public String getSessionId() {
        return sessionId == null ? "" : sessionId;
    }

    public MediaFlow getMediaFlow() {
        return mediaFlow;
    }

    public String getFrom() {
        return from == null ? "" : from;
    }

    public String getTo() {
        return to == null ? "" : to;
    }

    public String getSdp() {
        return sdp == null ? "" : sdp;
    }

    public Ice getIce() {
        return ice;
    }

    public Map<String, String> getMetadata() {
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    public List<Participant> getParticipants() {
        return participants == null ? Collections.emptyList() : participants;
    }

    public List<CallData> getCalls() {
        return calls == null ? Collections.emptyList() : calls;
    }

    public List<TurnServer> getTurnServers() {
        return turnServers == null ? Collections.emptyList() : turnServers;
    }

    public SceytException getError() {
        return error;
    }

    /** A builder holding this signal's fields. */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.event = event;
        b.callId = callId;
        b.sessionId = sessionId;
        b.mediaFlow = mediaFlow;
        b.from = from;
        b.to = to;
        b.sdp = sdp;
        b.ice = ice;
        b.metadata = metadata;
        b.participants = participants;
        b.calls = calls;
        b.turnServers = turnServers;
        b.error = error;
        return b;
    }

    @Override
    public String toString() {
        return "Signal{" + "event=" + event + ", callId=" + callId + ", sessionId=" + sessionId + ", mediaFlow=" + mediaFlow + ", from=" + from + ", to=" + to + ", ice=" + ice + ", metadata=" + metadata + ", participants=" + participants + ", calls=" + calls + ", turnServers=" + turnServers + ", error=" + error + ", sdp=" + (sdp == null ? null : sdp.length() + " chars") + "}";
    }

    /** Builds a Signal. Each field has a getter and a setter returning the builder (for chains and Kotlin property syntax). */
    public static class Builder {
        private SignalEvent event;
        private String callId;
        private String sessionId;
        private MediaFlow mediaFlow;
        private String from;
        private String to;
        private String sdp;
        private Ice ice;
        private Map<String, String> metadata;
        private List<Participant> participants;
        private List<CallData> calls;
        private List<TurnServer> turnServers;
        private SceytException error;

        public Builder() {
        }

        public SignalEvent getEvent() {
            return event;
        }

        public Builder setEvent(SignalEvent event) {
            this.event = event;
            return this;
        }

        public String getCallId() {
            return callId == null ? "" : callId;
        }

        public Builder setCallId(String callId) {
            this.callId = callId;
            return this;
        }

        public String getSessionId() {
            return sessionId == null ? "" : sessionId;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public MediaFlow getMediaFlow() {
            return mediaFlow;
        }

        public Builder setMediaFlow(MediaFlow mediaFlow) {
            this.mediaFlow = mediaFlow;
            return this;
        }

        public String getFrom() {
            return from == null ? "" : from;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public String getTo() {
            return to == null ? "" : to;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public String getSdp() {
            return sdp == null ? "" : sdp;
        }

        public Builder setSdp(String sdp) {
            this.sdp = sdp;
            return this;
        }

        public Ice getIce() {
            return ice;
        }

        public Builder setIce(Ice ice) {
            this.ice = ice;
            return this;
        }

        public Map<String, String> getMetadata() {
            return metadata == null ? Collections.emptyMap() : metadata;
        }

        public Builder setMetadata(Map<String, String> metadata) {
            this.metadata = metadata;
            return this;
        }

        public List<Participant> getParticipants() {
            return participants == null ? Collections.emptyList() : participants;
        }

        public Builder setParticipants(List<Participant> participants) {
            this.participants = participants;
            return this;
        }

        public List<CallData> getCalls() {
            return calls == null ? Collections.emptyList() : calls;
        }

        public Builder setCalls(List<CallData> calls) {
            this.calls = calls;
            return this;
        }

        public List<TurnServer> getTurnServers() {
            return turnServers == null ? Collections.emptyList() : turnServers;
        }

        public Builder setTurnServers(List<TurnServer> turnServers) {
            this.turnServers = turnServers;
            return this;
        }

        public SceytException getError() {
            return error;
        }

        public Builder setError(SceytException error) {
            this.error = error;
            return this;
        }

        public Signal build() {
            return new Signal(this);
        }
    }
}
