/*
 * Unit-tests two rules of RTCClient on a Call for user alice in call "call-1": which ICE
 * candidates are allowed, and which side restarts after an ICE failure. The candidate helper
 * builds candidate lines that differ only in address and type, so each verdict depends on those
 * two alone.
 */
package com.valriria.rtcclient

import com.valriria.call.Call
import com.valriria.call.data.Participant
import com.valriria.rtcclient.model.CallParticipant
import com.valriria.rtcclient.model.CallParticipantData
import com.sceyt.chat.models.signal.MediaFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.webrtc.IceCandidate

class RTCClientRulesTest {
    /**
     * `me` is "user/client", split at the first '/' into the local participant's user and client
     * ids.
     */
    private fun rtc(flow: MediaFlow, me: String = "alice/alice-phone") = RTCClient(Call(emptyList(), "session", flow, null,
            "alice", Participant(me.substringBefore('/'), me.substringAfter('/')), "call-1", false), useMediaProxy = false)

    private fun candidate(address: String, type: String) =
        IceCandidate("0", 0, "candidate:1 1 udp 2122260223 $address 50000 typ $type generation 0")

    @Test
    fun iceCandidateFilterDropsLoopbackAndInSfuHostCandidates() {
        val candidates = listOf(candidate("192.168.1.5", "host"), candidate("198.51.100.7", "srflx raddr 192.168.1.5 rport 50000"),
                candidate("203.0.113.9", "relay raddr 198.51.100.7 rport 50000"), candidate("127.0.0.1", "host"), candidate("::1", "host"))
        // In P2P the host, srflx and relay candidates pass and the IPv4 and IPv6 loopback hosts
        // are dropped. In SFU the non-loopback host is dropped as well.
        assertEquals(listOf(true, true, true, false, false), candidates.map(rtc(MediaFlow.P2P)::isCandidateAllowed))
        assertEquals(listOf(false, true, true, false, false), candidates.map(rtc(MediaFlow.SFU)::isCandidateAllowed))
    }

    @Test
    fun afterIceFailureExactlyOneP2pSideRecoversAndInSfuTheClientDoes() {
        fun peer(identity: String) = CallParticipantData(CallParticipant(
                ParticipantIdentity(identity.substringBefore('/'), identity.substringAfter('/', ""))), externalListener = null)
        val pairs = listOf("alice/alice-phone" to "bob/bob-phone", "alice/alice-phone" to "aaron/aaron-phone",
                "alice/alice-phone" to "alice/alice-laptop") // same user: the client ids decide
        assertEquals(listOf(false, true, true), pairs.map { (me, other) -> rtc(MediaFlow.P2P, me).shouldRecoverByMe(peer(other)) })
        assertEquals(listOf(true, false, false), pairs.map { (me, other) -> rtc(MediaFlow.P2P, other).shouldRecoverByMe(peer(me)) })
        // In SFU the local client recovers against any peer, including the one identified by the
        // call id.
        assertEquals(listOf(true, true), listOf("bob/bob-phone", "call-1").map { rtc(MediaFlow.SFU).shouldRecoverByMe(peer(it)) })
    }
}
