// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
        }
    };

    VideoSource() {
    }

    public void adaptOutputFormat(int width, int height, int fps) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    @Override
    public void dispose() {
    }
}
