/*
 * Immutable result of a change of default terminal. It pairs the new default device with a status
 * that tells whether parametrization was refreshed, was already current, or was not refreshed.
 */
package pl.dortanex.mpos.api;

import lombok.Builder;
import pl.dortanex.mpos.model.StoredDevice;

public class DefaultTerminalChangeInfo {

    private final ParametrizationRefreshStatus parametrizationRefreshStatus;
    private final StoredDevice newDefaultDevice;

    /**
     * The constructor is package-private, so code outside this package builds instances through
     * the generated builder.
     */
    @Builder
    DefaultTerminalChangeInfo(ParametrizationRefreshStatus parametrizationRefreshStatus, StoredDevice newDefaultDevice) {
        this.parametrizationRefreshStatus = parametrizationRefreshStatus;
        this.newDefaultDevice = newDefaultDevice;
    }

    public ParametrizationRefreshStatus getParametrizationRefreshStatus() {
        return parametrizationRefreshStatus;
    }

    public StoredDevice getNewDefaultDevice() {
        return newDefaultDevice;
    }

    public enum ParametrizationRefreshStatus {
        PARAMETRIZATION_REFRESHED, PARAMETRIZATION_ACTUAL, PARAMETRIZATION_NOT_REFRESHED;
    }
}
