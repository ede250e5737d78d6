package com.valriria.call.data

/**
 * Represents the connection state of a participant
 */
enum class ParticipantConnectionState {
    /**
     * Default connectionState of a newly built Participant.
     */
    Idle,       // Initial state
    Connecting, // In the process of connecting
    Connected,  // Successfully connected
    Reconnecting, // Temporarily disconnected, trying to reconnect
    Disconnected // Disconnected
}
