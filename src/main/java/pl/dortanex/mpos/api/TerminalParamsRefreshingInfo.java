package pl.dortanex.mpos.api;

import lombok.Builder;
import lombok.Getter;

import pl.dortanex.mpos.model.StoredDevice;

/**
 * Class containing status and additional data about terminal parametrization refreshing
 */
@Getter
@Builder
public class TerminalParamsRefreshingInfo {

	/**
	 * Outcome of a refresh; TERMINAL_REMOVED is the only non-success outcome.
	 */
	public enum RefreshingStatus {
		SUCCESS,
		TERMINAL_REMOVED;
	}

	private final RefreshingStatus refreshingStatus;
	private final StoredDevice updatedDevice;

}
