// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A call as the server reports it (GET_CALL). */
public class CallData {
    private final String id;
    private final String sessionId;
    private final MediaFlow mediaFlow;
    private final Map<String, String> metadata;
    private final String createdBy;
    private final List<Participant> participants;

    public CallData(String id, String sessionId, MediaFlow mediaFlow, Map<String, String> metadata,
                    String createdBy, List<Participant> participants) {
        this.id = id;
        this.sessionId = sessionId;
        this.mediaFlow = mediaFlow;
        this.metadata = metadata;
        this.createdBy = createdBy;
        this.participants = participants;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public String getSessionId() {
        return sessionId == null ? "" : sessionId;
    }

    public MediaFlow getMediaFlow() {
        return mediaFlow == null ? MediaFlow.P2P : mediaFlow;
    }

    public Map<String, String> getMetadata() {
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    public String getCreatedBy() {
        return createdBy == null ? "" : createdBy;
    }

    public List<Participant> getParticipants() {
        return participants == null ? Collections.emptyList() : participants;
    }

    @Override
    public String toString() {
        return "CallData{id=" + id + ", sessionId=" + sessionId + ", mediaFlow=" + mediaFlow
                + ", metadata=" + metadata + ", createdBy=" + createdBy + ", participants=" + participants + "}";
    }
}
