/*
 * Shared mapping for the online and offline authorization strategies, operating on one mutable
 * payment record. mapTransactionData fills an authorization request from that record and from its
 * current EMV authorization data: card fields, amount, PIN and MAC data, cardholder verification,
 * and manual-entry and DCC details. mapResponseTransactionData writes the host reply back into the
 * same record. Later requests, such as the online confirmation, read these values from it.
 */
package pl.dortanex.mpos.mobile.payment.process.authorization;

import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunication;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.MutablePaymentData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.ManualInfo;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;

public abstract class TransactionAuthorizationStrategyBase extends CardRequestStrategy
		implements TransactionAuthorizationStrategy {

	/**
	 * The reference is final, but the object it points to is changed by the response mapping.
	 */
	protected final MutablePaymentData paymentData;

	public TransactionAuthorizationStrategyBase(
			HostCommunication hostCommunication,
			PaymentParameters paymentParameters, MutablePaymentData paymentData) {
		// The EMV authorization data doubles as the card early data used by mapRequest.
		super(hostCommunication, paymentParameters,
				paymentData.getEmvAuthorizationData());
		this.paymentData = paymentData;
	}

	protected void mapTransactionData(POSAuthorizationRequest authorizationRequest) {
		// Re-reads the EMV data so the request uses the value present when it is sent, not the one
		// captured in the constructor.
		setCardEarlyData(paymentData.getEmvAuthorizationData());
		mapRequest(authorizationRequest);
		
		// Runs after mapRequest, so the payment data's terminal serial number replaces the one
		// copied from the card data.
		authorizationRequest.setDeviceTransactionId(paymentData.getLocalId());
		authorizationRequest.setTerminalSerialNumber(paymentData.getTerminalSerialNumber());

		authorizationRequest.setAmount(paymentData.getAmount());
		authorizationRequest.setCurrency(paymentData.getCurrency());
		authorizationRequest.setDescription(paymentData.getDescription());
		// The following security fields all come from the same EMV authorization data, read again
		// through getAuthorizationData.
		authorizationRequest.setAuthorizationMode(getAuthorizationData()
				.getAuthorizationMode());
		authorizationRequest.setPINBlock(getAuthorizationData().getPinBlock());
		authorizationRequest.setPinblockKSN(getAuthorizationData().getPinBlockKSN());
		authorizationRequest.setMacKSN(getAuthorizationData().getMacKSN());
		authorizationRequest.setMacRandomNumber(getAuthorizationData().getMacRandomNumber());
		authorizationRequest.setMacTimestamp(getAuthorizationData().getMacTimestamp());
		authorizationRequest.setMAC(getAuthorizationData().getMAC());
		authorizationRequest.setIdMethod(paymentData.getCardholderIdMethod());
		authorizationRequest.setSignatureRequired(paymentData.isCardholderSignatureRequired());
		// Manual info is attached only for MANUAL entry and is left unset for every other entry
		// mode.
		if(CardEntryMode.MANUAL == paymentData.getCardEntryMode()) {
			ManualInfo manualInfo = ManualInfo.builder()
					.cvv2AbsenceReason(paymentData.getCvv2AbsenceReason())
					.manualEntryMode(paymentData.getManualMode())
					.build();
            authorizationRequest.setManualInfo(manualInfo);
		}
		// Example: DCC_CURRENCY_THE_SAME is sent as DCC_NOT_OFFERED, and every other status is
		// sent unchanged.
		authorizationRequest.setDccStatus(getDCCStatusValidForHost(paymentData.getDccStatus()));
		// Tests the raw status, so DCC details are sent only when the offer was accepted.
		if (paymentData.getDccStatus() == DCCStatus.DCC_ACCEPTED) {
			authorizationRequest.setDccInfo(paymentData.getDccInfo());
		}
		authorizationRequest.setBeneficiaryIdentifier(paymentData.getBeneficiaryIdentifier());
	}

	/**
	 * Returns {@code DCCStatus} that can be sent to host.
	 * <p>
	 * When {@code dccStatus} is {@code DCC_CURRENCY_THE_SAME} then {@code DCC_NOT_OFFERED}
	 * is sent to host; any other value is sent unchanged.
	 * @param dccStatus status of the DCC offer
	 * @return {@code DCCStatus} that can be sent to host
	 */
	private DCCStatus getDCCStatusValidForHost(DCCStatus dccStatus) {
		return (dccStatus == DCCStatus.DCC_CURRENCY_THE_SAME) ? DCCStatus.DCC_NOT_OFFERED : dccStatus;
	}

	/**
	 * Each field is overwritten, even with null, by what the host returned.
	 */
	protected void mapResponseTransactionData(
			POSAuthorizationResponse authorizationResponse) {
		paymentData.setHostResponseCodeAuthorization(authorizationResponse
				.getResponseCode());
		paymentData.setHostTransactionId(authorizationResponse
				.getHostTransactionId());
		// The masked PAN from the host is stored as the payment's PAN.
		paymentData.setPAN(authorizationResponse.getMaskedPAN());
		paymentData.setAuthorizationCode(authorizationResponse
				.getAuthorizationCode());
		paymentData.setHostTransactionTime(authorizationResponse.getTransactionTime());
		// The host's transaction id becomes the receipt transaction id, kept apart from the host
		// transaction id above.
		paymentData.setReceiptTransactionId(authorizationResponse.getTransactionId());
		paymentData.setCardType(authorizationResponse.getCardType());
		paymentData.setCardScheme(authorizationResponse.getCardScheme());
		
	}

	/**
	 * Reads from paymentData on every call rather than caching, so a replaced EMV object is seen
	 * at once.
	 */
	protected EMVAuthorizationData getAuthorizationData() {
		return paymentData.getEmvAuthorizationData();
	}

}
