// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return true;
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
