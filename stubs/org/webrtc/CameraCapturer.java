// Stand-in for WebRTC's Android API (org.webrtc) for running on the JVM under Robolectric; it moves no media.

package org.webrtc;

import android.content.Context;

/**
 * The camera stand-in behind both enumerators: device "0" faces front, device "1" faces back.
 * It records whether it captures and tells its CapturerObserver when it starts and stops.
 */
class CameraCapturer implements CameraVideoCapturer {
    static final String FRONT = "0";
    static final String BACK = "1";

    static String[] deviceNames() {
        return new String[] {FRONT, BACK};
    }

    static boolean isFront(String deviceName) {
        return FRONT.equals(deviceName);
    }

    static boolean isBack(String deviceName) {
        return BACK.equals(deviceName);
    }

    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private CapturerObserver capturerObserver;
    private boolean capturing;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /**
     * Starts at once on the caller's thread and delivers no frames, where WebRTC opens the camera
     * on its own thread and then sends frames.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturing) {
            return;
        }
        capturing = true;
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        if (capturerObserver != null) {
            capturerObserver.onCapturerStarted(true);
        }
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        if (capturerObserver != null) {
            capturerObserver.onCapturerStopped();
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    /**
     * Switches at once, even while not capturing, unlike WebRTC's asynchronous switch.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!isFront(cameraName) && !isBack(cameraName)) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
            }
            return;
        }
        synchronized (this) {
            this.cameraName = cameraName;
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(isFront(cameraName));
        }
    }
}
