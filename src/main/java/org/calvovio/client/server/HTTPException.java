package org.calvovio.client.server;

/**
 * A failure that carries an HTTP status code; the message is sent as the response body.
 */
public class HTTPException extends Exception {
    private int code;

    public HTTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Whether the stack trace is written to the response after the message.
     */
    public boolean shouldPrintStackTrace() {
        return false;
    }
}
