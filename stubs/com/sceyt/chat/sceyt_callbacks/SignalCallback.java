// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.sceyt_callbacks;

import com.sceyt.chat.models.SceytException;
import com.sceyt.chat.models.signal.Signal;

/** Result of ChatClient.sendSignal: the server's acknowledgement (which may carry getError()) or a failure. */
public interface SignalCallback {
    void onResult(Signal signal);

    void onError(SceytException exception);
}
