// Stand-in for the error type of the card reader vendor's library, which no registry serves.
package com.datecs.pinpad;

import java.io.IOException;

/**
 * A command the reader refused, with the reader's error code (8: no card, no key or no data).
 */
public class PinpadException extends IOException {

    private final int errorCode;

    public PinpadException(int errorCode) {
        super("Pinpad error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
