/*
 * Keeps a thread-safe, duplicate-free list of call participants, locking on the list for every
 * read and write.
 */
package com.valriria.rtcclient.model

import com.valriria.rtcclient.ParticipantIdentity
import java.util.Collections

class Participants {
  private val list = Collections.synchronizedList(mutableListOf<CallParticipant>())

  /**
   * Returns a copy, so callers can iterate while other threads add or remove.
   */
  val participants: List<CallParticipant>
    get() = synchronized(list) { list.toList() }

  fun addParticipant(participant: CallParticipant) {
    synchronized(list) {
      // Duplicates are judged by CallParticipant equality, not by identity alone.
      if (!list.contains(participant)) {
        list.add(participant)
      }
    }
  }

  /**
   * Looks up by identity and returns false when nobody matches.
   */
  fun removeParticipant(participant: ParticipantIdentity): Boolean = synchronized(list) {
    list
      .firstOrNull { it.identity == participant }
      ?.let { list.remove(it) } == true
  }

  fun findParticipant(participant: ParticipantIdentity): CallParticipant? = synchronized(list) {
    list.firstOrNull { it.identity == participant }
  }

  override fun toString(): String = synchronized(list) {
    "Participants{participants=$list}"
  }

  fun destroy() = synchronized(list) {
    list.clear()
  }
}
