/*
 * Immutable set of transaction inputs. Lombok generates getters, an all-args constructor and a
 * builder. The @NonNull fields make both the constructor and the builder throw
 * NullPointerException on null. Each @Wither field gets a with-method that returns a new instance
 * with that one value replaced.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Wither;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 * Represents all parameters needed to initiate a transaction
 *
 * @param <TransactionResultData> type of the data reported to the payment monitor
 */

@Getter
@AllArgsConstructor
@Builder
public class TransactionParameters<TransactionResultData> {

    /**
     * Plain long amount, whose unit is fixed by the caller and not checked here.
     */
    private final long amount;

    @NonNull
    private final POSCurrency currency;

    private final String description;

    private final String beneficiaryIdentifier;

    private final PaymentUI paymentUI;

    /**
     * withPaymentMonitor returns a copy holding another monitor and leaves the other values
     * unchanged.
     */
    @Wither
    @NonNull
    private final PaymentMonitor<TransactionResultData> paymentMonitor;

    private final boolean disconnectDeviceAfterTransaction;

    private final boolean electronicSignatureCaptureEnabled;

    @NonNull
    private final TransactionMode transactionMode;

    @Wither
    private final String userLogin;

    @NonNull
    private final TransactionType transactionType;

    /**
     * withDccPossible returns a copy with only this flag changed.
     */
    @Wither
    private final boolean dccPossible;

}
