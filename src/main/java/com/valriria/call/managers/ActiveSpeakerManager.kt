package com.valriria.call.managers

import com.valriria.call.Call
import com.valriria.call.Call.Companion.currentUserIdentity
import com.valriria.call.data.ActiveSpeakerInfo
import com.valriria.call.data.Participant
import com.valriria.call.data.ParticipantConnectionState
import com.valriria.call.providers.CoroutineContextProvider
import com.valriria.extensions.audioLevel
import com.valriria.extensions.isInboundAudio
import com.valriria.extensions.isMediaSourceAudio
import com.valriria.extensions.isMe
import com.valriria.extensions.isOutboundAudio
import com.valriria.extensions.participantIdentity
import com.valriria.logger.CallLog
import com.valriria.rtcclient.model.ParticipantStatsReport
import com.sceyt.chat.models.signal.MediaFlow
import java.util.Collections
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.RTCStatsReport

/**
 * Manages active speaker detection for P2P and in Group calls in p2p and sfu modes.
 */
class ActiveSpeakerManager(
    private val call: Call,
) {

    private val scope by lazy { CoroutineScope(CoroutineContextProvider.IO) }
    private val speakingStates = Collections.synchronizedMap(mutableMapOf<String, ActiveSpeakerInfo>())
    private val _activeSpeakers = MutableStateFlow<List<ActiveSpeakerInfo>>(emptyList())
    val activeSpeakers: StateFlow<List<ActiveSpeakerInfo>> = _activeSpeakers.asStateFlow()

    private val _dominantSpeaker = MutableStateFlow<ActiveSpeakerInfo?>(null)
    val dominantSpeaker: StateFlow<ActiveSpeakerInfo?> = _dominantSpeaker.asStateFlow()
    private var processingJob: Job? = null

    // Track the last active speakers list to avoid unnecessary updates
    private var lastActiveSpeakers = emptyList<ActiveSpeakerInfo>()

    // Track the dominant speaker
    private var lastDominantSpeaker: ActiveSpeakerInfo? = null
    private var dominantSpeakerLastChangeTime: Long = 0

    companion object {
        private const val TAG = "ActiveSpeakerManager"
        private const val AUDIO_LEVEL_THRESHOLD = 0.1 // 10% threshold for speaking detection
        private const val SPEAKING_TIME_THRESHOLD_MS = 250L // Minimum speaking time to be considered active
        private const val DOMINANT_SPEAKER_HYSTERESIS_MS = 1000L // Time to stay as dominant speaker
        /**
         * At one step per 150 ms poll, a level of 1.0 falling to silence stays above 0.1 for about
         * 10 polls (0.8^10 ≈ 0.107), roughly 1.5 s.
         */
        private const val ACTIVE_LEVEL_DECAY = 0.2 // How quickly levels decay when silent
        private const val ACTIVE_LEVEL_BOOST = 1.5 // How quickly levels increase
        private const val POLLING_INTERVAL_MS = 150L
    }

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (processingJob?.isActive == true) return

        processingJob = scope.launch {
            while (isActive) {
                val participantsStats = getStats()
                participantsStats.forEach { (participant, stats) ->
                    processAudioLevels(participant, stats)
                }

                // In P2P the local level is read from the report of the first connected peer. With
                // no connected peer, the local level is not updated in that poll.
                if (call.mediaFlow == MediaFlow.P2P) {

                    val firstParticipant = participantsStats.find {
                        it.participant.connectionState == ParticipantConnectionState.Connected
                    }
                    if (firstParticipant != null) {
                        processAudioLevels(call.localParticipant, firstParticipant.statsReport)
                    }
                }
                processActiveSpeakers()

                delay(POLLING_INTERVAL_MS)
            }
        }

        CallLog.d(TAG, "Active speaker detection started for call: ${call.id}")
    }

    /**
     * Suspends until the closure resumes the continuation with the reports.
     */
    private suspend fun getStats(): List<ParticipantStatsReport> = suspendCancellableCoroutine { continuation ->
        call.getStats(ActiveSpeakerManagerGetStatsClosure(continuation))
    }


    fun stop() {
        processingJob?.cancel()
        processingJob = null

        // Clear any state
        _activeSpeakers.value = emptyList()
        _dominantSpeaker.value = null
        speakingStates.clear()
        lastActiveSpeakers = emptyList()
        lastDominantSpeaker = null

        CallLog.d(TAG, "Active speaker detection stopped for call: ${call.id}")
    }

    private fun updateAudioLevel(participant: Participant, audioLevel: Double) {
        val participantKey = getParticipantKey(participant)
        val currentState = speakingStates[participantKey]

        if (currentState != null) {
            speakingStates[participantKey] = currentState.copy(
                participant = participant,
                audioLevel = audioLevel
            )


        } else {
            speakingStates[participantKey] = ActiveSpeakerInfo(
                participant = participant,
                audioLevel = audioLevel
            )
        }
    }

    fun addParticipant(participant: Participant) {
        val participantKey = getParticipantKey(participant)
        // Existing entries are kept so their levels and speaking state survive a repeated add.
        if (!speakingStates.containsKey(participantKey)) {
            speakingStates[participantKey] = ActiveSpeakerInfo(participant = participant)
            CallLog.d(TAG, "Added participant for active speaker detection callId: ${call.id}, " +
                    " participantId: ${participant.id}, clientId: ${participant.clientId}")
        }
    }

    /**
     * Only known participants are updated, and this never adds an entry.
     */
    fun updateParticipant(participant: Participant) {
        val participantKey = getParticipantKey(participant)
        speakingStates[participantKey]?.let {
            speakingStates[participantKey] = it.copy(participant = participant)
        }
    }

    fun removeParticipant(participant: Participant) {
        val participantKey = getParticipantKey(participant)

        // If the participant is in our speaking states, remove them
        if (speakingStates.remove(participantKey) != null) {
            CallLog.d(TAG, "Removed participant from active speaker detection: ${participant.id}, ${participant.clientId}")
        }

        // If the removed participant was in active speakers, update the active speakers list
        if (lastActiveSpeakers.any { it.participant == participant }) {
            // This also advances the smoothing of every participant by one extra step outside the
            // polling cadence.
            processActiveSpeakers()
        }

        // If this was the dominant speaker, clear it
        if (lastDominantSpeaker?.participant == participant) {
            _dominantSpeaker.value = null
            lastDominantSpeaker = null
        }
    }

    fun getAudioLevel(participant: Participant): Double? {
        return speakingStates[getParticipantKey(participant)]?.smoothedAudioLevel
    }

    fun isSpeaking(participant: Participant): Boolean {
        return speakingStates[getParticipantKey(participant)]?.isSpeaking ?: false
    }

    fun isDominantSpeaker(participant: Participant): Boolean {
        return _dominantSpeaker.value?.participant?.id == participant.id
                && _dominantSpeaker.value?.participant?.clientId == participant.clientId
    }

    private fun processActiveSpeakers() {
        val now = System.currentTimeMillis()
        val updatedStates = mutableMapOf<String, ActiveSpeakerInfo>()

        // A synchronizedMap needs its own lock held while iterating, and holding it keeps the
        // clear-and-refill from interleaving with level updates from other threads.
        val newActiveSpeakers = synchronized(speakingStates) {
            // Process each speaker's state
            speakingStates.forEach { (key, state) ->
                updatedStates[key] = updateSpeakingState(state, now)

            }

            // Update the speaking states map
            speakingStates.clear()
            speakingStates.putAll(updatedStates)

            // Get all active speakers, sorted by audio level (descending)
            speakingStates.values
                .filter { it.isSpeaking }
                .sortedWith(ActiveSpeakerManagerProcessActiveSpeakersComparator())
        }


        // Only update if the list has actually changed
        if (newActiveSpeakers != lastActiveSpeakers) {
            _activeSpeakers.value = newActiveSpeakers
            lastActiveSpeakers = newActiveSpeakers


        }

        // Update dominant speaker logic
        updateDominantSpeaker(newActiveSpeakers, now)
    }

    private fun updateDominantSpeaker(activeSpeakers: List<ActiveSpeakerInfo>, currentTime: Long) {
        // The clearing delay counts from the last dominant change, not from when speech stopped,
        // so a long-standing dominant speaker is cleared on the first poll with no active
        // speakers.
        if (activeSpeakers.isEmpty()) {
            // Clear dominant speaker if no one is speaking after hysteresis
            if (lastDominantSpeaker != null && currentTime - dominantSpeakerLastChangeTime > DOMINANT_SPEAKER_HYSTERESIS_MS) {
                _dominantSpeaker.value = null
                lastDominantSpeaker = null
            }
            return
        }

        // If there's no current dominant speaker, set the most active one
        if (lastDominantSpeaker == null) {
            // With no current dominant speaker, the loudest one is taken at once, without the
            // loudness and duration checks used for switching.
            _dominantSpeaker.value = activeSpeakers.first()
            lastDominantSpeaker = activeSpeakers.first()
            dominantSpeakerLastChangeTime = currentTime

            return
        }

        // Check if we should change dominant speaker
        val mostActiveSpeaker = activeSpeakers.first()
        if (mostActiveSpeaker.participant.id == lastDominantSpeaker?.participant?.id && mostActiveSpeaker.participant.clientId == lastDominantSpeaker?.participant?.clientId) {
            // Same speaker, no change needed
            return
        }

        // Only change if the new speaker is loud enough and has been speaking longer than the hysteresis time
        if (mostActiveSpeaker.smoothedAudioLevel > 0.5 && // above 50%
            currentTime - mostActiveSpeaker.speakingStartTime > DOMINANT_SPEAKER_HYSTERESIS_MS
        ) {

            // Switching away from an existing dominant speaker needs a smoothed level above 0.5
            // and more than 1000 ms of continuous speaking.
            _dominantSpeaker.value = mostActiveSpeaker
            lastDominantSpeaker = mostActiveSpeaker
            dominantSpeakerLastChangeTime = currentTime
        }
    }

    /**
     * Rising edges overshoot the raw level, e.g. smoothed 0.2 and level 0.6 give 0.2 + 0.4 * 1.5 =
     * 0.8, while falling edges keep 80% of the gap per poll, e.g. 0.8 toward 0 gives 0.64.
     * Starting from silence, a raw level of 0.07 already yields 0.105 and crosses the speaking
     * threshold.
     */
    private fun updateSpeakingState(state: ActiveSpeakerInfo, currentTime: Long): ActiveSpeakerInfo {
        // Apply exponential moving average for smooth level transitions
        val newSmoothedLevel = if (state.audioLevel > state.smoothedAudioLevel) {
            // Rising edge - increase level more quickly
            max(
                state.smoothedAudioLevel,
                state.smoothedAudioLevel + (state.audioLevel - state.smoothedAudioLevel) * ACTIVE_LEVEL_BOOST
            )

        } else {
            // Falling edge - decrease level more slowly (with a floor of 0)
            max(0.0, state.smoothedAudioLevel - (state.smoothedAudioLevel - state.audioLevel) * ACTIVE_LEVEL_DECAY)

        }

        // Determine if speaking state should change
        var newIsSpeaking = state.isSpeaking
        var newSpeakingStartTime = state.speakingStartTime

        // Once speaking, a participant drops out only when the smoothed level is below 0.1 and
        // more than 250 ms have passed since speakingStartTime, not since the level fell.
        if (newSmoothedLevel >= AUDIO_LEVEL_THRESHOLD) {
            // Above threshold - ensure we're marked as speaking
            if (!state.isSpeaking) {
                // Just started speaking
                newIsSpeaking = true
                // The start time is set only on the transition into speaking, so it measures how
                // long the current speaking run has lasted.
                newSpeakingStartTime = currentTime
            }
        } else {
            // Below threshold - check if we should mark as not speaking
            if (state.isSpeaking && currentTime - state.speakingStartTime > SPEAKING_TIME_THRESHOLD_MS) {
                // Only mark as not speaking if we've been speaking for at least the minimum time
                newIsSpeaking = false
            }
        }

        return state.copy(
            smoothedAudioLevel = newSmoothedLevel,
            isSpeaking = newIsSpeaking,
            speakingStartTime = newSpeakingStartTime,
        )
    }

    private fun processAudioLevels(participant: Participant, stats: RTCStatsReport) {
        try {
            // A muted local participant reports 0.0 so its level decays. When no level is found,
            // the previous audioLevel stays and keeps feeding the smoothing.
            val level: Double? = if (!participant.isMe(call.currentUserIdentity())) {
                // Process incoming audio level for the participant
                stats.statsMap.values.firstOrNull { it.isInboundAudio }
                    ?.audioLevel
            } else {

                // Process outgoing audio level from local participant
                if (!participant.muted) {
                    stats.statsMap.values.filter { stat ->
                        stat.isOutboundAudio || stat.isMediaSourceAudio
                    }.mapNotNull { it.audioLevel }.maxOrNull()
                } else 0.0

            }

            level?.let { audioLevel ->
                updateAudioLevel(participant, audioLevel)
            }
        } catch (e: Exception) {
            CallLog.e(
                TAG, "Error processing audio levels: ${e.message}, participant: ${participant.participantIdentity()}, callId: ${call.id}")
        }
    }

    /**
     * Keys by identity so updated Participant instances map to the same entry.
     */
    private fun getParticipantKey(participant: Participant): String {
        return participant.participantIdentity().toReceiver()
    }

}
