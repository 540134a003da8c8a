/*
 * Holds one card payment transaction and derives display values from it. Fields are filled through
 * the constructor, the builder or the setters. Dates and cardholder verification details live in
 * two delegate objects created by both constructors, and the matching methods here forward to
 * them. Amount getters choose between the base amount, the preauthorization's current amount and
 * the DCC card amount by transaction type and DCC status. Text, colours and names come from a
 * caller-supplied MPOSTransactionResourceProvider fed with this object's fields.
 * createFromPaymentData copies a PaymentData through the builder and then sets the delegate
 * values, merchant and user.
 */
package pl.dortanex.mpos.model;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerification;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.payment.utils.CardholderVerificationFunctionalDelegate;
import pl.dortanex.mpos.payment.utils.CurrencyFormatter;
import pl.dortanex.mpos.payment.utils.TransactionDateDelegate;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.PreauthorizationInfo;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 * Mutable transaction model. Every field except the two delegates can be replaced at any time
 * through a setter, so derived values are computed on each call rather than cached.
 */
public class MPOSTransactionBase implements MPOSTransaction {
    /**
     * Passed as the second argument to the provider's getPANPretty together with the masked PAN.
     * How many characters that call keeps visible is decided by the provider.
     */
    public static final int CARD_NUMBER_CONFIRMATION_SIGNS = 8;

    /**
     * Final and created in each constructor, so it is never null and never swapped. The start
     * time, host time and transaction date of this transaction live only here, not in fields of
     * this class.
     */
    private final TransactionDateDelegate transactionDateDelegate;
    /**
     * Final like the date delegate. It holds the cardholder id method and the signature flags, and
     * it builds the verification list from the status and decline reason passed in by this class.
     */
    private final CardholderVerificationFunctionalDelegate cardholderVerificationFunctionalDelegate;
    private String localId;
    private String hostTransactionId;
    private String hostReceiptId;
    /**
     * Primitive, so an unset amount reads as 0 rather than null. It is formatted together with the
     * currency field by CurrencyFormatter.
     */
    private long amount;
    private POSCurrency currency;
    private String description;
    private String beneficiaryIdentifier;
    private PaymentUserStatus userVisibleStatus;
    private String emvAID;
    private String emvApplicationLabel;
    private String maskedPAN;
    private String authorizationCode;
    private String cardScheme;
    private String cardType;
    private MobileMerchant merchant;
    private MobileUser user;
    private CardEntryMode cardEntryMode;
    private AuthorizationMode authorizationMode;
    private Cvv2AbsenceReason cvv2AbsenceReason;
    private ManualEntryMode manualMode;
    private TransactionType transactionType;
    /**
     * Only DCC_ACCEPTED counts as a DCC transaction in isDcc and in the card-currency amount
     * check. Any other value, including null, means no DCC.
     */
    private DCCStatus dccStatus;
    private DCCInfo dccInfo;
    private DeclineAbortReason declineAbortReason;
    private String terminalSerialNumber;
    /**
     * Read only when the transaction type is PREAUTH. It must be set for that type before the
     * current-amount or derived-date methods are called.
     */
    private PreauthorizationInfo preauthorizationInfo;
    /**
     * Returned by the derived-date logic when the user-visible status is VOIDED, for both sales
     * and preauthorizations.
     */
    private Date voidTime;

    /**
     * Entry point for the builder, whose constructor is package-private, so code in other packages
     * gets builders only through this method.
     */
    public static MPOSTransactionBaseBuilder builder() {
        return new MPOSTransactionBaseBuilder();
    }


    /**
     * Stores every argument as given, with no null or range checks. The date and cardholder
     * verification values are not parameters because they belong to the delegates created here.
     * Set them afterwards through the forwarding setters, as createFromPaymentData does.
     */
    public MPOSTransactionBase(String localId, String hostTransactionId, String hostReceiptId, long amount, POSCurrency currency, String description, String beneficiaryIdentifier, PaymentUserStatus userVisibleStatus, String emvAID, String emvApplicationLabel, String maskedPAN, String authorizationCode, String cardScheme, String cardType, MobileMerchant merchant, MobileUser user, CardEntryMode cardEntryMode, AuthorizationMode authorizationMode, Cvv2AbsenceReason cvv2AbsenceReason, ManualEntryMode manualMode, TransactionType transactionType, DCCStatus dccStatus, DCCInfo dccInfo, DeclineAbortReason declineAbortReason, String terminalSerialNumber, PreauthorizationInfo preauthorizationInfo, Date voidTime) {
        this.transactionDateDelegate= new TransactionDateDelegate();
        this.cardholderVerificationFunctionalDelegate=new CardholderVerificationFunctionalDelegate();
        this.localId = localId;
        this.hostTransactionId = hostTransactionId;
        this.hostReceiptId = hostReceiptId;
        this.amount = amount;
        this.currency = currency;
        this.description = description;
        this.beneficiaryIdentifier = beneficiaryIdentifier;
        this.userVisibleStatus = userVisibleStatus;
        this.emvAID = emvAID;
        this.emvApplicationLabel = emvApplicationLabel;
        this.maskedPAN = maskedPAN;
        this.authorizationCode = authorizationCode;
        this.cardScheme = cardScheme;
        this.cardType = cardType;
        this.merchant = merchant;
        this.user = user;
        this.cardEntryMode = cardEntryMode;
        this.authorizationMode = authorizationMode;
        this.cvv2AbsenceReason = cvv2AbsenceReason;
        this.manualMode = manualMode;
        this.transactionType = transactionType;
        this.dccStatus = dccStatus;
        this.dccInfo = dccInfo;
        this.declineAbortReason = declineAbortReason;
        this.terminalSerialNumber = terminalSerialNumber;
        this.preauthorizationInfo = preauthorizationInfo;
        this.voidTime = voidTime;

    }

    /**
     * Leaves every plain field null, or 0 for amount, but still creates both delegates, so the
     * forwarding methods work on an empty transaction.
     */
    public MPOSTransactionBase() {
        this.transactionDateDelegate= new TransactionDateDelegate();
        this.cardholderVerificationFunctionalDelegate=new CardholderVerificationFunctionalDelegate();
    }


    @Override
    public String getLocalId() {
        return localId;
    }


    @Override
    public String getHostTransactionId() {
        return hostTransactionId;
    }


    @Override
    public String getHostReceiptId() {
        return hostReceiptId;
    }


    @Override
    public long getAmount() {
        return amount;
    }


    @Override
    public POSCurrency getCurrency() {
        return currency;
    }


    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public String getBeneficiaryIdentifier() {
        return beneficiaryIdentifier;
    }


    @Override
    public PaymentUserStatus getUserVisibleStatus() {
        return userVisibleStatus;
    }


    @Override
    public String getEmvAID() {
        return emvAID;
    }


    @Override
    public String getEmvApplicationLabel() {
        return emvApplicationLabel;
    }


    @Override
    public String getMaskedPAN() {
        return maskedPAN;
    }


    @Override
    public String getAuthorizationCode() {
        return authorizationCode;
    }


    @Override
    public String getCardScheme() {
        return cardScheme;
    }


    @Override
    public String getCardType() {
        return cardType;
    }


    @Override
    public MobileMerchant getMerchant() {
        return merchant;
    }


    @Override
    public MobileUser getUser() {
        return user;
    }


    @Override
    public CardEntryMode getCardEntryMode() {
        return cardEntryMode;
    }


    @Override
    public AuthorizationMode getAuthorizationMode() {
        return authorizationMode;
    }


    @Override
    public Cvv2AbsenceReason getCvv2AbsenceReason() {
        return cvv2AbsenceReason;
    }


    @Override
    public ManualEntryMode getManualMode() {
        return manualMode;
    }


    @Override
    public TransactionType getTransactionType() {
        return transactionType;
    }


    @Override
    public DCCStatus getDccStatus() {
        return dccStatus;
    }


    @Override
    public DCCInfo getDccInfo() {
        return dccInfo;
    }


    @Override
    public DeclineAbortReason getDeclineAbortReason() {
        return declineAbortReason;
    }


    @Override
    public String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }


    @Override
    public PreauthorizationInfo getPreauthorizationInfo() {
        return preauthorizationInfo;
    }


    @Override
    public Date getVoidTime() {
        return voidTime;
    }

    /**
     * Read from the date delegate, not from a field of this class. The value is whatever was last
     * passed to setHostTransactionTime.
     */
    public Date getHostTransactionTime() {
        return getTransactionDateDelegate().getHostTransactionTime();
    }

    public Date getStartedAt() {
        return getTransactionDateDelegate().getStartedAt();
    }

    /**
     * The delegate derives this date. Both the plain time string and the fallback branches of the
     * derived-date logic use it.
     */
    @Override
    public Date getTransactionDate() {
        return getTransactionDateDelegate().getTransactionDate();
    }


    /**
     * Writes into the shared date delegate. A later getTransactionDate reflects this value to the
     * extent the delegate uses it.
     */
    public void setHostTransactionTime(Date hostTransactionTime) {
        getTransactionDateDelegate().setHostTransactionTime(hostTransactionTime);
    }

    public void setStartedAt(Date startedAt) {
        getTransactionDateDelegate().setStartedAt(startedAt);
    }

    /**
     * Returns the live delegate, not a copy. Changes made through it are seen by every date getter
     * of this transaction.
     */
    public TransactionDateDelegate getTransactionDateDelegate() {
        return transactionDateDelegate;
    }

    /**
     * Stored and read by the verification delegate. createFromPaymentData copies this value from
     * the PaymentData after build.
     */
    public CardholderIdMethod getCardholderIdMethod() {
        return getCardholderVerificationFunctionalDelegate().getCardholderIdMethod();
    }

    public CardholderVerificationResult getCardholderSignatureVerificationResult() {
        return getCardholderVerificationFunctionalDelegate().getCardholderSignatureVerificationResult();
    }

    /**
     * The flag lives in the delegate. It can be changed after construction through
     * setCardholderSignatureRequired.
     */
    public boolean isCardholderSignatureRequired() {
        return getCardholderVerificationFunctionalDelegate().isCardholderSignatureRequired();
    }

    public void setCardholderIdMethod(CardholderIdMethod cardholderIdMethod) {
        getCardholderVerificationFunctionalDelegate().setCardholderIdMethod(cardholderIdMethod);
    }

    public void setCardholderSignatureRequired(boolean cardholderSignatureRequired) {
        getCardholderVerificationFunctionalDelegate().setCardholderSignatureRequired(cardholderSignatureRequired);
    }

    public void setCardholderSignatureVerificationResult(CardholderVerificationResult cardholderSignatureVerificationResult) {
        getCardholderVerificationFunctionalDelegate().setCardholderSignatureVerificationResult(cardholderSignatureVerificationResult);
    }

    /**
     * Returns the live delegate. getCardholderVerificationList calls it with the current status
     * and decline reason.
     */
    public CardholderVerificationFunctionalDelegate getCardholderVerificationFunctionalDelegate() {
        return cardholderVerificationFunctionalDelegate;
    }

    /**
     * Always formats the original amount field with the transaction currency, even for a
     * preauthorization whose current amount has changed. Use getCurrentAmountPretty for that
     * figure.
     */
    @Override
    public String getAmountPretty() {
        return CurrencyFormatter.getAmountWithCurrencyAlphaCode(getAmount(), getCurrency());
    }

    /**
     * For PREAUTH the amount comes from preauthorizationInfo, which must be non-null. Any other
     * type returns the stored amount unchanged. Example: a PREAUTH with amount 10000 whose info
     * reports 15000 returns 15000, while a SALE with amount 10000 returns 10000.
     */
    @Override
    public long getCurrentAmount() {
        return TransactionType.PREAUTH == getTransactionType() ? preauthorizationInfo.getCurrentAmount() : getAmount();
    }

    /**
     * Same choice of amount as getCurrentAmount, always paired with the transaction currency
     * rather than a card currency.
     */
    @Override
    public String getCurrentAmountPretty() {
        return CurrencyFormatter.getAmountWithCurrencyAlphaCode(getCurrentAmount(), getCurrency());
    }

    /**
     * checkState throws IllegalStateException unless the DCC status is DCC_ACCEPTED, null
     * included. A PREAUTH then takes the preauthorization's card-currency amount converted with
     * longValue(); any other type takes the card amount from dccInfo, which must be set.
     */
    @Override
    public long getCurrentAmountInCardCurrency() {
        Preconditions.checkState(DCCStatus.DCC_ACCEPTED == getDccStatus(), "Transaction did not used DCC");
        return TransactionType.PREAUTH == getTransactionType() ? preauthorizationInfo.getCurrentAmountInCardCurrency().longValue() : getDccInfo().getCardAmount();
    }

    @Override
    public String getCurrentAmountInCardCurrencyPretty() {
        // The amount is the first argument, so its DCC check runs before getDccInfo() is read
        // here. A non-DCC transaction therefore fails with IllegalStateException, and the card
        // currency comes from dccInfo, not from the currency field.
        return CurrencyFormatter.getAmountWithCurrencyAlphaCode(getCurrentAmountInCardCurrency(), getDccInfo().getCardCurrency());
    }

    @Override
    public String getTransactionTimeStr(MPOSTransactionResourceProvider resourceProvider) {
        // Formats the delegate's transaction date. getLastDerivedTransactionDatePretty uses the
        // same provider method, so both strings share one format.
        return resourceProvider.getTransactionTimeStr(getTransactionDate());
    }

    @Override
    public String getTransactionId(MPOSTransactionResourceProvider resourceProvider) {
        // The identifier shown to the user is built from the host receipt id, not from localId or
        // hostTransactionId.
        return resourceProvider.getTransactionId(getHostReceiptId());
    }

    @Override
    public String getUserTransactionStatus(MPOSTransactionResourceProvider resourceProvider) {
        return resourceProvider.getUserTransactionStatus(getUserVisibleStatus());
    }

    @Override
    public String getPANPretty(MPOSTransactionResourceProvider resourceProvider) {
        // Hands formatting of the already masked PAN to the provider, with the fixed confirmation
        // count from the constant above.
        return resourceProvider.getPANPretty(getMaskedPAN(), CARD_NUMBER_CONFIRMATION_SIGNS);
    }

    @Override
    public String getUserExtendedVisibleStatus(MPOSTransactionResourceProvider resourceProvider) {
        // Reads the fields directly rather than through the getters. The values are the same, so
        // the provider gets the type and status as currently set.
        return resourceProvider.getUserExtendedVisibleStatus(transactionType, userVisibleStatus);
    }

    @Override
    public int getUserVisibleStatusColor(MPOSTransactionResourceProvider resourceProvider) {
        return resourceProvider.getUserVisibleStatusColor(getUserVisibleStatus());
    }

    @Override
    public String getCardHolderMethodName(MPOSTransactionResourceProvider resourceProvider) {
        // Passes the whole computed verification list, rebuilt on each call, instead of the single
        // cardholder id method.
        return resourceProvider.getCardholderMethodName(getCardholderVerificationList());
    }

    @Override
    public String getCardEntryModeName(MPOSTransactionResourceProvider resourceProvider) {
        return resourceProvider.getCardEntryModeName(getCardEntryMode());
    }

    @Override
    public boolean isContactless() {
        // The constant is the receiver of equals, so a null entry mode yields false instead of
        // throwing.
        return CardEntryMode.CONTACTLESS.equals(cardEntryMode);
    }

    @Override
    public boolean isManual() {
        // Same null-tolerant comparison as isContactless. The two checks can't both be true for
        // one entry mode.
        return CardEntryMode.MANUAL.equals(cardEntryMode);
    }

    @Override
    public String getManualModeName(MPOSTransactionResourceProvider resourceProvider) {
        return resourceProvider.getManualModeName(getManualMode());
    }

    @Override
    public String getTransactionTypeName(MPOSTransactionResourceProvider resourceProvider) {
        return resourceProvider.getTransactionTypeName(getTransactionType());
    }

    @Override
    public boolean isDcc() {
        // Same test as the precondition in getCurrentAmountInCardCurrency. Callers can check this
        // first to avoid the IllegalStateException from the card-currency methods.
        return DCCStatus.DCC_ACCEPTED == getDccStatus();
    }

    /**
     * Picks the date that best reflects the latest change for the two supported types. Any other
     * type throws UnsupportedOperationException naming the type. The type and the user-visible
     * status must both be set, because a switch on a null enum throws NullPointerException.
     */
    @Override
    public Date getLastDerivedTransactionDate() {
        switch (getTransactionType()) {
            case SALE:
                return getAppropriateDateForSale(getUserVisibleStatus());
            case PREAUTH:
                return getAppropriateDateForPreauthorization(getUserVisibleStatus());
            default:
                throw new UnsupportedOperationException(getTransactionType().name() + " is not supported");
        }
    }

    /**
     * preauthorizationInfo must be set for the first two cases. Example: a preauthorization made
     * at 10:00 and increased at 12:00 returns 12:00 while PREAUTHORIZED, and 10:00 if never
     * increased. After completion the completion time is returned, after a void the voidTime, and
     * for every other status the transaction date.
     */
    private Date getAppropriateDateForPreauthorization(PaymentUserStatus status) {
        switch (status) {
            case PREAUTHORIZED:
                return preauthorizationInfo.getLastIncrementalDate() != null ? preauthorizationInfo.getLastIncrementalDate() : getTransactionDate();
            case PREAUTHORIZATION_COMPLETED:
                return preauthorizationInfo.getCompletionTime();
            case VOIDED:
                return voidTime;
            default:
                return getTransactionDate();
        }
    }

    /**
     * A sale has only one later event that changes its date, a void. Every other status falls back
     * to the transaction date.
     */
    private Date getAppropriateDateForSale(PaymentUserStatus status) {
        switch (status) {
            case VOIDED:
                return voidTime;
            default:
                return getTransactionDate();
        }
    }

    @Override
    public String getLastDerivedTransactionDatePretty(MPOSTransactionResourceProvider resourceProvider) {
        // Inherits the exception cases of getLastDerivedTransactionDate, which is called before
        // the provider formats the date.
        return resourceProvider.getTransactionTimeStr(getLastDerivedTransactionDate());
    }

    @Override
    public List<CardholderVerification> getCardholderVerificationList() {
        // Computed on each call from the current status and decline reason. Changing either
        // through its setter changes the list and the method name derived from it.
        return cardholderVerificationFunctionalDelegate.getCardholderVerificationList(getUserVisibleStatus(), getDeclineAbortReason());
    }

    /**
     * Copies the PaymentData fields into a new transaction. hostReceiptId comes from
     * getReceiptTransactionId and maskedPAN from getPAN. preauthorizationInfo and voidTime are
     * left null here, so a PREAUTH transaction needs setPreauthorizationInfo before its
     * current-amount or derived-date methods are used.
     */
    public static MPOSTransactionBase createFromPaymentData(PaymentData paymentData, MobileUser user, MobileMerchant merchant) {
        MPOSTransactionBase transaction = MPOSTransactionBase.builder()
                .localId(paymentData.getLocalId())
                .transactionType(paymentData.getTransactionType())
                .hostTransactionId(paymentData.getHostTransactionId())
                .hostReceiptId(paymentData.getReceiptTransactionId())
                .amount(paymentData.getAmount())
                .currency(paymentData.getCurrency())
                .description(paymentData.getDescription())
                .userVisibleStatus(paymentData.getUserVisibleStatus())
                .emvAID(paymentData.getEmvAID())
                .emvApplicationLabel(paymentData.getEmvApplicationLabel())
                .maskedPAN(paymentData.getPAN())
                .authorizationCode(paymentData.getAuthorizationCode())
                .cardScheme(paymentData.getCardScheme())
                .cardType(paymentData.getCardType())
                .cardEntryMode(paymentData.getCardEntryMode())
                .authorizationMode(paymentData.getAuthorizationMode())
                .cvv2AbsenceReason(paymentData.getCvv2AbsenceReason())
                .manualMode(paymentData.getManualMode())
                .dccStatus(paymentData.getDccStatus())
                .dccInfo(paymentData.getDccInfo())
                .declineAbortReason(paymentData.getDeclineAbortReason())
                .terminalSerialNumber(paymentData.getTerminalSerialNumber())
                .beneficiaryIdentifier(paymentData.getBeneficiaryIdentifier()).build();
        // The delegate values are set only after build, because the delegates exist only once the
        // constructor has run.
        transaction.setStartedAt(paymentData.getStartedAt());
        transaction.setHostTransactionTime(paymentData.getHostTransactionTime());
        transaction.setCardholderIdMethod(paymentData.getCardholderIdMethod());
        transaction.setCardholderSignatureRequired(paymentData.isCardholderSignatureRequired());
        transaction.setCardholderSignatureVerificationResult(paymentData.getCardholderSignatureVerificationResult());
        // Merchant and user are set through setters instead of the builder, which reaches the same
        // fields.
        transaction.setMerchant(merchant);
        transaction.setUser(user);
        return transaction;
    }

    /**
     * Plain setter with no validation. Like the setters below, it replaces one field, and later
     * calls to the derived getters see the new value.
     */
    public void setAmount(long amount) {
        this.amount = amount;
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

    public void setCardEntryMode(CardEntryMode cardEntryMode) {
        this.cardEntryMode = cardEntryMode;
    }

    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCurrency(POSCurrency currency) {
        this.currency = currency;
    }

    public void setCvv2AbsenceReason(Cvv2AbsenceReason cvv2AbsenceReason) {
        this.cvv2AbsenceReason = cvv2AbsenceReason;
    }

    public void setDccInfo(DCCInfo dccInfo) {
        this.dccInfo = dccInfo;
    }

    public void setDccStatus(DCCStatus dccStatus) {
        this.dccStatus = dccStatus;
    }

    public void setDeclineAbortReason(DeclineAbortReason declineAbortReason) {
        this.declineAbortReason = declineAbortReason;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmvAID(String emvAID) {
        this.emvAID = emvAID;
    }

    public void setEmvApplicationLabel(String emvApplicationLabel) {
        this.emvApplicationLabel = emvApplicationLabel;
    }

    public void setHostReceiptId(String hostReceiptId) {
        this.hostReceiptId = hostReceiptId;
    }

    public void setHostTransactionId(String hostTransactionId) {
        this.hostTransactionId = hostTransactionId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setManualMode(ManualEntryMode manualMode) {
        this.manualMode = manualMode;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public void setMerchant(MobileMerchant merchant) {
        this.merchant = merchant;
    }

    /**
     * Required before PREAUTH amount or derived-date queries, because createFromPaymentData never
     * fills this field.
     */
    public void setPreauthorizationInfo(PreauthorizationInfo preauthorizationInfo) {
        this.preauthorizationInfo = preauthorizationInfo;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public void setUser(MobileUser user) {
        this.user = user;
    }

    /**
     * Changes what the derived date, the status texts, the colour and the verification list
     * return.
     */
    public void setUserVisibleStatus(PaymentUserStatus userVisibleStatus) {
        this.userVisibleStatus = userVisibleStatus;
    }

    /**
     * Used only for the VOIDED branches of the derived-date logic.
     */
    public void setVoidTime(Date voidTime) {
        this.voidTime = voidTime;
    }

    /**
     * Holds the same values as the constructor parameters, minus the delegates. Any value not set
     * stays null, or 0 for amount. build can be called more than once, and each call returns a new
     * transaction with the values held at that moment.
     */
    public static class MPOSTransactionBaseBuilder {
        private long amount;
        private String authorizationCode;
        private AuthorizationMode authorizationMode;
        private String beneficiaryIdentifier;
        private CardEntryMode cardEntryMode;
        private String cardScheme;
        private String cardType;
        private POSCurrency currency;
        private Cvv2AbsenceReason cvv2AbsenceReason;
        private DCCInfo dccInfo;
        private DCCStatus dccStatus;
        private DeclineAbortReason declineAbortReason;
        private String description;
        private String emvAID;
        private String emvApplicationLabel;
        private String hostReceiptId;
        private String hostTransactionId;
        private String localId;
        private ManualEntryMode manualMode;
        private String maskedPAN;
        private MobileMerchant merchant;
        private PreauthorizationInfo preauthorizationInfo;
        private String terminalSerialNumber;
        private TransactionType transactionType;
        private MobileUser user;
        private PaymentUserStatus userVisibleStatus;
        private Date voidTime;

        /**
         * Package-private, so code in other packages creates builders through
         * MPOSTransactionBase.builder().
         */
        MPOSTransactionBaseBuilder() {
        }

        public MPOSTransactionBaseBuilder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public MPOSTransactionBaseBuilder authorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
            return this;
        }

        public MPOSTransactionBaseBuilder authorizationMode(AuthorizationMode authorizationMode) {
            this.authorizationMode = authorizationMode;
            return this;
        }

        public MPOSTransactionBaseBuilder beneficiaryIdentifier(String beneficiaryIdentifier) {
            this.beneficiaryIdentifier = beneficiaryIdentifier;
            return this;
        }

        public MPOSTransactionBase build() {
            // The arguments are positional and must follow the constructor's parameter order.
            // Several neighbouring parameters are Strings, so swapping two of them still compiles
            // but stores values in the wrong fields.
            return new MPOSTransactionBase(localId, hostTransactionId, hostReceiptId, amount, currency, description, beneficiaryIdentifier, userVisibleStatus, emvAID, emvApplicationLabel, maskedPAN, authorizationCode, cardScheme, cardType, merchant, user, cardEntryMode, authorizationMode, cvv2AbsenceReason, manualMode, transactionType, dccStatus, dccInfo, declineAbortReason, terminalSerialNumber, preauthorizationInfo, voidTime);
        }

        public MPOSTransactionBaseBuilder cardEntryMode(CardEntryMode cardEntryMode) {
            this.cardEntryMode = cardEntryMode;
            return this;
        }

        public MPOSTransactionBaseBuilder cardScheme(String cardScheme) {
            this.cardScheme = cardScheme;
            return this;
        }

        public MPOSTransactionBaseBuilder cardType(String cardType) {
            this.cardType = cardType;
            return this;
        }

        public MPOSTransactionBaseBuilder currency(POSCurrency currency) {
            this.currency = currency;
            return this;
        }

        public MPOSTransactionBaseBuilder cvv2AbsenceReason(Cvv2AbsenceReason cvv2AbsenceReason) {
            this.cvv2AbsenceReason = cvv2AbsenceReason;
            return this;
        }

        public MPOSTransactionBaseBuilder dccInfo(DCCInfo dccInfo) {
            this.dccInfo = dccInfo;
            return this;
        }

        public MPOSTransactionBaseBuilder dccStatus(DCCStatus dccStatus) {
            this.dccStatus = dccStatus;
            return this;
        }

        public MPOSTransactionBaseBuilder declineAbortReason(DeclineAbortReason declineAbortReason) {
            this.declineAbortReason = declineAbortReason;
            return this;
        }

        public MPOSTransactionBaseBuilder description(String description) {
            this.description = description;
            return this;
        }

        public MPOSTransactionBaseBuilder emvAID(String emvAID) {
            this.emvAID = emvAID;
            return this;
        }

        public MPOSTransactionBaseBuilder emvApplicationLabel(String emvApplicationLabel) {
            this.emvApplicationLabel = emvApplicationLabel;
            return this;
        }

        public MPOSTransactionBaseBuilder hostReceiptId(String hostReceiptId) {
            this.hostReceiptId = hostReceiptId;
            return this;
        }

        public MPOSTransactionBaseBuilder hostTransactionId(String hostTransactionId) {
            this.hostTransactionId = hostTransactionId;
            return this;
        }

        public MPOSTransactionBaseBuilder localId(String localId) {
            this.localId = localId;
            return this;
        }

        public MPOSTransactionBaseBuilder manualMode(ManualEntryMode manualMode) {
            this.manualMode = manualMode;
            return this;
        }

        public MPOSTransactionBaseBuilder maskedPAN(String maskedPAN) {
            this.maskedPAN = maskedPAN;
            return this;
        }

        public MPOSTransactionBaseBuilder merchant(MobileMerchant merchant) {
            this.merchant = merchant;
            return this;
        }


        public MPOSTransactionBaseBuilder preauthorizationInfo(PreauthorizationInfo preauthorizationInfo) {
            this.preauthorizationInfo = preauthorizationInfo;
            return this;
        }

        public MPOSTransactionBaseBuilder terminalSerialNumber(String terminalSerialNumber) {
            this.terminalSerialNumber = terminalSerialNumber;
            return this;
        }


        public MPOSTransactionBaseBuilder transactionType(TransactionType transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public MPOSTransactionBaseBuilder user(MobileUser user) {
            this.user = user;
            return this;
        }

        public MPOSTransactionBaseBuilder userVisibleStatus(PaymentUserStatus userVisibleStatus) {
            this.userVisibleStatus = userVisibleStatus;
            return this;
        }

        public MPOSTransactionBaseBuilder voidTime(Date voidTime) {
            this.voidTime = voidTime;
            return this;
        }


        @Override
        public String toString() {
            // Lists every builder value, including maskedPAN and the merchant and user through
            // their own toString, in the constructor's parameter order.
            return "MPOSTransactionBase.MPOSTransactionBaseBuilder(localId=" + localId + ", hostTransactionId=" + this.hostTransactionId + ", hostReceiptId=" + this.hostReceiptId + ", amount=" + this.amount + ", currency=" + this.currency + ", description=" + this.description + ", beneficiaryIdentifier=" + this.beneficiaryIdentifier + ", userVisibleStatus=" + this.userVisibleStatus + ", emvAID=" + this.emvAID + ", emvApplicationLabel=" + this.emvApplicationLabel + ", maskedPAN=" + this.maskedPAN + ", authorizationCode=" + this.authorizationCode + ", cardScheme=" + this.cardScheme + ", cardType=" + this.cardType + ", merchant=" + this.merchant + ", user=" + this.user + ", cardEntryMode=" + this.cardEntryMode + ", authorizationMode=" + this.authorizationMode + ", cvv2AbsenceReason=" + this.cvv2AbsenceReason + ", manualMode=" + this.manualMode + ", transactionType=" + this.transactionType + ", dccStatus=" + this.dccStatus + ", dccInfo=" + this.dccInfo + ", declineAbortReason=" + this.declineAbortReason + ", terminalSerialNumber=" + this.terminalSerialNumber + ", preauthorizationInfo=" + this.preauthorizationInfo + ", voidTime=" + this.voidTime + ")";
        }

    }

    private interface CardholderVerificationExcludes {
        List<CardholderVerification> getCardholderVerificationList(PaymentUserStatus status, DeclineAbortReason declineAbortReason);
    }
}
