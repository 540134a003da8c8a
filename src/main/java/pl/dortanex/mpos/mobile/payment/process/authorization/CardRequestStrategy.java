/*
 * Base for strategies that build card requests to the host. It holds the host link, the payment
 * parameters and the card early data. mapRequest copies the MID and TID from the parameters and
 * the card fields from the early data into a POSCardRequestBase. cardTypeToEntryMode translates
 * the card's entry mode into the host EntryMode. Subclasses may swap the early data through
 * setCardEarlyData before mapping.
 */
package pl.dortanex.mpos.mobile.payment.process.authorization;

import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunication;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.POSCardRequestBase;

public abstract class CardRequestStrategy {

	protected HostCommunication hostCommunication;
	private PaymentParameters paymentParameters;
	private CardEarlyData cardEarlyData;

	/**
	 * mapRequest reads this field at call time, so replacing it before mapRequest changes which
	 * card data is copied.
	 */
	protected void setCardEarlyData(CardEarlyData cardEarlyData) {
		this.cardEarlyData = cardEarlyData;
	}
	
	public CardRequestStrategy(HostCommunication hostCommunication,
			PaymentParameters paymentParameters, CardEarlyData cardEarlyData) {
		this.hostCommunication = hostCommunication;
		this.paymentParameters = paymentParameters;
		this.cardEarlyData = cardEarlyData;
	}

	protected void mapRequest(POSCardRequestBase request) {
		request.setMID(paymentParameters.getMID());
		request.setTID(paymentParameters.getTID());
		request.setTerminalSerialNumber(cardEarlyData.getTerminalSerialNumber());
		request.setP2pKSN(cardEarlyData.getP2pKSN());
		request.setEMVTags(cardEarlyData.getTags());
		request.setEntryMode(cardTypeToEntryMode(cardEarlyData));
		request.setTrack2Data(cardEarlyData.getTrack2Data());
	}

	
	/**
	 * Example: CONTACTLESS with isMsd() true gives CONTACTLESS_MSD, and with false gives
	 * CONTACTLESS_ICC; FALLBACK gives MAGSTRIPE_FALLBACK and MANUAL gives KEY_ENTERED. A null
	 * entry mode makes the switch throw NullPointerException.
	 */
	public static EntryMode cardTypeToEntryMode(CardEarlyData cardEarlyData) {
		CardEntryMode cardEntryMode = cardEarlyData.getCardEntryMode();
		switch (cardEntryMode) {
		case CONTACTLESS:
			if (cardEarlyData.isMsd()) {
				return EntryMode.CONTACTLESS_MSD;
			} else {
				return EntryMode.CONTACTLESS_ICC;
			}
		case FALLBACK:
			return EntryMode.MAGSTRIPE_FALLBACK;
		case ICC:
			return EntryMode.ICC;
		case MAGSTRIPE:
			return EntryMode.MAGSTRIPE;
		case MANUAL:
			return EntryMode.KEY_ENTERED;
		}
		// Reached for any CardEntryMode constant not handled in the switch above.
		throw new IllegalArgumentException(String.format("Card entry mode: %s is not supported as EntryMode", cardEntryMode));

	}

}
