/*
 * Pairs a call participant with a WebRTC stats report in one value.
 */
package com.valriria.rtcclient.model

import com.valriria.call.data.Participant
import org.webrtc.RTCStatsReport

data class ParticipantStatsReport(
  val participant: Participant,
  val statsReport: RTCStatsReport
)
