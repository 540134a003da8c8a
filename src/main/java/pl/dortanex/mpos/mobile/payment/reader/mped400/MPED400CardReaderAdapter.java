/*
 * Connects MPED400CardReader to the generic adapter; the listener is forwarded to the reader, and
 * handleError only logs.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.reader.CardReaderAdapter;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderListener;

public class MPED400CardReaderAdapter extends CardReaderAdapter {
	private static final Logger LOG = LoggerFactory.getLogger(MPED400CardReaderAdapter.class);

	public MPED400CardReaderAdapter(MPED400CardReader reader) {
		super(reader);
	}

	@Override
	protected void handleError(CardReaderError error) {
		LOG.debug("showTransactionError!");
	}

	@Override
	public void setListener(CardReaderListener listener) {
		// The reader also gets the listener, because its pinpad callbacks report to it directly.
		super.setListener(listener);

		((MPED400CardReader)getReader()).setListener(listener);
	}
}
