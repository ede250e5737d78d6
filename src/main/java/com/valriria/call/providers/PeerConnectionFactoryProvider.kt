/*
 * Initializes WebRTC and keeps the resulting PeerConnectionFactory for the other providers.
 * requireFactory throws until initialize has run; getFactory returns null instead. The encoder and
 * decoder factories bind to GlobalEGLProvider's current context, so that context must be live when
 * initialize runs.
 */
package com.valriria.call.providers

import android.content.Context

import com.valriria.logger.CallLog

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.Logging
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory

internal object PeerConnectionFactoryProvider {
    /**
     * Passed as WebRTC's field-trials string in initializeFactory.
     */
    private const val VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL: String = "WebRTC-IntelVP8/Enabled/"

    private var currentFactory: PeerConnectionFactory? = null

    fun requireFactory(): PeerConnectionFactory = currentFactory
        ?: throw IllegalStateException("PeerConnectionFactoryProvider is not initialized. Check if you have initialized CallClient properly.")

    fun getFactory(): PeerConnectionFactory? = currentFactory

    fun initialize(
        context: Context,
    ) {
        // A second call builds a new factory and replaces the stored one.
        currentFactory = initializeFactory(context)
    }

    private fun initializeFactory(context: Context): PeerConnectionFactory {
        val initializationOptions: PeerConnectionFactory.InitializationOptions =
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL)
                .setEnableInternalTracer(true)
                .setInjectableLogger(
                    { msg, severity, tag ->
                        CallLog.i(
                            "WebRTC",
                            "onLogMessage: $msg $severity $tag"
                        )
                    },
                    Logging.Severity.LS_NONE
                )
                .createInitializationOptions()

        // Must come before PeerConnectionFactory.builder(), because the builder relies on the
        // native library being loaded and set up by initialize.
        PeerConnectionFactory.initialize(initializationOptions)

        val videoEncoderFactory: VideoEncoderFactory =
            DefaultVideoEncoderFactory(GlobalEGLProvider.baseContext,  true,  true)

        val videoDecoderFactory: VideoDecoderFactory =
            DefaultVideoDecoderFactory(GlobalEGLProvider.baseContext)

        val options: PeerConnectionFactory.Options = PeerConnectionFactory.Options()

        val factory: PeerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(videoEncoderFactory)
            .setVideoDecoderFactory(videoDecoderFactory)
            .createPeerConnectionFactory()

        return factory
    }
}
