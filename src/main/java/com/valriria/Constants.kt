/*
 * Holds shared string keys; REASON_KEY names the decline reason in signal metadata.
 */
package com.valriria

object Constants {
    const val VIDEO_CALL_KEY = "videoCall"
    const val REASON_KEY = "reason"
    const val CREATED_BY_KEY = "createdBy"
}
