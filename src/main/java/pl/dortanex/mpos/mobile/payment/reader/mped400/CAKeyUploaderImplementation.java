/*
 * Loads a list of certificate authority keys into the pinpad given at construction, one slot per
 * key, and then commits them to the reader's flash in one final call. Any failure along the way
 * reaches the caller as a CardReaderError.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import com.datecs.pinpad.Pinpad;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.CAKeyUploader;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.payment.model.CAKey;

/**
 * Card Reader-specific implementation of CAKeyUploader interface. This one handles Datecs MPED400 reader.
 */
public class CAKeyUploaderImplementation implements CAKeyUploader {

    private static final Logger LOG = LoggerFactory.getLogger(CAKeyUploader.class);

    private Pinpad pinpad;

    public CAKeyUploaderImplementation(Pinpad pinpad) {
        this.pinpad = pinpad;
    }

    @Override
    public void uploadCA(CAKey[] keys) throws CardReaderError {

        try {
            LOG.debug("keys len: {}", keys.length);
            // Slots are numbered from 1 in array order, so a three-key array fills slots 1, 2 and
            // 3.
            int keyIndex = 1;
            for (CAKey key: keys) {
                pinpad.caImportKey(keyIndex++, key.getRidiHelper().getRidAndIndexAsByteArray(),
                        key.getExponentAsByte(), key.getModuleAsByte());
            }

            // Runs only after every import has succeeded. An empty array imports nothing but still
            // reaches this call.
            pinpad.caWriteKeysToFlash();
        } catch(Exception e) {
            // Any exception ends up here, including a NullPointerException from a null array or
            // key.
            throw new CardReaderError(e);
        }

    }
}
