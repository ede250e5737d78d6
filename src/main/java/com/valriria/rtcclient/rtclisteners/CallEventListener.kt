/*
 * Declares callbacks for changes in a participant's connection state, where each participant is
 * identified by an id and clientId pair.
 */
package com.valriria.rtcclient.rtclisteners

internal interface CallEventListener {
    fun onParticipantDisconnected(id: String, clientId: String)

    fun onParticipantReconnecting(id: String, clientId: String)

    fun onParticipantConnected(id: String, clientId: String)

    fun onParticipantConnecting(id: String, clientId: String)
}
