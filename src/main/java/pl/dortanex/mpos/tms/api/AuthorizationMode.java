package pl.dortanex.mpos.tms.api;

/**
 * How the transaction was authorized. The ordinal is part of the MAC input
 * (AuthorizationRequestMACMessage), so the order of the constants must not change.
 */
public enum AuthorizationMode {
	ONLINE, OFFLINE
}
