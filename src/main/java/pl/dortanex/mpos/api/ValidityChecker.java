package pl.dortanex.mpos.api;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Terminal parameters are actual for 24 hours after their last refresh.
 */
public class ValidityChecker {

	private static final long VALIDITY_MILLIS = TimeUnit.HOURS.toMillis(24);

	/**
	 * A null time, never refreshed, is not actual.
	 */
	public boolean isActual(Date lastRefreshTime) {
		return lastRefreshTime != null && System.currentTimeMillis() - lastRefreshTime.getTime() < VALIDITY_MILLIS;
	}
}
