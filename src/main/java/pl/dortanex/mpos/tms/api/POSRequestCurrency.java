package pl.dortanex.mpos.tms.api;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;

/**
 * Currency of a request, identified by its numeric ISO 4217 code as text, e.g. "985".
 */
public class POSRequestCurrency implements Serializable {

	private static final long serialVersionUID = -1856219842569459001L;

	@NotNull(message = "Currency code may not be null", groups = TmsApiValidationGroup.class)
	private String code;

	public POSRequestCurrency() {
	}

	public POSRequestCurrency(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
