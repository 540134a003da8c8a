/*
 * Record of one transaction as exchanged through the API: device and host ids, type, timestamps,
 * amount and currency, status, terminal and card details, receipt contacts, DCC data, manual
 * entry, preauthorization and beneficiary data. It is a plain bean with no logic linking its
 * fields, so keeping them consistent is up to the code that fills it. When a POSTransaction is
 * validated with Bean Validation, @Valid cascades only into currency, dccInfo and manualInfo; the
 * other nested objects are not checked.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;
import java.util.Date;

import javax.validation.Valid;

public class POSTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These ids have the same names as those in POSObjectBase, but this class does not extend it,
	 * so they are separate fields.
	 */
	private String deviceTransactionId;

	private TransactionType transactionType;

	/**
	 * The Date fields are mutable and are stored and returned by reference. Changing a Date after
	 * setting it, or one obtained from a getter, changes this record.
	 */
	private Date transactionTime;

	private String hostTransactionId;

	private Date requestSentAt;

	private Date responseReceivedAt;

	/**
	 * Primitive, so 0 when unset; this class defines no unit for it.
	 */
	private long amount;

	/**
	 * The deprecated currencyCode and currency are set independently and nothing here keeps them
	 * in step, so a reader must know which one was filled.
	 */
	@Deprecated
	private String currencyCode;

	@Valid
	private POSCurrency currency;

	/**
	 * Status and voidTime are independent; setting one does not touch the other.
	 */
	private POSTransactionStatus status;

	private Date voidTime;

	/**
	 * Primitive int, so 0 when unset.
	 */
	private int terminalTypeId;

	private String terminalSerialNumber;

	private String authorizationCode;

	private String receiptTransactionId;

	private String receiptPhone;

	private String receiptEmail;

	private String description;

	private String applicationLabel;

	private String beneficiaryName;

	private String userLogin;

	private String panMasked;

	private String cardType;

	/**
	 * cardType, cardScheme, beneficiaryName, isBeneficiaryTransaction and beneficiaryIdentifier
	 * match POSAuthorizationResponse in name and type. The masked card number is called panMasked
	 * here and maskedPAN there.
	 */
	private String cardScheme;

	/**
	 * dccInfo is validated in cascade, while dccStatus is a plain enum; nothing here ties a status
	 * to whether dccInfo is present.
	 */
	@Valid
	private DCCInfo dccInfo;

	private EntryMode entryMode;

	private DCCStatus dccStatus;

	private AuthorizationMode authorizationMode;

	/**
	 * Validated in cascade; entryMode is not checked against it here.
	 */
	@Valid
	private ManualInfo manualInfo;

	private CardholderIdMethod cardholderIdMethod;

	private PreauthorizationInfo preauthorizationInfo;

	/**
	 * Boolean wrapper: null means unset, and unboxing it into a boolean throws
	 * NullPointerException.
	 */
	private Boolean isBeneficiaryTransaction;

	private String beneficiaryIdentifier;

	/**
	 * Setters store values without checks; the annotated constraints apply only when a validator
	 * runs.
	 */
	public void setAmount(long amount) {
		this.amount = amount;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public void setAuthorizationMode(AuthorizationMode authorizationMode) {
		this.authorizationMode = authorizationMode;
	}

	public void setBeneficiaryIdentifier(String beneficiaryIdentifier) {
		this.beneficiaryIdentifier = beneficiaryIdentifier;
	}

	public void setBeneficiaryName(String beneficiaryName) {
		this.beneficiaryName = beneficiaryName;
	}

	public void setCardScheme(String cardScheme) {
		this.cardScheme = cardScheme;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setCardholderIdMethod(CardholderIdMethod cardholderIdMethod) {
		this.cardholderIdMethod = cardholderIdMethod;
	}

	public void setCurrency(POSCurrency currency) {
		this.currency = currency;
	}

	@Deprecated
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setDccInfo(DCCInfo dccInfo) {
		this.dccInfo = dccInfo;
	}

	public void setDccStatus(DCCStatus dccStatus) {
		this.dccStatus = dccStatus;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDeviceTransactionId(String deviceTransactionId) {
		this.deviceTransactionId = deviceTransactionId;
	}

	public void setEntryMode(EntryMode entryMode) {
		this.entryMode = entryMode;
	}

	public void setHostTransactionId(String hostTransactionId) {
		this.hostTransactionId = hostTransactionId;
	}

	public void setIsBeneficiaryTransaction(Boolean isBeneficiaryTransaction) {
		this.isBeneficiaryTransaction = isBeneficiaryTransaction;
	}

	public void setManualInfo(ManualInfo manualInfo) {
		this.manualInfo = manualInfo;
	}

	public void setPanMasked(String panMasked) {
		this.panMasked = panMasked;
	}

	public void setPreauthorizationInfo(PreauthorizationInfo preauthorizationInfo) {
		this.preauthorizationInfo = preauthorizationInfo;
	}

	public void setReceiptEmail(String receiptEmail) {
		this.receiptEmail = receiptEmail;
	}

	public void setReceiptPhone(String receiptPhone) {
		this.receiptPhone = receiptPhone;
	}

	public void setReceiptTransactionId(String receiptTransactionId) {
		this.receiptTransactionId = receiptTransactionId;
	}

	public void setRequestSentAt(Date requestSentAt) {
		this.requestSentAt = requestSentAt;
	}

	public void setResponseReceivedAt(Date responseReceivedAt) {
		this.responseReceivedAt = responseReceivedAt;
	}

	public void setStatus(POSTransactionStatus status) {
		this.status = status;
	}

	public void setTerminalSerialNumber(String terminalSerialNumber) {
		this.terminalSerialNumber = terminalSerialNumber;
	}

	public void setTerminalTypeId(int terminalTypeId) {
		this.terminalTypeId = terminalTypeId;
	}

	public void setTransactionTime(Date transactionTime) {
		this.transactionTime = transactionTime;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public void setVoidTime(Date voidTime) {
		this.voidTime = voidTime;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public String getDeviceTransactionId() {
		return deviceTransactionId;
	}

	public String getHostTransactionId() {
		return hostTransactionId;
	}

	public String getDescription() {
		return description;
	}

	public String getPanMasked() {
		return panMasked;
	}

	public String getTerminalSerialNumber() {
		return terminalSerialNumber;
	}

	public int getTerminalTypeId() {
		return terminalTypeId;
	}

	public Date getTransactionTime() {
		return transactionTime;
	}

	public long getAmount() {
		return amount;
	}

	@Deprecated
	public String getCurrencyCode() {
		return currencyCode;
	}

	public POSCurrency getCurrency() {
		return currency;
	}

	public Date getRequestSentAt() {
		return requestSentAt;
	}

	public Date getResponseReceivedAt() {
		return responseReceivedAt;
	}

	public POSTransactionStatus getStatus() {
		return status;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public CardholderIdMethod getCardholderIdMethod() {
		return cardholderIdMethod;
	}

	public String getCardType() {
		return cardType;
	}

	public String getCardScheme() {
		return cardScheme;
	}

	public String getReceiptTransactionId() {
		return receiptTransactionId;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public String getReceiptEmail() {
		return receiptEmail;
	}

	public String getReceiptPhone() {
		return receiptPhone;
	}

	public AuthorizationMode getAuthorizationMode() {
		return authorizationMode;
	}

	public EntryMode getEntryMode() {
		return entryMode;
	}

	public ManualInfo getManualInfo() {
		return manualInfo;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public DCCStatus getDccStatus() {
		return dccStatus;
	}

	public DCCInfo getDccInfo() {
		return dccInfo;
	}

	public PreauthorizationInfo getPreauthorizationInfo() {
		return preauthorizationInfo;
	}

	public Date getVoidTime() {
		return voidTime;
	}

	public String getBeneficiaryName() {
		return beneficiaryName;
	}

	public Boolean getIsBeneficiaryTransaction() {
		return isBeneficiaryTransaction;
	}

	public String getBeneficiaryIdentifier() {
		return beneficiaryIdentifier;
	}
}
