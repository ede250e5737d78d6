// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /**
     * Starts no thread; WebRTC's runs one named threadName.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
