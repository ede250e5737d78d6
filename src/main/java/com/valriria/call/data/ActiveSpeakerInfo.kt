/*
 * Holds one participant's audio levels and speaking status, with zero or false defaults.
 */
package com.valriria.call.data

data class ActiveSpeakerInfo(
    val participant: Participant,
    val audioLevel: Double = 0.0,
    val smoothedAudioLevel: Double = 0.0,
    val isSpeaking: Boolean = false,
    val speakingStartTime: Long = 0L
)
