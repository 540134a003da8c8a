/*
 * Adapts the shared e-mail receipt sender to MPOSTransaction objects. It supplies the local and
 * host transaction ids that the base class asks for, and it gates sending behind a login check on
 * MPOSApi, so the inherited send runs only after that check emits.
 */
package pl.dortanex.mpos.api.receipt;

import pl.dortanex.mpos.api.MPOSApi;
import pl.dortanex.mpos.mobile.payment.api.receipt.EmailReceiptStrategyBase;
import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.model.MPOSTransaction;

import rx.Observable;
import rx.functions.Func1;

public class EmailReceiptStrategy extends EmailReceiptStrategyBase<MPOSTransaction> {

    private MPOSApi mposApi;

    public EmailReceiptStrategy(FullHostCommunication fullHostCommunication, MPOSApi mposApi) {
        super(fullHostCommunication);
        this.mposApi = mposApi;
    }

    @Override
    protected String getLocalTransactionId(MPOSTransaction transactionData) {
        return transactionData.getLocalId();
    }

    @Override
    protected String getHostTransactionId(MPOSTransaction transactionData) {
        return transactionData.getHostTransactionId();
    }

    @Override
    protected Observable<Void> doSendReceipt(final MPOSTransaction transactionData, final String recipient) {
        return mposApi.assertUserLoggedInRx()
                .flatMap(new Func1<Void, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Void aVoid) {
                        // A qualified super is required here: inside the anonymous Func1 a bare
                        // call would resolve to this override and recurse, rather than reach the
                        // base-class sender.
                        return EmailReceiptStrategy.super.doSendReceipt(transactionData, recipient);
                    }
                });
    }

}
