package com.valriria.call.managers

import com.valriria.call.data.ActiveSpeakerInfo

/** Orders speakers by smoothed audio level, loudest first. */
class ActiveSpeakerManagerProcessActiveSpeakersComparator : Comparator<ActiveSpeakerInfo> {
    override fun compare(a: ActiveSpeakerInfo, b: ActiveSpeakerInfo): Int =
        compareValues(b.smoothedAudioLevel, a.smoothedAudioLevel)
}
