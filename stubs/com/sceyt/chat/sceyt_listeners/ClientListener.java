// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.sceyt_listeners;

import com.sceyt.chat.models.ConnectionState;
import com.sceyt.chat.models.SceytException;

/** Connection events of a ChatClient. */
public interface ClientListener {
    void onConnectionStateChanged(ConnectionState state, SceytException exception);

    void onTokenWillExpire(long expireTime);

    void onTokenExpired();
}
