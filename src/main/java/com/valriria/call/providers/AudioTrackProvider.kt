/*
 * Creates a WebRTC audio source with empty constraints and an audio track on it. Both come from
 * the shared factory, which must already be initialized, and both are returned so the caller can
 * keep the source.
 */
package com.valriria.call.providers

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints

internal object AudioTrackProvider {

    fun createAudioTrack(
        enabled: Boolean,
        trackId: String,
    ): Pair<AudioTrack, AudioSource> {
        val audioConstraints = MediaConstraints()

        val audioSource = PeerConnectionFactoryProvider.requireFactory().createAudioSource(audioConstraints)
        val audioTrack = PeerConnectionFactoryProvider.requireFactory().createAudioTrack(
            trackId,
            audioSource
        )

        audioTrack?.setEnabled(enabled)
        return audioTrack to audioSource
    }
}
