/*
 * Builds a DCC offer request from card and payment data and sends it through the host
 * communication link. sendDCCOfferRequest creates an empty request and fills the card request
 * fields through the inherited mapRequest. It then adds the merchant amount, currency and
 * beneficiary from the payment data and hands the request to hostCommunication.
 */
package pl.dortanex.mpos.mobile.payment.dcc;

import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunication;
import pl.dortanex.mpos.mobile.payment.process.authorization.CardRequestStrategy;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.POSDCCOfferRequest;

public class DccOfferRequestHandler extends CardRequestStrategy {

    /**
     * Source of the merchant amount, currency and beneficiary. It is set once at construction and
     * read again on each send.
     */
    private PaymentData paymentData;

    public DccOfferRequestHandler(HostCommunication hostCommunication, PaymentParameters paymentParameters, PaymentData paymentData, CardEarlyData cardEarlyData) {
        super(hostCommunication, paymentParameters, cardEarlyData);
        this.paymentData = paymentData;
    }

    private void mapDCCOfferRequest(POSDCCOfferRequest request) {
        super.mapRequest(request);
        request.setMerchantAmount(paymentData.getAmount());
        request.setMerchantCurrency(paymentData.getCurrency());
        request.setBeneficiaryIdentifier(paymentData.getBeneficiaryIdentifier());
    }

    public void sendDCCOfferRequest() {
        POSDCCOfferRequest request = new POSDCCOfferRequest();
        mapDCCOfferRequest(request);
        hostCommunication.sendDccOfferRequest(request);
    }
}
