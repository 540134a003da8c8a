package pl.dortanex.mpos.mobile.payment.api;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open link to a card reader.
 */
public interface DeviceConnection {

    PairedDevice getPairedDevice();

    InputStream getInputStream();

    OutputStream getOutputStream();

    void close();
}
