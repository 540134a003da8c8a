package pl.dortanex.mpos.tms.api;

/**
 * A currency with its alphabetic code and the number of minor-unit digits, e.g. "985", "PLN", 2.
 * Instances are shared (PossibleCurrencies), so there are no setters.
 */
public class POSCurrency extends POSRequestCurrency {

	private static final long serialVersionUID = 7388998701895132742L;

	private String codeAlpha;

	private int minorUnit;

	public POSCurrency() {
	}

	public POSCurrency(String code, String codeAlpha, int minorUnit) {
		super(code);
		this.codeAlpha = codeAlpha;
		this.minorUnit = minorUnit;
	}

	public String getCodeAlpha() {
		return codeAlpha;
	}

	public int getMinorUnit() {
		return minorUnit;
	}
}
