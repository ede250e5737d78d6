/*
 * Holds the process-wide EGL context used by the video codec factories and capture helpers, and
 * lets callers swap it for a fresh one.
 */
package com.valriria.call.providers

import org.webrtc.EglBase

object GlobalEGLProvider {

    @Volatile
    private var eglBase: EglBase = EglBase.create()
    val base: EglBase get() = eglBase

    val baseContext: EglBase.Context get() = base.eglBaseContext

    fun recreate() {
        synchronized(eglBase) {
            eglBase.release()
            eglBase = EglBase.create()
        }
    }

}
