/*
 * Unchecked exception that carries the StoredDevice it concerns, which callers read back through
 * getRemovedDevice.
 */
package pl.dortanex.mpos.api.error;

import pl.dortanex.mpos.model.StoredDevice;

public class TerminalNotAvailable extends RuntimeException {
    /**
     * Each of the four constructors sets this once, mirroring RuntimeException's constructors, and
     * none checks the device for null.
     */
    private final StoredDevice removedDevice;

    public StoredDevice getRemovedDevice() {
        return removedDevice;
    }

    public TerminalNotAvailable(StoredDevice removedDevice) {
        this.removedDevice = removedDevice;
    }

    public TerminalNotAvailable(String message, StoredDevice removedDevice) {
        super(message);
        this.removedDevice = removedDevice;
    }

    public TerminalNotAvailable(String message, Throwable cause, StoredDevice removedDevice) {
        super(message, cause);
        this.removedDevice = removedDevice;
    }

    public TerminalNotAvailable(Throwable cause, StoredDevice removedDevice) {
        super(cause);
        this.removedDevice = removedDevice;
    }
}
