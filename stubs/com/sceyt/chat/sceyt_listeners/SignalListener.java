// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.sceyt_listeners;

import com.sceyt.chat.models.signal.Signal;

/** Receives every call signal the server sends to this client (on the server's thread). */
public interface SignalListener {
    void onSignal(Signal signal);
}
