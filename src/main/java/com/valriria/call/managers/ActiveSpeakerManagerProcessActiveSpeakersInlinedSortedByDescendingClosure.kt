package com.valriria.call.managers

import com.valriria.call.data.ActiveSpeakerInfo

/** Orders speakers by smoothed audio level, loudest first. */
class ActiveSpeakerManagerProcessActiveSpeakersInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ActiveSpeakerInfo).smoothedAudioLevel, (a as ActiveSpeakerInfo).smoothedAudioLevel)
}
