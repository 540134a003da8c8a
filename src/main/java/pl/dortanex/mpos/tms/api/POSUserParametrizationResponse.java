/*
 * Carries one user's parametrization as a mutable bean: a response id and version, merchant
 * fields, the user login, the set of allowed transaction types and three capability flags. Jackson
 * annotations decide how the two boxed flags appear in JSON, while the other properties are
 * written as they stand.
 */
package pl.dortanex.mpos.tms.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Set;

public class POSUserParametrizationResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;

    private String version;

    private String merchantName;

    private String merchantCity;

    private String merchantDBA;

    private String merchantCountryCodeAlpha;

    private String merchantCountryCodeNum;

    private String userLogin;

    /**
     * Held by reference: the setter stores the caller's set and the getter returns it, so changes
     * on either side are shared.
     */
    private Set<TransactionType> availableTransactionTypes;

    /**
     * Primitive, so it reads false until set and can never be null, unlike the two boxed flags
     * below.
     */
    private boolean canUseBarCodes;

    /**
     * With NON_NULL, Jackson leaves this property out of the JSON while it is null, so a reader
     * can tell an unset flag from an explicit false; canAcceptOwnPayments below works the same
     * way.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean isBroker;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean canAcceptOwnPayments;

    public void setAvailableTransactionTypes(Set<TransactionType> availableTransactionTypes) {
        this.availableTransactionTypes = availableTransactionTypes;
    }

    public void setCanAcceptOwnPayments(Boolean canAcceptOwnPayments) {
        this.canAcceptOwnPayments = canAcceptOwnPayments;
    }

    public void setCanUseBarCodes(boolean canUseBarCodes) {
        this.canUseBarCodes = canUseBarCodes;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsBroker(Boolean isBroker) {
        this.isBroker = isBroker;
    }

    public void setMerchantCity(String merchantCity) {
        this.merchantCity = merchantCity;
    }

    public void setMerchantCountryCodeAlpha(String merchantCountryCodeAlpha) {
        this.merchantCountryCodeAlpha = merchantCountryCodeAlpha;
    }

    public void setMerchantCountryCodeNum(String merchantCountryCodeNum) {
        this.merchantCountryCodeNum = merchantCountryCodeNum;
    }

    public void setMerchantDBA(String merchantDBA) {
        this.merchantDBA = merchantDBA;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    public String getMerchantName()
    {
        return merchantName;
    }

    public String getMerchantCity()
    {
        return merchantCity;
    }

    public String getMerchantDBA()
    {
        return merchantDBA;
    }

    public String getMerchantCountryCodeAlpha()
    {
        return merchantCountryCodeAlpha;
    }

    public String getMerchantCountryCodeNum()
    {
        return merchantCountryCodeNum;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public Set<TransactionType> getAvailableTransactionTypes() {
        return availableTransactionTypes;
    }

    /**
     * The "is" prefix on a boolean getter makes bean tools such as Jackson name the property
     * canUseBarCodes.
     */
    public boolean isCanUseBarCodes() {
        return canUseBarCodes;
    }

    public Boolean getIsBroker() {
        return isBroker;
    }

    public Boolean getCanAcceptOwnPayments() {
        return canAcceptOwnPayments;
    }
}
