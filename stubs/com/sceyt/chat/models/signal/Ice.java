// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

/** An ICE candidate carried by an ICE signal. */
public class Ice {
    private final String candidate;
    private final String sdpMid;
    private final int sdpMLineIndex;

    public Ice(String candidate, String sdpMid, int sdpMLineIndex) {
        this.candidate = candidate;
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
    }

    public String getCandidate() {
        return candidate;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public int getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    @Override
    public String toString() {
        return "Ice{candidate=" + candidate + ", sdpMid=" + sdpMid + ", sdpMLineIndex=" + sdpMLineIndex + "}";
    }

    public static class Builder {
        private String candidate;
        private String sdpMid;
        private int sdpMLineIndex;

        public Builder() {
        }

        public Builder candidate(String candidate) {
            this.candidate = candidate;
            return this;
        }

        public Builder sdpMid(String sdpMid) {
            this.sdpMid = sdpMid;
            return this;
        }

        public Builder sdpMLineIndex(int sdpMLineIndex) {
            this.sdpMLineIndex = sdpMLineIndex;
            return this;
        }

        public Ice build() {
            return new Ice(candidate, sdpMid, sdpMLineIndex);
        }
    }
}
