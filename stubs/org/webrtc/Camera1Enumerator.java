// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return CameraCapturer.deviceNames();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.isFront(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler);
    }
}
