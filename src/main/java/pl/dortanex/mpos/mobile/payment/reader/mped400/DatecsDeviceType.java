/*
 * Describes one reader model to the device layer. It supplies a fixed code string and builds the
 * manager that drives the reader over the given streams.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.dortanex.mpos.mobile.payment.api.filter.DeviceTypeBase;
import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.RKIHostCommunication;
import pl.dortanex.mpos.mobile.payment.reader.PaymentCardReaderManager;

public class DatecsDeviceType extends DeviceTypeBase {

    public DatecsDeviceType() {
        super();
    }

    @Override
    public PaymentCardReaderManager createPaymentCardReaderManager(
            InputStream inputStream, OutputStream outputStream,
            CardReaderMessageProvider messages, RKIHostCommunication rkiHostCommunication) throws IOException {

        // The RKI host communication argument is not passed on. The manager gets only the two
        // streams and the message provider.
        return new MPED400PaymentCardReaderManager(inputStream, outputStream, messages);

    }

    @Override
    public String getCode() {
        return "BLUEPAD-50";
    }
}
