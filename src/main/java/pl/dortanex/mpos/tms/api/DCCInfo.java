/*
 * Serializable holder of one DCC offer with plain setters and getters and no logic of its own. Its
 * three @NotNull constraints are checked only when validating in TmsApiValidationGroup, so the
 * rate and both currencies must be set before that check.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;

/**
 * The host's DCC offer: the merchant amount converted to the card currency, cardAmount being about
 * merchantAmount x conversionRate. margin is a fraction, 0.035 meaning 3.5 %.
 */
public class DCCInfo implements Serializable {

	private static final long serialVersionUID = 8578649565352915846L;

	@NotNull(groups = TmsApiValidationGroup.class)
	private BigDecimal conversionRate;

	/**
	 * Not constrained, so it may be null even in a validated offer.
	 */
	private BigDecimal margin;

	private long merchantAmount;

	@Valid
	@NotNull(groups = TmsApiValidationGroup.class)
	private POSCurrency merchantCurrency;

	/**
	 * Stored as sent, never recomputed here: merchantAmount 10000 at rate 0.25 should come with a
	 * cardAmount near 2500, but nothing checks it.
	 */
	private long cardAmount;

	@Valid
	@NotNull(groups = TmsApiValidationGroup.class)
	private POSCurrency cardCurrency;

	public void setConversionRate(BigDecimal conversionRate) {
		this.conversionRate = conversionRate;
	}

	public void setMargin(BigDecimal margin) {
		this.margin = margin;
	}

	public void setMerchantAmount(long merchantAmount) {
		this.merchantAmount = merchantAmount;
	}

	public void setMerchantCurrency(POSCurrency merchantCurrency) {
		this.merchantCurrency = merchantCurrency;
	}

	public void setCardAmount(long cardAmount) {
		this.cardAmount = cardAmount;
	}

	public void setCardCurrency(POSCurrency cardCurrency) {
		this.cardCurrency = cardCurrency;
	}

	public BigDecimal getConversionRate() {
		return conversionRate;
	}

	public BigDecimal getMargin() {
		return margin;
	}

	public long getMerchantAmount() {
		return merchantAmount;
	}

	public POSCurrency getMerchantCurrency() {
		return merchantCurrency;
	}

	public long getCardAmount() {
		return cardAmount;
	}

	public POSCurrency getCardCurrency() {
		return cardCurrency;
	}
}
