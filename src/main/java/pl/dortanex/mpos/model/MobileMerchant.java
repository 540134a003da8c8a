/*
 * Merchant identity, location, country codes and parameter strings; Lombok generates accessors,
 * equality, toString and a builder for constructing instances.
 */
package pl.dortanex.mpos.model;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
public class MobileMerchant {
    private String merchantId;
    private String merchantName;
    private String merchantCity;
    private String merchantDBA;
    private String merchantCountryCodeAlpha;
    private String merchantCountryCodeNum;
    private String paramVersion;
    private String parameters;
}
