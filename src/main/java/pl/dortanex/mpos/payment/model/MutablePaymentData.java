/*
 * Holds the changing state of one card payment and exposes it through the PaymentData read
 * interface. Lombok generates plain getters and setters for the fields. The hand-written setters
 * add checks: authorizationMode can be fixed only once, and EMV authorization data may be attached
 * only after it and must carry the same mode. Cardholder verification and transaction-date methods
 * are forwarded to two delegate objects. The verification list is computed from this payment's own
 * user status and decline reason.
 */
package pl.dortanex.mpos.payment.model;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.Delegate;
import pl.dortanex.mpos.payment.utils.CardholderVerificationFunctionalDelegate;
import pl.dortanex.mpos.payment.utils.TransactionDateDelegate;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.TransactionType;

@Getter
@Setter
@Accessors(prefix = "")
public class MutablePaymentData implements PaymentData
{
	private String	               localId;
	private String	               hostTransactionId;
	private long	               amount;
	private POSCurrency            currency;
	private String	               PAN;
	private String	               authorizationCode;
	private String	               description;
	private Date	               completedAt;
	private PaymentUserStatus	   userVisibleStatus;
	private String	               emvAID;
	private String	               emvApplicationLabel;
	private CardValidationResult   cardValidationResult;
	private POSResponseCode	       hostResponseCodeAuthorization;
	private POSResponseCode	       hostResponseCodeCancellation;
	private POSResponseCode	       hostResponseCodeConfirmation;
	private String	               receiptTransactionId;
	private EMVAuthorizationData   emvAuthorizationData;
	private AuthorizationMode	   authorizationMode;
	private CancelReason           cancelReason;
	private DeclineAbortReason	   declineAbortReason;
	private String	               cardType;
	private String	               cardScheme;
	private TransactionAdvanceState	 transactionState;
	private String	               userLogin;
	private TransactionType        transactionType;
	private CardEntryMode	       cardEntryMode;
	private Cvv2AbsenceReason	   cvv2AbsenceReason;
	private ManualEntryMode manualMode;
	/**
	 * Starts as DCC_NOT_OFFERED, so a payment that never went through currency conversion still
	 * reports a non-null status.
	 */
	private DCCStatus dccStatus   = DCCStatus.DCC_NOT_OFFERED;
	private DCCInfo	  dccInfo;
	private String	  beneficiaryIdentifier;
	
	/**
	 * Lombok forwards the delegate's public methods through this class. The excluded signature
	 * keeps the two-argument getCardholderVerificationList from being exposed, because this class
	 * supplies the no-argument form that passes in its own fields.
	 */
	@Delegate(excludes = CardholderVerificationExcludes.class)
	private final CardholderVerificationFunctionalDelegate cardholderVerificationFunctionalDelegate =
	            new CardholderVerificationFunctionalDelegate();
	
	/**
	 * Lombok generates a forwarding method here for each public method of TransactionDateDelegate.
	 */
	@Delegate
	private final TransactionDateDelegate transactionDateDelegate = new TransactionDateDelegate();
	
	public MutablePaymentData()
	{
		// Amount starts at -1 instead of the default 0, so any read before setAmount returns -1.
		amount = -1;
	}
	
	/* Accessors */
	
	@Override
	public String getTerminalSerialNumber()
	{
		// Returns null while no EMV authorization data is attached.
		return emvAuthorizationData != null ? emvAuthorizationData.getTerminalSerialNumber() : null;
	}
	
	/* Mutators */
	
	public void setTerminalSerialNumber(String TSN)
	{
		// Creates the EMV data lazily and assigns the field directly, bypassing the checks in
		// setEmvAuthorizationData. Because of that, this works even before authorizationMode is
		// set.
		if (emvAuthorizationData == null)
			emvAuthorizationData = new EMVAuthorizationData();
		
		emvAuthorizationData.setTerminalSerialNumber(TSN);
	}
	
	public void setEmvAuthorizationData(EMVAuthorizationData emvAuthorizationData)
	{
		// Call order matters: setAuthorizationMode must run first. Either failed check throws
		// IllegalStateException and leaves all fields unchanged. A null argument passes the first
		// check and then fails with NullPointerException.
		Preconditions
		        .checkState(authorizationMode != null, "authorizationMode must be set before setting emvAuthorizationData");
		Preconditions.checkState(authorizationMode == emvAuthorizationData.getAuthorizationMode(),
		        "authorizationMode must be consistent");
		
		this.emvAuthorizationData = emvAuthorizationData;
		// Replaces any cardEntryMode set earlier with the one carried by the EMV data.
		this.cardEntryMode = emvAuthorizationData.getCardEntryMode();
	}
	
	public void setAuthorizationMode(AuthorizationMode authorizationMode)
	{
		// Write-once rule: null to X and X to X pass, while X to Y or X to null throw
		// IllegalStateException.
		Preconditions.checkState(this.authorizationMode == null || this.authorizationMode == authorizationMode,
								 "Cannot change authorizationMode to different value once set");
		this.authorizationMode = authorizationMode;
	}
	
	public void setTransactionType(TransactionType transactionType)
	{
		// Unlike the Lombok-generated setters, this one and setUserLogin reject null with a
		// NullPointerException naming the argument.
		if (transactionType == null)
			throw new NullPointerException("transactionType");
		
		this.transactionType = transactionType;
	}
	
	public void setUserLogin(String userLogin)
	{
		if (userLogin == null)
			throw new NullPointerException("userLogin");
		
		this.userLogin = userLogin;
	}
	
	/* Accessors */
	@Override
	public List<CardholderVerification> getCardholderVerificationList()
	{
		// Reads userVisibleStatus and declineAbortReason at call time, so the list reflects the
		// current state rather than a cached one.
		return cardholderVerificationFunctionalDelegate.getCardholderVerificationList(userVisibleStatus, declineAbortReason);
	}

	@Override
	public String toString()
	{
		// Builds the text through the getters, including the two delegates' own toString output;
		// the PAN appears exactly as stored.
		final StringBuilder sb = new StringBuilder("MutablePaymentData(");
		sb.append("localId=" + this.getLocalId());
		sb.append(", hostTransactionId=" + this.getHostTransactionId());
		sb.append(", amount=" + this.getAmount());
		sb.append(", currency=" + this.getCurrency());
		sb.append(", PAN=" + this.getPAN());
		sb.append(", authorizationCode=" + this.getAuthorizationCode());
		sb.append(", description=" + this.getDescription());
		sb.append(", completedAt=" + this.getCompletedAt());
		sb.append(", userVisibleStatus=" + this.getUserVisibleStatus());
		sb.append(", emvAID=" + this.getEmvAID());
		sb.append(", emvApplicationLabel=" + this.getEmvApplicationLabel());
		sb.append(", cardValidationResult=" + this.getCardValidationResult());
		sb.append(", hostResponseCodeAuthorization=" + this.getHostResponseCodeAuthorization());
		sb.append(", hostResponseCodeCancellation=" + this.getHostResponseCodeCancellation());
		sb.append(", hostResponseCodeConfirmation=" + this.getHostResponseCodeConfirmation());
		sb.append(", receiptTransactionId=" + this.getReceiptTransactionId());
		sb.append(", emvAuthorizationData=" + this.getEmvAuthorizationData());
		sb.append(", authorizationMode=" + this.getAuthorizationMode());
		sb.append(", cancelReason=" + this.getCancelReason());
		sb.append(", declineAbortReason=" + this.getDeclineAbortReason());
		sb.append(", cardType=" + this.getCardType());
		sb.append(", cardScheme=" + this.getCardScheme());
		sb.append(", transactionState=" + this.getTransactionState());
		sb.append(", userLogin=" + this.getUserLogin());
		sb.append(", transactionType=" + this.getTransactionType());
		sb.append(", cardEntryMode=" + this.getCardEntryMode());
		sb.append(", cvv2AbsenceReason=" + this.getCvv2AbsenceReason());
		sb.append(", manualMode=" + this.getManualMode());
		sb.append(", dccStatus=" + this.getDccStatus());
		sb.append(", dccInfo=" + this.getDccInfo());
		sb.append(", beneficiaryIdentifier=" + this.getBeneficiaryIdentifier());
		sb.append(", cardholderVerificationFunctionalDelegate=" + this.getCardholderVerificationFunctionalDelegate());
		sb.append(", transactionDateDelegate=" + this.getTransactionDateDelegate());
		sb.append(")");
		return sb.toString();
	}

	private interface CardholderVerificationExcludes
	{
		List<CardholderVerification> getCardholderVerificationList(PaymentUserStatus userVisibleStatus, DeclineAbortReason declineAbortReason);
	}
}
