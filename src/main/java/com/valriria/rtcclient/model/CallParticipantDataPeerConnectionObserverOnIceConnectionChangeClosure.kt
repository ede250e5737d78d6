package com.valriria.rtcclient.model

import com.valriria.rtcclient.rtclisteners.IRtcEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Runs when the ICE connection drops: recovers it if this side is in charge of recovery,
 * otherwise waits for the other side and then reports the participant as disconnected.
 */
internal class CallParticipantDataPeerConnectionObserverOnIceConnectionChangeClosure(
  private val participantData: CallParticipantData,
  private val listener: IRtcEventListener
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (participantData.shouldRecoverByMe.invoke(participantData)) {
      // startRecovery is an extension scoped to the participant data, hence with(); if recovery
      // fails, the disconnect is reported at once.
      val recovered = with(participantData) { scope.startRecovery() }
      if (!recovered) listener.onDisconnected(participantData.participant)
    } else {
      // The other side gets the full recovery window, and the disconnect is reported afterward in
      // every case.
      delay(CallParticipantData.MAX_RECOVERY_DURATION_MS)
      listener.onDisconnected(participantData.participant)
    }
  }
}
