// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat;

import android.app.Application;

import com.sceyt.chat.models.ConnectionState;
import com.sceyt.chat.models.SceytException;
import com.sceyt.chat.models.signal.Signal;
import com.sceyt.chat.models.user.User;
import com.sceyt.chat.sceyt_callbacks.SignalCallback;
import com.sceyt.chat.sceyt_listeners.ClientListener;
import com.sceyt.chat.sceyt_listeners.SignalListener;
import com.sceyt.chat.server.CallServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat client connected to the in-process call-signalling server ({@link CallServer}).
 * <p>
 * {@link #initialize(Application, String)} makes the default client ({@link #getClient()});
 * {@code new ChatClient(clientId)} makes further clients, e.g. the far end of a call in tests.
 * {@link #connect(String)} goes Connecting -> Connected and {@link #disconnect()} goes to Disconnected,
 * telling each {@link ClientListener} synchronously on the calling thread.
 * Acknowledgements, errors and incoming signals are delivered on the server's thread, in order.
 */
public class ChatClient {
    /** Error code of a signal sent while the client is not connected (maps to ConnectionError). */
    public static final int ERROR_NOT_CONNECTED = 9903;

    private static final Object DEFAULT_LOCK = new Object();
    private static volatile ChatClient defaultClient;

    private final String clientId;
    private final Map<String, ClientListener> clientListeners = new LinkedHashMap<>();
    private final Map<String, SignalListener> signalListeners = new LinkedHashMap<>();
    private final CallServer.Endpoint endpoint = new ClientEndpoint();
    private volatile ConnectionState connectionState = ConnectionState.Disconnected;
    private volatile User user;

    public ChatClient(String clientId) {
        if (clientId == null || clientId.isEmpty())
            throw new IllegalArgumentException("clientId must not be empty");
        if (clientId.contains("/"))
            throw new IllegalArgumentException("clientId must not contain '/'");
        this.clientId = clientId;
    }

    /**
     * Makes the default client. Returns the existing default client if it has the same client id;
     * with another client id, a new default client replaces it (the old one stays as it is).
     */
    public static ChatClient initialize(Application application, String clientId) {
        synchronized (DEFAULT_LOCK) {
            ChatClient current = defaultClient;
            if (current != null && current.clientId.equals(clientId)) return current;
            ChatClient client = new ChatClient(clientId);
            defaultClient = client;
            return client;
        }
    }

    /** The default client; throws IllegalStateException if {@link #initialize} was not called. */
    public static ChatClient getClient() {
        ChatClient client = defaultClient;
        if (client == null)
            throw new IllegalStateException("ChatClient is not initialized, call ChatClient.initialize first");
        return client;
    }

    public static boolean isInitialized() {
        return defaultClient != null;
    }

    /** The default client's client id, or "" if not initialized. */
    public static String getClientId() {
        ChatClient client = defaultClient;
        return client == null ? "" : client.clientId;
    }

    /** This client's id (the static {@link #getClientId()} is the default client's). */
    public String getId() {
        return clientId;
    }

    /** Connects as the given user: Connecting, then Connected. Connecting as another user disconnects first. */
    public void connect(String userId) {
        if (userId == null || userId.isEmpty())
            throw new IllegalArgumentException("userId must not be empty");
        if (userId.contains("/"))
            throw new IllegalArgumentException("userId must not contain '/'");
        synchronized (this) {
            if (connectionState == ConnectionState.Connected && user != null && user.getId().equals(userId))
                return;
            if (connectionState == ConnectionState.Connected)
                disconnect();
            user = new User(userId);
            setState(ConnectionState.Connecting, null);
            CallServer.getInstance().connect(endpoint);
            setState(ConnectionState.Connected, null);
        }
    }

    /** Disconnects: no more signals are received, and sending fails. The user stays set. */
    public void disconnect() {
        synchronized (this) {
            if (connectionState == ConnectionState.Disconnected) return;
            CallServer.getInstance().disconnect(endpoint);
            setState(ConnectionState.Disconnected, null);
        }
    }

    public ConnectionState connectionState() {
        return connectionState;
    }

    /** The user this client connected as, or null before the first connect. */
    public User getUser() {
        return user;
    }

    public void addClientListener(String key, ClientListener listener) {
        synchronized (clientListeners) {
            clientListeners.put(key, listener);
        }
    }

    public void removeClientListener(String key) {
        synchronized (clientListeners) {
            clientListeners.remove(key);
        }
    }

    public void addSignalListener(String key, SignalListener listener) {
        synchronized (signalListeners) {
            signalListeners.put(key, listener);
        }
    }

    public void removeSignalListener(String key) {
        synchronized (signalListeners) {
            signalListeners.remove(key);
        }
    }

    /**
     * Sends a signal to the server. The callback (may be null) gets the server's acknowledgement
     * (which carries getError() when the server refused the signal), or onError with code
     * {@link #ERROR_NOT_CONNECTED} when this client is not connected. Both come on the server's thread.
     */
    public void sendSignal(Signal signal, SignalCallback callback) {
        CallServer server = CallServer.getInstance();
        if (connectionState != ConnectionState.Connected || signal == null) {
            SceytException error = signal == null
                    ? new SceytException(4000, "Signal is null")
                    : new SceytException(ERROR_NOT_CONNECTED, "ChatClient is not connected");
            server.post(() -> {
                if (callback != null) callback.onError(error);
            });
            return;
        }
        server.send(endpoint, signal, callback);
    }

    private void setState(ConnectionState state, SceytException exception) {
        connectionState = state;
        List<ClientListener> listeners;
        synchronized (clientListeners) {
            listeners = new ArrayList<>(clientListeners.values());
        }
        for (ClientListener listener : listeners) {
            listener.onConnectionStateChanged(state, exception);
        }
    }

    @Override
    public String toString() {
        User u = user;
        return "ChatClient{clientId=" + clientId + ", user=" + (u == null ? null : u.getId())
                + ", state=" + connectionState + "}";
    }

    private final class ClientEndpoint implements CallServer.Endpoint {
        @Override
        public String getUserId() {
            User u = user;
            return u == null ? "" : u.getId();
        }

        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public void deliver(Signal signal) {
            if (connectionState != ConnectionState.Connected) return;
            List<SignalListener> listeners;
            synchronized (signalListeners) {
                listeners = new ArrayList<>(signalListeners.values());
            }
            for (SignalListener listener : listeners) {
                try {
                    listener.onSignal(signal);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
