/*
 * Carries one card authorization request: amount, currency or legacy currency code, DCC and
 * manual-entry data, cardholder id method, and MAC and PIN-block material. Binary fields are held
 * as strings, and @JsonIgnore byte[] accessors convert them through ByteArrayUtil, so JSON carries
 * the string forms under the names set by @JsonProperty and @SerializedName. The field and class
 * validation rules run only in TmsApiValidationGroup. mask blanks the PIN block after the base
 * class masks its own data.
 */
package pl.dortanex.mpos.tms.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import pl.dortanex.mpos.tms.api.gson.ByteArrayUtil;
import pl.dortanex.mpos.tms.api.validation.AuthorizationDCCStatus;
import pl.dortanex.mpos.tms.api.validation.DccInfoPresence;
import pl.dortanex.mpos.tms.api.validation.ManualInfoPresence;
import pl.dortanex.mpos.tms.api.validation.TmsApiValidationGroup;
import pl.dortanex.mpos.tms.api.validation.ValidBeneficiaryIdentifier;
import pl.dortanex.mpos.tms.api.validation.transaction.CurrencyPresence;
import pl.dortanex.mpos.tms.api.validation.transaction.DeviceTransactionIdPresence;

/**
 * These class-level constraints see the whole request rather than one field, and, like the field
 * rules below, they run only when TmsApiValidationGroup is the validated group.
 */
@AuthorizationDCCStatus(groups = TmsApiValidationGroup.class)
@DccInfoPresence(groups = TmsApiValidationGroup.class)
@ManualInfoPresence(groups = TmsApiValidationGroup.class)
@CurrencyPresence(groups = TmsApiValidationGroup.class)
@DeviceTransactionIdPresence(groups = TmsApiValidationGroup.class)
public class POSAuthorizationRequest extends POSCardRequestBase implements POSBeneficiaryIdentifierRequest
{

    private static final long serialVersionUID = 6218725021094437274L;
    /**
     * Zero or negative amounts fail validation; nothing is checked when the value is set.
     */
    @Min(value = 1, message = "Amount must be positive", groups = TmsApiValidationGroup.class)
    private long amount;
    @ValidBeneficiaryIdentifier(groups = TmsApiValidationGroup.class)
    private String beneficiaryIdentifier;
    @Valid
    private POSRequestCurrency currency;
    /**
     * @deprecated {@link #currency} should be used
     */
    @Deprecated
    private String currencyCode;
    @Valid
    private DCCInfo dccInfo;
    private DCCStatus dccStatus;
    @Pattern(regexp = "[a-zA-Z0-9 ]*", message = "Description must contain only alphanumeric and space characters", groups = TmsApiValidationGroup.class)
    private String description;
    @NotNull(message = "Cardholder id method may not be null", groups = TmsApiValidationGroup.class)
    private CardholderIdMethod idMethod;
    /**
     * Each MAC and PIN-block field has the same wire name for Jackson and Gson, so both mappers
     * read and write identical JSON keys.
     */
    @JsonProperty("macKSN")
    @SerializedName("macKSN")
    private String macKSNString;
    @JsonProperty("mrn")
    @SerializedName("mrn")
    private long macRandomNumber;
    @JsonProperty("MAC")
    @SerializedName("MAC")
    private String macString;
    @JsonProperty("mts")
    @SerializedName("mts")
    private int macTimestamp;
    @Valid
    private ManualInfo manualInfo;
    @JsonProperty("pinblockKSN")
    @SerializedName("pinblockKSN")
    private String pinblockKSNString;
    @JsonProperty("PINBlock")
    @SerializedName("PINBlock")
    private String pinblockString;
    private boolean signatureRequired;
    /**
     * These defaults stay unless a setter or a deserialized value replaces them.
     */
    private AuthorizationMode authorizationMode = AuthorizationMode.ONLINE;
	private TimeoutMode timeoutMode = TimeoutMode.REVERT;

    public POSAuthorizationRequest()
    {
    }

    public void setAmount(final long amount)
    {
        this.amount = amount;
    }

    public void setAuthorizationMode(final AuthorizationMode authorizationMode)
    {
        this.authorizationMode = authorizationMode;
    }

    public void setBeneficiaryIdentifier(String beneficiaryIdentifier)
    {
        this.beneficiaryIdentifier = beneficiaryIdentifier;
    }

    public void setCurrency(final POSRequestCurrency currency)
    {
        this.currency = currency;
    }

    public void setDccInfo(final DCCInfo dccInfo)
    {
        this.dccInfo = dccInfo;
    }

    public void setDccStatus(final DCCStatus dccStatus)
    {
        this.dccStatus = dccStatus;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public void setIdMethod(final CardholderIdMethod idMethod)
    {
        this.idMethod = idMethod;
    }

    public void setMacKSNString(final String macKSNString)
    {
        this.macKSNString = macKSNString;
    }

    public void setMacRandomNumber(final long macRandomNumber)
    {
        this.macRandomNumber = macRandomNumber;
    }

    public void setMacString(final String macString)
    {
        this.macString = macString;
    }

    public void setMacTimestamp(final int macTimestamp)
    {
        this.macTimestamp = macTimestamp;
    }

    public void setManualInfo(final ManualInfo manualInfo)
    {
        this.manualInfo = manualInfo;
    }

    public void setPinblockKSNString(final String pinblockKSNString)
    {
        this.pinblockKSNString = pinblockKSNString;
    }

    public void setPinblockString(final String pinblockString)
    {
        this.pinblockString = pinblockString;
    }

    public void setSignatureRequired(final boolean signatureRequired)
    {
        this.signatureRequired = signatureRequired;
    }

	public void setTimeoutMode(final TimeoutMode timeoutMode) {
		this.timeoutMode = timeoutMode;
	}

    public long getAmount()
    {
        return amount;
    }

    public String getDescription()
    {
        return description;
    }

    public POSRequestCurrency getCurrency()
    {
        return currency;
    }

    public String getPinblockKSNString()
    {
        return pinblockKSNString;
    }

    /**
     * The bytes are converted from the stored string on each call; no byte array is kept.
     */
    @JsonIgnore
    public byte[] getPinblockKSN()
    {
        return ByteArrayUtil.getBytesFromString(pinblockKSNString);
    }

    @JsonIgnore
    public void setPinblockKSN(final byte[] value)
    {
        this.pinblockKSNString = ByteArrayUtil.getStringFromBytes(value);
    }

    public String getPinblockString()
    {
        return pinblockString;
    }

    @JsonIgnore
    public byte[] getPINBlock()
    {
        return ByteArrayUtil.getBytesFromString(pinblockString);
    }

    @JsonIgnore
    public void setPINBlock(final byte[] value)
    {
        this.pinblockString = ByteArrayUtil.getStringFromBytes(value);
    }

    public CardholderIdMethod getIdMethod()
    {
        return idMethod;
    }

    public boolean isSignatureRequired()
    {
        return signatureRequired;
    }

    public int getMacTimestamp()
    {
        return macTimestamp;
    }

    public long getMacRandomNumber()
    {
        return macRandomNumber;
    }

    public String getMacKSNString()
    {
        return macKSNString;
    }

    @JsonIgnore
    public byte[] getMacKSN()
    {
        return ByteArrayUtil.getBytesFromString(macKSNString);
    }

    @JsonIgnore
    public void setMacKSN(final byte[] value)
    {
        this.macKSNString = ByteArrayUtil.getStringFromBytes(value);
    }

    public String getMacString()
    {
        return macString;
    }

    @JsonIgnore
    public byte[] getMAC()
    {
        return ByteArrayUtil.getBytesFromString(macString);
    }

    @JsonIgnore
    public void setMAC(final byte[] value)
    {
        this.macString = ByteArrayUtil.getStringFromBytes(value);
    }

    public AuthorizationMode getAuthorizationMode()
    {
        return authorizationMode;
    }

    public ManualInfo getManualInfo()
    {
        return manualInfo;
    }

    public DCCStatus getDccStatus()
    {
        return dccStatus;
    }

    public DCCInfo getDccInfo()
    {
        return dccInfo;
    }

	public TimeoutMode getTimeoutMode() {
		return timeoutMode;
	}

    @JsonIgnore
    public byte[] getKSNForMAC() {
        // The dedicated MAC KSN is preferred, with getP2pKSN used when getMacKSN returns null.
        byte[] ksn = getMacKSN();

		if (ksn == null)
		{
			ksn = getP2pKSN();
		}

        return ksn;
    }

    // API version 3 and later carries the currency in the currency object
    public String getCurrencyCode()
    {
        // From version 3 on, currency must be set, because its getCode is called without a null
        // check.
        return getApiVersion() >= VERSION_3 ? currency.getCode() : this.currencyCode;
    }

    @Override
    public void mask()
    {
        // Base class masking runs first. Then a present PIN block is replaced by a zero-filled
        // array of the same length, so 8 bytes become 8 zero bytes and the size survives but the
        // content does not. When getPINBlock returns null, nothing changes.
        super.mask();
        byte[] pinBlock = getPINBlock();
        if (pinBlock != null)
        {
            setPINBlock(new byte[pinBlock.length]);
        }
    }

    @Override
    public String getBeneficiaryIdentifier()
    {
        return this.beneficiaryIdentifier;
    }
}
