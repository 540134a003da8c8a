/*
 * Root object carrying the protocol version and the device and host transaction ids. It defines
 * two hooks, hideLongFieldsForLogger and mask, which do nothing at this level. An override that
 * calls super first, as the mask overrides in these files do, keeps the masking from every level
 * of the hierarchy.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;

public class POSObjectBase implements Serializable {

	private static final long serialVersionUID = 2820630590316185543L;

	@Deprecated
	public static final int FIRST_API_VERSION = 1;

	/**
	 * CURRENT_API_VERSION is tied to VERSION_5, so adding a new constant does not move it by
	 * itself.
	 */
	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;
	public static final int VERSION_3 = 3;
	public static final int VERSION_4 = 4;
	public static final int VERSION_5 = 5;
	/**
	 * Current API version.
	 */
	public static final int CURRENT_API_VERSION = VERSION_5;
	/**
	 * Defaults to FIRST_API_VERSION (1), not CURRENT_API_VERSION, so an object whose version is
	 * never set reports version 1.
	 */
	private int apiVersion = FIRST_API_VERSION;

	private String deviceTransactionId;
	private String hostTransactionId;

	public POSObjectBase() {
		super();
	}

	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getDeviceTransactionId() {
		return deviceTransactionId;
	}

	public void setDeviceTransactionId(String deviceTransactionId) {
		this.deviceTransactionId = deviceTransactionId;
	}

	public String getHostTransactionId() {
		return hostTransactionId;
	}

	public void setHostTransactionId(String hostTransactionId) {
		this.hostTransactionId = hostTransactionId;
	}

	/**
	 * method which replaces long fields in POSObjectBase children by empty fields
	 */
	public void hideLongFieldsForLogger() {
	}

	/**
	 * method which masks sensitive data in children classes
	 */
	public void mask() {
	}
}
