/*
 * Plain serializable holder of one interface's EMV configuration that computes nothing. The
 * emvApplications map is stored and returned by reference, so a caller changing it changes what
 * this object holds.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;
import java.util.Map;

/**
 * EMV configuration of one card interface: terminal tags and the applications keyed by AID.
 */
public class POSEMVParametrization implements Serializable {

	private static final long serialVersionUID = -1991294156633686158L;

	/**
	 * Free-form key/value parameters kept beside the structured emvTags.
	 */
	private Map<String, String> params;

	private EMVTags emvTags;

	private Map<String, POSEMVApplication> emvApplications;

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public void setEmvTags(EMVTags emvTags) {
		this.emvTags = emvTags;
	}

	public void setEmvApplications(Map<String, POSEMVApplication> emvApplications) {
		this.emvApplications = emvApplications;
	}

	public EMVTags getEmvTags() {
		return emvTags;
	}

	public Map<String, POSEMVApplication> getEmvApplications() {
		return emvApplications;
	}
}
