/*
 * Wraps a WebRTC audio track. When the wrapper built the track itself, it also keeps the audio
 * source behind it, so destroy can dispose that source. Enable calls go straight to the track, and
 * equality compares wrapped tracks.
 */
package com.valriria.call.tracks

import com.valriria.call.providers.AudioTrackProvider
import org.webrtc.AudioSource
import org.webrtc.AudioTrack

class SCTAudioTrack {
    val audioTrack: AudioTrack
    var audioSource: AudioSource? = null
        private set

    private constructor(pair: Pair<AudioTrack, AudioSource?>) {
        audioTrack = pair.first
        audioSource = pair.second
    }

    /**
     * A wrapped existing track keeps audioSource null, so destroy disposes nothing.
     */
    constructor(audioTrack: AudioTrack) : this(audioTrack to null)

    constructor(trackId: String) : this(AudioTrackProvider.createAudioTrack(true, trackId))

    fun getEnabled(): Boolean {
        return audioTrack.enabled()
    }

    fun setEnabled(enable: Boolean): Boolean {
        return audioTrack.setEnabled(enable)
    }

    fun destroy(): Unit? {
        return try {
            audioSource?.dispose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other is SCTAudioTrack) {
            return this.audioTrack == other.audioTrack
        }

        return false
    }

    /**
     * Every instance returns the same hash, which stays consistent with equality by track.
     */
    override fun hashCode(): Int {
        return this::class.java.hashCode()
    }
}
