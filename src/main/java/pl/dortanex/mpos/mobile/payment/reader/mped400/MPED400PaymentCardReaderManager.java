/*
 * Builds the pinpad-specific parts of the payment reader from a pair of streams. A single Pinpad
 * is created on those streams and shared by the utility object and by every card reader this
 * manager creates. The same utility instance serves as both the info utility and the reader
 * utility. The given message provider is installed in that utility's static field, so it applies
 * to all of its instances.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import com.datecs.pinpad.Pinpad;

import java.io.InputStream;
import java.io.OutputStream;

import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderAsync;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderInfoUtil;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderUtil;
import pl.dortanex.mpos.mobile.payment.reader.PaymentCardReaderManager;

public class MPED400PaymentCardReaderManager extends PaymentCardReaderManager {

    private Pinpad pinpad;
    private MPED400CardReaderUtil mped400CardReaderUtil;

    public MPED400PaymentCardReaderManager(InputStream inputStream, OutputStream outputStream, CardReaderMessageProvider messageProvider) {
        pinpad = new Pinpad(inputStream, outputStream);
        mped400CardReaderUtil = new MPED400CardReaderUtil(pinpad);
        MPED400CardReaderUtil.setMessageProvider(messageProvider);
    }

    @Override
    public CardReaderAsync createCardReaderAsync() {
        MPED400CardReader mped400CardReader = new MPED400CardReader(pinpad);
        return new MPED400CardReaderAdapter(mped400CardReader);
    }

    @Override
    public void setPinpad(InputStream inputStream, OutputStream outputStream) {
        throw new UnsupportedOperationException("Method not supported for Datecs pinpad");
    }

    @Override
    public CardReaderInfoUtil getCardReaderInfoUtil() {
        return mped400CardReaderUtil;
    }

    @Override
    public CardReaderUtil getCardReaderUtil() {
        return mped400CardReaderUtil;
    }
}
