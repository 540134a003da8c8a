/*
 * A reader kind that builds the manager that talks to the reader. MposApiFactory creates these by
 * reflection from the device_types resource.
 */
package pl.dortanex.mpos.mobile.payment.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.RKIHostCommunication;
import pl.dortanex.mpos.mobile.payment.reader.PaymentCardReaderManager;

/**
 * A kind of card reader, identified by its code.
 */
public interface DeviceType {

    String getCode();

    /**
     * Takes the streams of an open connection; may throw IOException.
     */
    PaymentCardReaderManager createPaymentCardReaderManager(InputStream is, OutputStream os, CardReaderMessageProvider messageProvider,
            RKIHostCommunication rkiHostCommunication) throws IOException;
}
