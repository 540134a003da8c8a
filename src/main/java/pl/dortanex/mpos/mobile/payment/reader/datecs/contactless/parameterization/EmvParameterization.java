/*
 * Wraps a PaymentParameters value and exposes the EMV parameterization looked up by interface
 * (chip or contactless), plus the merchant country code taken straight from the wrapped
 * parameters. Instances are immutable and created through the generated static of factory.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.parameterization;

import lombok.Value;

import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.Interface;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;

@Value(staticConstructor = "of")
public class EmvParameterization {

    PaymentParameters params;

    public POSEMVParametrization getChipParameterization() {
        return params.getEmvParameterization().get(Interface.CHIP);
    }

    public POSEMVParametrization getContactlessParameterization() {
        return params.getEmvParameterization().get(Interface.CONTACTLESS);
    }

    public String getMerchantCountryCode() {
        return params.getMerchantCountryCode();
    }
}
