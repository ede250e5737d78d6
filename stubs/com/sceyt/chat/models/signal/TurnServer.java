// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models.signal;

/** A TURN server the call's peer connections may use. */
public class TurnServer {
    private final String url;
    private final String username;
    private final String credential;

    public TurnServer(String url, String username, String credential) {
        this.url = url;
        this.username = username;
        this.credential = credential;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }

    @Override
    public String toString() {
        return "TurnServer{url=" + url + ", username=" + username + "}";
    }
}
