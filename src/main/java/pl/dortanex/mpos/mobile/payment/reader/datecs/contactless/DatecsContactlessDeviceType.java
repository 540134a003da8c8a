/*
 * Registers the contactless Datecs reader as a device type: it identifies itself by a fixed code
 * and creates the payment reader manager over the given streams.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.dortanex.mpos.mobile.payment.api.filter.DeviceTypeBase;
import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.RKIHostCommunication;
import pl.dortanex.mpos.mobile.payment.reader.PaymentCardReaderManager;

public class DatecsContactlessDeviceType extends DeviceTypeBase {

    @Override
    public PaymentCardReaderManager createPaymentCardReaderManager(InputStream is, OutputStream os, CardReaderMessageProvider cardReaderMessageProvider, RKIHostCommunication rkiHostListener) throws IOException {
        // The RKI host listener is not passed on; only the streams and the message provider reach
        // the manager.
        return new PaymentContactlessCardReaderManager(is, os, cardReaderMessageProvider);
    }

    @Override
    public String getCode() {
        return "BLUEPAD-NFC-50";
    }

}
