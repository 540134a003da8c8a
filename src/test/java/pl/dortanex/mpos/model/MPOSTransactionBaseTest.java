/*
 * Checks how the model derives what the user sees. Transactions from the DummyHostCommunication
 * history go through POSTransactionToModelMapper, and their statuses and last derived dates are
 * checked. Payment data goes through MPOSTransactionBase.createFromPaymentData, and the cardholder
 * verification list and formatted amount are checked. Both the mapper and the factory are called
 * with null for their two extra arguments.
 */
package pl.dortanex.mpos.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.dortanex.mpos.model.mappers.POSTransactionToModelMapper;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerification;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.MutablePaymentData;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.payment.utils.PossibleCurrencies;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.POSTransaction;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.TransactionType;
import pl.dortanex.mpos.tms.api.rest.DummyHostCommunication;

@RunWith(RobolectricTestRunner.class)
public class MPOSTransactionBaseTest {

    @Test
    public void hostHistoryShowsEachStatusAsTheUserSeesIt() {
        // The history is read synchronously; its order fixes the order of statuses expected at the
        // end.
        List<POSTransaction> history = new DummyHostCommunication()
                .getTransactionHistoryRx(new POSTransactionHistoryRequest()).toBlocking().single().getTransactions();
        List<PaymentUserStatus> statuses = new ArrayList<>();
        for (POSTransaction posTransaction : history) {
            // Statuses are collected in order, so the final assertion checks both the mapping and
            // the sequence.
            MPOSTransaction transaction = POSTransactionToModelMapper.toMPOSTransaction(posTransaction, null, null);
            statuses.add(transaction.getUserVisibleStatus());
            // Every transaction in this history is expected to be contactless.
            assertEquals(CardEntryMode.CONTACTLESS, transaction.getCardEntryMode());
            switch (transaction.getUserVisibleStatus()) {
                case PREAUTHORIZED:
                    // assertSame requires the very same date object, not an equal copy: a
                    // preauthorized transaction takes its last incremental date, a voided one its
                    // void time.
                    assertSame(posTransaction.getPreauthorizationInfo().getLastIncrementalDate(), transaction.getLastDerivedTransactionDate());
                    break;
                case VOIDED:
                    assertSame(posTransaction.getVoidTime(), transaction.getLastDerivedTransactionDate());
                    break;
                default:
                    break;
            }
        }

        // Six transactions, each with a different status, in the host's order.
        assertEquals(Arrays.asList(PaymentUserStatus.PREAUTHORIZATION_COMPLETED, PaymentUserStatus.VOIDED,
                PaymentUserStatus.PREAUTHORIZED, PaymentUserStatus.ACCEPTED, PaymentUserStatus.DECLINED,
                PaymentUserStatus.ABORTED), statuses);
    }

    @Test
    public void pinOutcomeFollowsTheStatusAndDeclineReasonOfThePayment() {
        // A declined PIN sale whose decline reason is PIN_INCORRECT.
        MutablePaymentData paymentData = new MutablePaymentData();
        paymentData.setTransactionType(TransactionType.SALE);
        paymentData.setCardholderIdMethod(CardholderIdMethod.PIN);
        paymentData.setUserVisibleStatus(PaymentUserStatus.DECLINED);
        paymentData.setDeclineAbortReason(DeclineAbortReason.PIN_INCORRECT);

        MPOSTransactionBase transaction = MPOSTransactionBase.createFromPaymentData(paymentData, null, null);

        // The decline reason turns the PIN entry into INCORRECT.
        assertEquals(Arrays.asList(new CardholderVerification(CardholderIdMethod.PIN, CardholderVerificationResult.INCORRECT)),
                transaction.getCardholderVerificationList());
        // Changing the status after creation must change the list, so it follows the current
        // status: ACCEPTED gives CORRECT.
        transaction.setUserVisibleStatus(PaymentUserStatus.ACCEPTED);
        assertEquals(Arrays.asList(new CardholderVerification(CardholderIdMethod.PIN, CardholderVerificationResult.CORRECT)),
                transaction.getCardholderVerificationList());
    }

    @Test
    public void amountsOfMillionsKeepTheirMinorUnits() {
        MutablePaymentData paymentData = new MutablePaymentData();
        // 100000010 minor units are 1000000 whole units and 10 hundredths, shown as 1000000.10; a
        // float spaces values near one million 0.0625 apart, so it could not hold .10 exactly.
        paymentData.setAmount(100000010);
        paymentData.setCurrency(PossibleCurrencies.PLN);

        assertEquals("1000000.10 PLN", MPOSTransactionBase.createFromPaymentData(paymentData, null, null).getAmountPretty());
    }
}
