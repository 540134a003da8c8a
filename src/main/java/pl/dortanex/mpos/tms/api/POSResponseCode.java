/*
 * Lists the outcomes the API can report, each paired with an HTTP status code kept as a string.
 * The int constructor turns 200 into "200" via String.valueOf, and the String constructor keeps
 * its argument, so getHttpStatusCode returns the same form either way. Statuses are shared:
 * SUCCESS, PREVIOUSLY_CONFIRMED and PREVIOUSLY_DECLINED all give "200", so a status cannot be
 * mapped back to one constant.
 */
package pl.dortanex.mpos.tms.api;

public enum POSResponseCode {

	SUCCESS(200),

	AUTHENTICATION_ERROR(401),

	PREVIOUSLY_CONFIRMED(200),

	PREVIOUSLY_DECLINED(200),

	PREVIOUSLY_CANCELLED(409),

	AUTHORIZING(409),

	NON_EXISTENT(404),

	REQUEST_MALFORMED(400),

	NOT_PERMITTED_TO_ACQ_OR_TERMINAL(403),

	SYSTEM_ERROR(500),

	APP_UPGRADE_REQUIRED("426"),

	USER_NOT_FOUND(401),

	USER_ACCOUNT_NOT_ACTIVE(403),

	MERCHANT_ACCOUNT_NOT_ACTIVE(403),

	USER_OR_MERCHANT_ACCOUNT_BLOCKED(403),

	USER_NOT_PERMITTED(403),

	ACTION_FORBIDDEN(403),

	EXCEEDED_AMOUNT(HttpCodes.UNPROCESSABLE_ENTITY),

	TRANSACTION_TYPE_NOT_ELIGIBLE(HttpCodes.UNPROCESSABLE_ENTITY),

	CONCURRENT_TRANSACTION_PROCESSING(409),

	TRANSACTION_TIME_EXCEEDED(HttpCodes.UNPROCESSABLE_ENTITY),

	PREVIOUSLY_SETTLED(409),

	PREVIOUSLY_REFUNDED(HttpCodes.UNPROCESSABLE_ENTITY),

	PREVIOUSLY_COMPLETED(HttpCodes.UNPROCESSABLE_ENTITY),

	PREVIOUSLY_VOIDED(HttpCodes.UNPROCESSABLE_ENTITY),

	FEATURE_IS_DISABLED(HttpCodes.PRECONDITION_FAILED),

	INVALID_AMOUNT(HttpCodes.UNPROCESSABLE_ENTITY),

	BENEFICIARY_TRANSACTION_MERCHANT_NOT_FOUND(403),

	BENEFICIARY_TRANSACTION_MERCHANT_NOT_CONFIGURED(403),

	BENEFICIARY_TRANSACTION_NOT_PERMITTED(403);

	private String httpStatusCode;

	public String getHttpStatusCode() {
		return httpStatusCode;
	}

	POSResponseCode(final String httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	POSResponseCode(final int httpStatusCode) {
		this.httpStatusCode = String.valueOf(httpStatusCode);
	}

	/**
	 * The string statuses sit in a nested class because constant arguments cannot refer to the
	 * enum's own static fields, which would be illegal forward references.
	 */
	private static class HttpCodes {
		public static final String PRECONDITION_FAILED = "412";
		public static final String UNPROCESSABLE_ENTITY = "422";
	}
}
