/*
 * Collects the settings needed to join a call in an immutable data class, filled in through a
 * nested builder. The builder needs only the call id up front and gives every other field a
 * default. Each setter replaces one field and returns the same builder, so calls can chain, and
 * build copies the current values into a new options object.
 */
package com.valriria.call.data

import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.sceyt.chat.models.signal.MediaFlow

data class JoinCallOptions(
    val callId: String,
    val sessionId: String,
    val participantsIds: List<String>,
    val mediaFlow: MediaFlow,
    val videoCall: Boolean,
    val useMediaProxy: Boolean,
    val metadata: Map<String, String>,
    val localAudioTracks: List<SCTAudioTrack>,
    val localVideoTracks: List<SCTVideoTrack>,
) {
    /**
     * Setters may run in any order and more than once; the last value set wins, and one builder
     * can be built repeatedly.
     */
    class Builder(
        private val callId: String
    ) {
        private var sessionId: String = ""
        private var videoCall: Boolean = false
        private var participantsIds: List<String> = emptyList()
        /**
         * SFU is used whenever setMediaFlow is never called.
         */
        private var mediaFlow = MediaFlow.SFU
        private var metadata: Map<String, String> = HashMap<String, String>()
        private var localAudioTracks = emptyList<SCTAudioTrack>()
        private var localVideoTracks = emptyList<SCTVideoTrack>()
        private var useMediaProxy: Boolean = false

        fun setSessionId(sessionId: String) = apply { this.sessionId = sessionId }
        fun setVideoCall(videoCall: Boolean) = apply { this.videoCall = videoCall }
        fun setParticipantsIds(participantsIds: List<String>) =
            apply { this.participantsIds = participantsIds }

        fun setMediaFlow(mediaFlow: MediaFlow) = apply { this.mediaFlow = mediaFlow }
        fun setMetadata(metadata: Map<String, String>) = apply { this.metadata = metadata }
        fun setLocalAudioTracks(localAudioTracks: List<SCTAudioTrack>) =
            apply { this.localAudioTracks = localAudioTracks }

        fun setLocalVideoTracks(localVideoTracks: List<SCTVideoTrack>) =
            apply { this.localVideoTracks = localVideoTracks }

        fun useMediaProxy(useMediaProxy: Boolean) = apply { this.useMediaProxy = useMediaProxy }

        /**
         * The lists and map go into the options as given, without being copied.
         */
        fun build() = JoinCallOptions(
            callId = callId,
            sessionId = sessionId,
            participantsIds = participantsIds,
            mediaFlow = mediaFlow,
            videoCall = videoCall,
            metadata = metadata,
            localAudioTracks = localAudioTracks,
            localVideoTracks = localVideoTracks,
            useMediaProxy = useMediaProxy
        )
    }
}
