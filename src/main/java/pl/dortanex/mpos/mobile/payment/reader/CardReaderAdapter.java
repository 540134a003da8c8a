/*
 * Turns the blocking calls of a CardReader into listener callbacks: each emv* method calls the
 * reader on the current thread, then reports the returned value or the completion to the listener
 * held by HaveListener. A CardReaderError from the reader is caught and sent through
 * propagateError instead of being thrown, so callers see those failures only as emvError
 * callbacks; other runtime exceptions still leave the method. Card insertion, removal, manual
 * entry and the start of PIN entry report nothing on success, and emvLeaveProcessCVM and
 * emvEndEnterPIN only log.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

public class CardReaderAdapter extends HaveListener<CardReaderListener>
		implements CardReaderAsync {

	private final static Logger LOG = LoggerFactory
			.getLogger(CardReaderAdapter.class);

	private CardReader reader;

	public CardReaderAdapter(CardReader reader) {
		this.reader = reader;
	}

	@Override
	public void emvInit(long amount, POSCurrency currency, boolean forceOnline,
			boolean dccPossible) {
		try {
			LOG.debug("emvInit()");
			reader.emvInit(amount, currency);
			// emvInitialized is sent only after the reader call returns normally; a failure sends
			// emvError instead.
			getListener().emvInitialized();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	public void emvManualEntry() {
		try {
			LOG.info("emvManualEntry()");
			reader.emvManualEntry();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	public void emvRequestManualCardData() {
		try {
			LOG.info("emvRequestManualCardData()");
			reader.emvRequestManualCardData();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	public void emvDccQuestion(DCCInfo dccInfo) {
		try {
			LOG.info("emvDccQuestion()");
			reader.emvDccQuestion(dccInfo);
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	public void emvChangeAmount(long amount, POSCurrency currency) {
		try {
			LOG.info("emvChangeAmount()");
			reader.emvChangeAmount(amount, currency);
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvInsertCard() {
		try {
			LOG.debug("emvInsertCard()");
			reader.emvInsertCard();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	public void emvDragMagstripe() {
		try {
			LOG.debug("emvDragMagstripe()");
			reader.emvDragMagstripe();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvGetNextCVM() {
		try {
			CardholderVerificationMethod cvm = reader.emvGetNextCVM();
			LOG.debug("CVM: {}", cvm);
			getListener().emvNextCVMReceived(cvm);
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvLeaveProcessCVM() {
		LOG.debug("emvLeaveProcessCVM()");
	}

	@Override
	public void emvValidateCard() {
		try {
			ValidationResult result = reader.emvValidateCard();
			LOG.debug("Card validation result: {}",
					result.getCardValidationResult());
			getListener().emvCardValidationFinished(result);
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvStartEnterPIN() {
		try {
			reader.emvStartEnterPIN();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvEndEnterPIN() {
		LOG.debug("Emv end enter PIN");
	}

	@Override
	public void emvCancel() {
		try {
			reader.emvCancel();
			// cancelled reaches the listener only when the reader's own cancel succeeded; a
			// failing cancel is reported as emvError instead.
			getListener().cancelled();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvMakeTransactionDecision() {
		try {
			TransactionDecision decision = reader.emvMakeTransactionDecision();
			getListener().emvTransactionDecisionMade(decision);
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvGetAuthorizationData() {
		try {
			EMVAuthorizationData authData = reader.emvGetAuthorizationData();
			getListener().emvAuthorizationDataReceived(authData);
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvApproveTransaction(OnlineAuthorizationResult result) {
		try {
			boolean approved = reader.emvApproveTransaction(result);

			// The reader's boolean picks the callback: true sends emvTransactionApproved, false
			// sends emvTransactionDeclined, so an approval request can still end as a decline.
			if (approved) {
				getListener().emvTransactionApproved();
			} else {
				getListener().emvTransactionDeclined();
			}
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvDeclineTransaction(OnlineAuthorizationResult result) {
		try {
			reader.emvDeclineTransaction(result);
			getListener().emvTransactionDeclined();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvRemoveCard() {
		try {
			reader.emvRemoveCard();
		} catch (CardReaderError e) {
			propagateError(e);
		}
	}

	@Override
	public void emvDeinitialize() {
		try {
			// Any Exception here is logged and swallowed rather than sent to the listener, so
			// teardown does not raise or trigger emvError.
			reader.emvDeinitialize();
		} catch (Exception e) {
			// non fatal error
			LOG.error("Deinitialization error", e);
		}
	}

	/**
	 * Lets subclasses reach the wrapped reader for calls this adapter does not forward.
	 */
	protected CardReader getReader() {
		return this.reader;
	}

	private void propagateError(CardReaderError error) {
		// handleError runs before the listener is told, so a subclass override sees each error
		// first.
		handleError(error);
		getListener().emvError(error);
	}

	/**
	 * Empty hook for subclasses, invoked for every CardReaderError caught by the emv* methods;
	 * emvDeinitialize does not use it.
	 */
	protected void handleError(CardReaderError error) {

	}

	@Override
	public void setParams(PaymentParameters params) {
		reader.setParams(params);
	}
}
