/*
 * Turns the chat client's connection-state callbacks into a shared flow and offers suspend helpers
 * that wait for the Connected state. A listener registered when the object is first used pushes
 * each state change into the flow. Both wait helpers check the current state first, then subscribe
 * and check again on subscription, so a connection made between the check and the subscription is
 * not missed. The timed helper races a timer against the first Connected event, and both resume
 * one continuation under a lock.
 */
package com.valriria.call.managers

import com.valriria.call.data.ConnectionStateData
import com.valriria.extensions.resumeIfActive
import com.sceyt.chat.ChatClient
import com.sceyt.chat.models.ConnectionState
import com.sceyt.chat.models.SceytException
import com.sceyt.chat.sceyt_listeners.ClientListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object ConnectionEventManager {
    /**
     * With no replay and one extra slot that drops the oldest value, tryEmit never suspends. A
     * slow collector sees only the newest state, and late subscribers get no past state.
     */
    private val _onChangedConnectStatusFlow = MutableSharedFlow<ConnectionStateData>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val onChangedConnectStatusFlow: SharedFlow<ConnectionStateData> = _onChangedConnectStatusFlow.asSharedFlow()

    init {
        ChatClient.getClient().addClientListener("CallClientClientListener", object : ClientListener {
            override fun onConnectionStateChanged(state: ConnectionState, exception: SceytException?) {
                _onChangedConnectStatusFlow.tryEmit(ConnectionStateData(state, exception))
            }

            override fun onTokenWillExpire(expireTime: Long) {}
            override fun onTokenExpired() {}
        })
    }

    /**
     * Reads the state through the guard below, so any access before the client is initialized
     * yields Disconnected.
     */
    val connectionState: ConnectionState
        get() = getConnectionStateIfInitialized()

    val isConnected get() = connectionState == ConnectionState.Connected

    suspend fun awaitToConnectSceyt(): Boolean {
        if (isConnected) return true
        // The check at subscription time covers a connection that arrives after the early check.
        // firstOrNull stops collecting at the first Connected event.
        onChangedConnectStatusFlow.onSubscription {
            if (isConnected) emit(ConnectionStateData(ConnectionState.Connected, null))
        }.firstOrNull { it.state == ConnectionState.Connected }
        // Re-reads the live state instead of using the collected event.
        return connectionState == ConnectionState.Connected
    }

    suspend fun awaitToConnectSceytWithTimeout(timeout: Long): Boolean {
        if (isConnected) return true
        return suspendCancellableCoroutine { continuation ->
            val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            onChangedConnectStatusFlow.onSubscription {
                // The timer starts only once the subscription is active. For example, with
                // timeout=5000 and no Connected event, it resumes with whatever isConnected reads
                // at 5 seconds.
                scope.launch {
                    delay(timeout)
                    // The lock keeps the timer and the collector from resuming the continuation at
                    // the same moment.
                    synchronized(continuation) { continuation.resumeIfActive(isConnected) }
                    scope.cancel()
                }
                if (isConnected) emit(ConnectionStateData(ConnectionState.Connected, null))
            }.onEach {
                if (it.state == ConnectionState.Connected) {
                    synchronized(continuation) { continuation.resumeIfActive(true) }
                    scope.cancel()
                }
            }.launchIn(scope)
        }
    }

    /** Safely reads Sceyt's current connection state, returning `Disconnected` if not yet initialized. */
    private fun getConnectionStateIfInitialized(): ConnectionState =
        if (ChatClient.isInitialized()) ChatClient.getClient().connectionState()
        else ConnectionState.Disconnected
}
