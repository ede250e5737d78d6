/*
 * Keeps one call participant's status flags, which never change, together with its video and audio
 * track lists, which can. All list access goes through one read-write lock: adds, removals and
 * clearing take the write lock, and readers get copied snapshots under the read lock. copy builds
 * a new Participant from the current flags and track snapshots, so the new instance has its own
 * lists that hold the same track objects. Equality and hashing use only id and clientId.
 */
package com.valriria.call.data

import com.valriria.call.tracks.SCTAudioTrack
import com.valriria.call.tracks.SCTVideoTrack
import com.sceyt.chat.models.signal.ParticipantState
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

class Participant(
    val id: String,
    val clientId: String,
    val muted: Boolean = false,
    val onHold: Boolean = false,
    val videoEnabled: Boolean = false,
    val screenSharing: Boolean = false,
    val connectionState: ParticipantConnectionState = ParticipantConnectionState.Idle,
    val state: ParticipantState = ParticipantState.Idle,
    videoTracks: List<SCTVideoTrack> = listOf(),
    audioTracks: List<SCTAudioTrack> = listOf()
) {

    /**
     * Guards both lists together, so getAllTracks sees video and audio from the same moment.
     */
    private val tracksLock = ReentrantReadWriteLock()
    /**
     * The constructor lists are copied, so later changes to the caller's list do not reach this
     * participant.
     */
    private val _videoTracks = videoTracks.toMutableList()
    private val _audioTracks = audioTracks.toMutableList()

    /**
     * Duplicates are not rejected, and the result is the list's add result.
     */
    fun addVideoTrack(videoTrack: SCTVideoTrack): Boolean = tracksLock.write {
        _videoTracks.add(videoTrack)
    }

    fun addAudioTrack(audioTrack: SCTAudioTrack): Boolean = tracksLock.write {
        _audioTracks.add(audioTrack)
    }

    /**
     * Removes every entry whose wrapped track equals the argument, and returns true only if at
     * least one was removed.
     */
    fun removeVideoTrack(videoTrack: VideoTrack): Boolean =
        removeVideoTrackImpl(videoTrack)

    fun removeAudioTrack(audioTrack: AudioTrack): Boolean =
        removeAudioTrackImpl(audioTrack)

    /**
     * Callers get a copy, so they can iterate it without the lock while tracks are added or
     * removed.
     */
    val videoTracks get() =
        tracksLock.read { _videoTracks.toList() }

    val audioTracks get() =
        tracksLock.read { _audioTracks.toList() }

    /**
     * Destroys each track before dropping it, and a copy made earlier still lists those destroyed
     * objects.
     */
    fun clearTracks() = tracksLock.write {
        _videoTracks.forEach { it.destroy() }
        _videoTracks.clear()

        _audioTracks.forEach { it.destroy() }
        _audioTracks.clear()
    }

    /**
     * Unwraps to the WebRTC tracks, with all video tracks first and then the audio tracks.
     */
    fun getAllTracks(): List<MediaStreamTrack> = tracksLock.read {
        val videoTracks = _videoTracks.map { it.videoTrack }
        val audioTracks = _audioTracks.map { it.audioTrack }
        videoTracks + audioTracks
    }

    /**
     * The track defaults read the snapshot getters, so the new participant gets lists that are
     * separate from this one.
     */
    fun copy(
        id: String = this.id,
        clientId: String = this.clientId,
        muted: Boolean = this.muted,
        onHold: Boolean = this.onHold,
        videoEnabled: Boolean = this.videoEnabled,
        screenSharing: Boolean = this.screenSharing,
        connectionState: ParticipantConnectionState = this.connectionState,
        state: ParticipantState = this.state,
        videoTracks: List<SCTVideoTrack> = this.videoTracks,
        audioTracks: List<SCTAudioTrack> = this.audioTracks
    ) = Participant(
        id = id,
        clientId = clientId,
        muted = muted,
        onHold = onHold,
        videoEnabled = videoEnabled,
        screenSharing = screenSharing,
        connectionState = connectionState,
        state = state,
        videoTracks = videoTracks,
        audioTracks = audioTracks
    )

    private fun removeVideoTrackImpl(track: VideoTrack): Boolean = tracksLock.write {
        _videoTracks.removeAll { it.videoTrack == track }
    }

    private fun removeAudioTrackImpl(track: AudioTrack): Boolean = tracksLock.write {
        _audioTracks.removeAll { it.audioTrack == track }
    }

    /**
     * Flags and tracks are ignored, so a muted copy equals its unmuted original in sets and maps.
     */
    override fun equals(other: Any?): Boolean =
        other === this || (other is Participant && other.id == id && other.clientId == clientId)

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + clientId.hashCode()
        return result
    }

    override fun toString(): String =
        "Participant(id='$id', clientId='$clientId')"
}
