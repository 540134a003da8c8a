package pl.dortanex.mpos.api.error;

import pl.dortanex.mpos.model.StoredDevice;

/**
 This error should be thrown if service call
 didn't get any information about user/device
 permissions for particular function.
 */
public class UnknownPermissionsError extends RuntimeException {
    /**
     * The device the permission lookup was made for. No constructor checks it for null.
     */
    private final StoredDevice device;

    public StoredDevice getDevice() {
        return device;
    }

    public UnknownPermissionsError(StoredDevice device) {
        this.device = device;
    }

    public UnknownPermissionsError(String message, StoredDevice device) {
        super(message);
        this.device = device;
    }

    public UnknownPermissionsError(String message, Throwable cause, StoredDevice device) {
        super(message, cause);
        this.device = device;
    }

    public UnknownPermissionsError(Throwable cause, StoredDevice device) {
        super(cause);
        this.device = device;
    }
}
