/*
 * Collects the cardholder verification facts of one payment through setters and turns them into a
 * list of CardholderVerification entries. getCardholderVerificationList reads the stored id
 * method, the signature-required flag and the stored signature result, together with the caller's
 * final user status and decline reason. It appends, in this order, at most one PIN entry, one
 * SIGNATURE entry and one NONE or UNKNOWN entry.
 */
package pl.dortanex.mpos.payment.utils;

import com.google.common.collect.Lists;

import java.util.List;

import pl.dortanex.mpos.payment.model.CardholderVerification;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;

public class CardholderVerificationFunctionalDelegate
{
    private CardholderIdMethod cardholderIdMethod;
    private CardholderVerificationResult cardholderSignatureVerificationResult;
    /**
     * The flag is independent of the id method: when it is true, a SIGNATURE entry is added even
     * if the method is PIN.
     */
    private boolean cardholderSignatureRequired = false;

    public void setCardholderIdMethod(CardholderIdMethod cardholderIdMethod)
    {
        this.cardholderIdMethod = cardholderIdMethod;
    }

    public void setCardholderSignatureRequired(boolean cardholderSignatureRequired)
    {
        this.cardholderSignatureRequired = cardholderSignatureRequired;
    }

    public void setCardholderSignatureVerificationResult(CardholderVerificationResult cardholderSignatureVerificationResult)
    {
        this.cardholderSignatureVerificationResult = cardholderSignatureVerificationResult;
    }

    public CardholderIdMethod getCardholderIdMethod()
    {
        return cardholderIdMethod;
    }

    public boolean isCardholderSignatureRequired()
    {
        return cardholderSignatureRequired;
    }

    public CardholderVerificationResult getCardholderSignatureVerificationResult()
    {
        return cardholderSignatureVerificationResult;
    }

    public List<CardholderVerification> getCardholderVerificationList(PaymentUserStatus userVisibleStatus, DeclineAbortReason declineAbortReason)
    {
        final List<CardholderVerification> cardholderVerificationList = Lists.newArrayList();

        // The PIN outcome follows the payment outcome: ACCEPTED counts as CORRECT, and a decline
        // for PIN_INVALID or PIN_INCORRECT counts as INCORRECT. Any other status or reason,
        // including null, gives UNKNOWN.
        if (this.getCardholderIdMethod() == CardholderIdMethod.PIN)
        {
            if (userVisibleStatus == PaymentUserStatus.ACCEPTED)
            {
                cardholderVerificationList.add(new CardholderVerification(CardholderIdMethod.PIN, CardholderVerificationResult.CORRECT));
            } else
            {
                if (DeclineAbortReason.PIN_INVALID == declineAbortReason
                        || DeclineAbortReason.PIN_INCORRECT == declineAbortReason)
                {
                    cardholderVerificationList.add(new CardholderVerification(CardholderIdMethod.PIN, CardholderVerificationResult.INCORRECT));
                } else
                {
                    cardholderVerificationList.add(new CardholderVerification(CardholderIdMethod.PIN, CardholderVerificationResult.UNKNOWN));
                }
            }
        }

        // Example: method PIN, flag true, status ACCEPTED and no stored signature result give two
        // entries, PIN/CORRECT and then SIGNATURE/UNKNOWN.
        if (this.isCardholderSignatureRequired() || this.getCardholderIdMethod() == CardholderIdMethod.SIGNATURE)
        {
            cardholderVerificationList.add(new CardholderVerification(CardholderIdMethod.SIGNATURE, this.cardholderSignatureVerificationResult != null ? this.cardholderSignatureVerificationResult : CardholderVerificationResult.UNKNOWN));
        }

        if (this.getCardholderIdMethod() == CardholderIdMethod.NONE)
        {
            cardholderVerificationList.add(new CardholderVerification(CardholderIdMethod.NONE, CardholderVerificationResult.UNKNOWN));
        }

        if (this.getCardholderIdMethod() == CardholderIdMethod.UNKNOWN)
        {
            cardholderVerificationList.add(new CardholderVerification(CardholderIdMethod.UNKNOWN, CardholderVerificationResult.UNKNOWN));
        }

        // A null id method with the flag false matches no branch, so the list comes back empty.
        return cardholderVerificationList;
    }
}
