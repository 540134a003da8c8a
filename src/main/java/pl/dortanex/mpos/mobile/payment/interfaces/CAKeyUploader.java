/*
 * Uploads an array of CA keys to the reader; can throw CardReaderError.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.payment.model.CAKey;

public interface CAKeyUploader {

    void uploadCA(CAKey[] keys) throws CardReaderError;
}
