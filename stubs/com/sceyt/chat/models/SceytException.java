// Stand-in for the Sceyt chat SDK (com.sceyt.chat), which is not available here; written from its callers in this project.
package com.sceyt.chat.models;

/**
 * Error reported by the chat client or the server: a numeric code and a message.
 * Codes used by the stand-in: 4000 bad signal, 4001 call not found, 4002 participant not found,
 * 4003 not allowed, 5001 internal error, 9903 not connected.
 */
public class SceytException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public SceytException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SceytException{code=" + code + ", message=" + getMessage() + "}";
    }
}
