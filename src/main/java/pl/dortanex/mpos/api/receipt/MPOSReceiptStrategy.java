/*
 * Base for MPOS receipt channels: every send is routed through a login check on MPOSApi, and the
 * subclass hook doSendMPOSReceipt is called only after that check emits.
 */
package pl.dortanex.mpos.api.receipt;

import pl.dortanex.mpos.api.MPOSApi;
import pl.dortanex.mpos.mobile.payment.api.receipt.ReceiptStrategyBase;
import pl.dortanex.mpos.model.MPOSTransaction;

import rx.Observable;
import rx.functions.Func1;

public abstract class MPOSReceiptStrategy extends ReceiptStrategyBase<MPOSTransaction> {

    private MPOSApi mposApi;

    public MPOSReceiptStrategy(MPOSApi mposApi) {
        this.mposApi = mposApi;
    }

    @Override
    protected final Observable<Void> doSendReceipt(final MPOSTransaction transactionData, final String recipient) {
        return mposApi.assertUserLoggedInRx()
                .flatMap(new Func1<Void, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Void aVoid) {
                        return doSendMPOSReceipt(transactionData, recipient);
                    }
                });
    }

    protected abstract Observable<Void> doSendMPOSReceipt(MPOSTransaction transactionData, String recipient);
}
