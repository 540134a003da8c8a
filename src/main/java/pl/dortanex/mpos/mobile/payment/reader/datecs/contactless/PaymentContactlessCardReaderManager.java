/*
 * Wires a Datecs contactless pinpad, reached over the given streams, into the generic card-reader
 * manager. The constructor builds one Pinpad and shares it between a ContactlessCardReaderUtil and
 * a pinpad adapter, then installs the message provider. createCardReaderAsync later registers a
 * new ContactlessCardReader as the adapter's event and DCC listener and returns it wrapped. The
 * streams are fixed at construction, because setPinpad always throws.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import com.datecs.pinpad.Pinpad;

import java.io.InputStream;
import java.io.OutputStream;

import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderAsync;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderInfoUtil;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderUtil;
import pl.dortanex.mpos.mobile.payment.reader.PaymentCardReaderManager;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.message.DatecsMessageProviderFactory;

public class PaymentContactlessCardReaderManager extends PaymentCardReaderManager {
    private static final int LOW_CAPACITY = 35;
    private static final int VERY_LOW_CAPACITY = 20;

    private ContactlessCardReaderUtil contactlessCardReaderUtil;
    private DatecsContactlessPinpadAdapter pinpadAdapter;


    public PaymentContactlessCardReaderManager(InputStream in, OutputStream out, CardReaderMessageProvider messageProvider) {
        Pinpad pinpad = new Pinpad(in, out);
        Pinpad.setDebug(false);

        contactlessCardReaderUtil = new ContactlessCardReaderUtil(pinpad);
        pinpadAdapter = DatecsContactlessPinpadAdapter.of(
                pinpad, contactlessCardReaderUtil, DatecsMessageProviderFactory.datecsMessageProvider(messageProvider)
        );
        // This call is made on the class, so the provider is held statically and is not tied to
        // this manager instance. The adapter separately receives its own Datecs-specific wrapper
        // of the same provider.
        ContactlessCardReaderUtil.setMessageProvider(messageProvider);

        // Sets the inherited battery-capacity thresholds, with the low threshold kept above the
        // very-low one.
        this.lowCapacity = LOW_CAPACITY;
        this.veryLowCapacity = VERY_LOW_CAPACITY;
    }

    @Override
    public CardReaderAsync createCardReaderAsync() {
        ContactlessCardReader contactlessCardReader = new ContactlessCardReader(pinpadAdapter);
        // Each call creates a new reader and points the shared adapter's listeners at it. Only the
        // most recently created reader therefore receives pinpad and DCC events.
        pinpadAdapter.setPinpadListener(contactlessCardReader);
        pinpadAdapter.setPinpadDCCListener(contactlessCardReader);
        return new ContactlessCardReaderAdapter(contactlessCardReader);
    }

    @Override
    public void setPinpad(InputStream in, OutputStream out) {
        throw new UnsupportedOperationException("Method not supported for Datecs pinpad");
    }

    @Override
    public CardReaderInfoUtil getCardReaderInfoUtil() {
        return contactlessCardReaderUtil;
    }

    @Override
    public CardReaderUtil getCardReaderUtil() {
        return contactlessCardReaderUtil;
    }
}
