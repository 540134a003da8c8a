/*
 * Runs a card payment from track 2 data as a fully online transaction. The CVM is chosen from the
 * track 2 service code, and an online PIN is captured when that code asks for one. Authorization
 * data is filled from terminal parameters, a tag read from the pinpad and the track 2 PAN.
 * Approval and decline only update the pinpad screen.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.Track2;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.Interface;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;

public abstract class StripeStrategy extends PaymentProcessStrategy {
    protected Track2 track2;
    protected byte[] track2Data;
    protected boolean pinEntered = false;

    /**
     * Only the raw track 2 bytes are checked for null, and this happens after the parent
     * constructor has already run. The parsed Track2 is stored as given.
     */
    public StripeStrategy(MPED400CardReader cardReader, long amount, POSCurrency currency, byte[] newTrack2Data, Track2 track2) {
        super(cardReader, amount, currency);
        if (newTrack2Data == null) {
            throw new IllegalArgumentException("Magstripe data can't be null");
        }
        track2Data = newTrack2Data;
        this.track2 = track2;
    }

    /**
     * With a PIN service code this returns PIN until emvStartEnterPIN succeeds, then VERIFIED.
     * With no CVM it marks a signature as required and returns VERIFIED. Any other code returns
     * INVALID.
     */
    @Override
    public CardholderVerificationMethod emvGetNextCVM() {
        switch (track2.getServiceCode().getCVM()) {
            case PIN:
                if (!pinEntered) {
                    return CardholderVerificationMethod.PIN;
                } else {
                    return CardholderVerificationMethod.VERIFIED;
                }
            case NONE:
                getEMVAuthorizationData().setCardholderSignatureRequired(true);
                return CardholderVerificationMethod.VERIFIED;
            default:
                return CardholderVerificationMethod.INVALID;
        }
    }

    /**
     * Before the PIN prompt, the amount is written as twelve zero-padded digits (1250 becomes
     * 000000001250) and the numeric currency code as four (985 becomes 0985). pinEntered is set
     * only if the whole sequence succeeds, and a non-numeric currency code fails here through
     * parseInt.
     */
    @Override
    public void emvStartEnterPIN() {
        try {
            pinpadUtil.setEMVTag(0x9F02, String.format("%012d", getAmount()));
            pinpadUtil.setEMVTag(0x5F2A, String.format("%04d", Integer.parseInt(getCurrency().getCode())));

            processOnlinePin();
            pinEntered = true;
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvCancel() {

    }

    @Override
    public TransactionDecision emvMakeTransactionDecision() {
        return TransactionDecision.ONLINE;
    }

    /**
     * Two tags are copied from the chip-interface parameters and one is read from the pinpad
     * before the PAN and the online mode are set.
     */
    @Override
    public EMVAuthorizationData emvGetAuthorizationData() {

        try {
            pinpadUtil.showBusy();

            int[] emvTags = {0x9F35, 0x9F33};

            POSEMVParametrization emvParams = getCardReader().getParams().getEmvParameterization().get(Interface.CHIP);
            for (int tag : emvTags) {
                saveTag(tag, emvParams.getEmvTags().get(tag));
            }
            getAndSaveTag(0x9F1A);

            getEMVAuthorizationData().setMaskedPAN(track2.getPAN());

            getEMVAuthorizationData().setAuthorizationMode(AuthorizationMode.ONLINE);
            return null; // fully online transaction

        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public boolean emvApproveTransaction(OnlineAuthorizationResult res) {
        // The transaction is always accepted here; the result argument is not examined.
        pinpadUtil.showTransactionSuccess(false);
        return true;
    }

    @Override
    public void emvDeclineTransaction(OnlineAuthorizationResult res) {
        pinpadUtil.showTransactionDenied();
    }

    protected CardEarlyData getCardEarlyData() {
        return getEMVAuthorizationData();
    }
}
