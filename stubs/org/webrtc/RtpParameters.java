// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;

        Encoding(Integer maxBitrateBps) {
            this.maxBitrateBps = maxBitrateBps;
        }
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }

    /** One encoding, no bitrate limit: what a sender starts with. */
    static RtpParameters initial() {
        List<Encoding> encodings = new ArrayList<>();
        encodings.add(new Encoding(null));
        return new RtpParameters(encodings);
    }

    RtpParameters copy() {
        List<Encoding> copies = new ArrayList<>();
        for (Encoding encoding : encodings) {
            copies.add(new Encoding(encoding.maxBitrateBps));
        }
        return new RtpParameters(copies);
    }
}
