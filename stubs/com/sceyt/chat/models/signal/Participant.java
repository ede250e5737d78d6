// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A call participant as the server sees it: a user id and, once one of the user's clients has
 * answered, that client's id (empty while only invited). Read by Gson from push JSON.
 */
public class Participant {
    private String id;
    private String clientId;
    private ParticipantState state;
    private MediaConnectionState mediaConnectionState;
    @SerializedName(value = "muted", alternate = {"isMuted"})
    private boolean isMuted;
    @SerializedName(value = "onHold", alternate = {"isOnHold", "hold"})
    private boolean isOnHold;
    @SerializedName(value = "videoEnabled", alternate = {"isVideoEnabled", "video"})
    private boolean isVideoEnabled;
    @SerializedName(value = "screenSharing", alternate = {"isScreenSharing", "screenShare"})
    private boolean isScreenSharing;

    /** For Gson. */
    private Participant() {
        this("", "", ParticipantState.Idle, MediaConnectionState.Idle, false, false, false, false);
    }

    public Participant(String id, String clientId, ParticipantState state, MediaConnectionState mediaConnectionState,
                       boolean isMuted, boolean isOnHold, boolean isVideoEnabled, boolean isScreenSharing) {
        this.id = id;
        this.clientId = clientId;
        this.state = state;
        this.mediaConnectionState = mediaConnectionState;
        this.isMuted = isMuted;
        this.isOnHold = isOnHold;
        this.isVideoEnabled = isVideoEnabled;
        this.isScreenSharing = isScreenSharing;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    /** The answering client's id, or "" while the participant is only invited. */
    public String getClientId() {
        return clientId == null ? "" : clientId;
    }

    public ParticipantState getState() {
        return state == null ? ParticipantState.Idle : state;
    }

    public MediaConnectionState getMediaConnectionState() {
        return mediaConnectionState == null ? MediaConnectionState.Idle : mediaConnectionState;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public boolean isOnHold() {
        return isOnHold;
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public boolean isScreenSharing() {
        return isScreenSharing;
    }

    /** A builder initialised from this participant. */
    public Builder toBuilder() {
        return new Builder().id(id).clientId(clientId).state(state).mediaConnectionState(mediaConnectionState)
                .muted(isMuted).onHold(isOnHold).videoEnabled(isVideoEnabled).screenSharing(isScreenSharing);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Participant)) return false;
        Participant p = (Participant) o;
        return isMuted == p.isMuted && isOnHold == p.isOnHold && isVideoEnabled == p.isVideoEnabled
                && isScreenSharing == p.isScreenSharing && getId().equals(p.getId())
                && getClientId().equals(p.getClientId()) && getState() == p.getState()
                && getMediaConnectionState() == p.getMediaConnectionState();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getClientId(), getState(), getMediaConnectionState(),
                isMuted, isOnHold, isVideoEnabled, isScreenSharing);
    }

    @Override
    public String toString() {
        return "Participant{id=" + getId() + ", clientId=" + getClientId() + ", state=" + getState()
                + ", mediaConnectionState=" + getMediaConnectionState() + ", muted=" + isMuted
                + ", onHold=" + isOnHold + ", videoEnabled=" + isVideoEnabled
                + ", screenSharing=" + isScreenSharing + "}";
    }

    public static class Builder {
        private String id = "";
        private String clientId = "";
        private ParticipantState state = ParticipantState.Idle;
        private MediaConnectionState mediaConnectionState = MediaConnectionState.Idle;
        private boolean isMuted;
        private boolean isOnHold;
        private boolean isVideoEnabled;
        private boolean isScreenSharing;

        public Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder state(ParticipantState state) {
            this.state = state;
            return this;
        }

        public Builder mediaConnectionState(MediaConnectionState mediaConnectionState) {
            this.mediaConnectionState = mediaConnectionState;
            return this;
        }

        public Builder muted(boolean muted) {
            this.isMuted = muted;
            return this;
        }

        public Builder onHold(boolean onHold) {
            this.isOnHold = onHold;
            return this;
        }

        public Builder videoEnabled(boolean videoEnabled) {
            this.isVideoEnabled = videoEnabled;
            return this;
        }

        public Builder screenSharing(boolean screenSharing) {
            this.isScreenSharing = screenSharing;
            return this;
        }

        public Participant build() {
            return new Participant(id, clientId, state, mediaConnectionState,
                    isMuted, isOnHold, isVideoEnabled, isScreenSharing);
        }
    }
}
