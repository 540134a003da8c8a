/*
 * Identity of the sending application and device, shared by every request subclass. The fields
 * have setters but no getters here, so callers fill them before the request is posted and only
 * serialization reads them back.
 */
package pl.dortanex.mpos.tms.api;

/**
 * Base of every request sent to the host: the client application and device that send it.
 */
public class POSRequest extends POSObjectBase {

	private static final long serialVersionUID = -3826691820986890409L;

	/**
	 * Each value is optional text; unset fields stay null.
	 */
	private String applicationVersion;
	private String externalApplicationName;
	private String externalApplicationVersion;
	private String os;
	private String osVersion;
	private String brand;

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public void setExternalApplicationName(String externalApplicationName) {
		this.externalApplicationName = externalApplicationName;
	}

	public void setExternalApplicationVersion(String externalApplicationVersion) {
		this.externalApplicationVersion = externalApplicationVersion;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}
}
