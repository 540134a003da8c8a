/*
 * Queues each emv* call on an executor and returns at once, so the caller never waits for the
 * inner CardReaderAsync. With the default single-thread executor the queued calls run one at a
 * time, in submission order, on one background thread, so emvInit, emvInsertCard and
 * emvValidateCard reach the inner reader in that order. setParams, getListener and setListener
 * bypass the executor and run on the caller's thread. Outcomes come back only through the inner
 * reader's listener, not through these methods.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

public class BlockingCardReaderWrapper implements CardReaderAsync {

	private CardReaderAsync inner;

	/**
	 * The single worker thread is what serializes the calls; if a task throws, that thread ends
	 * and the executor runs the next queued call on a new one.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();

	public BlockingCardReaderWrapper(CardReaderAsync inner) {
		this.inner = inner;
	}

	/**
	 * Affects only calls made afterwards; tasks already queued on the previous executor still run
	 * there, and an executor with several threads may run calls concurrently and out of order.
	 */
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void emvInit(final long amount, final POSCurrency currency,
			final boolean forceOnline, final boolean dccPossible) {
		// The parameters are final so the anonymous Runnable can capture them; the primitive
		// values and the references are fixed when the call is queued.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvInit(amount, currency, forceOnline, dccPossible);
			}
		});
	}

	@Override
	public void emvInsertCard() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvInsertCard();
			}
		});
	}

	@Override
	public void emvDragMagstripe() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvDragMagstripe();
			}
		});
	}

	@Override
	public void emvValidateCard() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvValidateCard();
			}
		});
	}

	@Override
	public void emvRemoveCard() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvRemoveCard();
			}
		});
	}

	@Override
	public void emvGetNextCVM() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvGetNextCVM();
			}
		});
	}

	@Override
	public void emvLeaveProcessCVM() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvLeaveProcessCVM();
			}
		});
	}

	@Override
	public void emvStartEnterPIN() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvStartEnterPIN();
			}
		});
	}

	@Override
	public void emvEndEnterPIN() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvEndEnterPIN();
			}
		});
	}

	@Override
	public void emvCancel() {
		// A cancel waits behind any calls still queued and does not interrupt one that is already
		// running in the inner reader.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvCancel();
			}
		});
	}

	@Override
	public void emvMakeTransactionDecision() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvMakeTransactionDecision();
			}
		});
	}

	@Override
	public void emvGetAuthorizationData() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvGetAuthorizationData();
			}
		});
	}

	@Override
	public void emvApproveTransaction(final OnlineAuthorizationResult result) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvApproveTransaction(result);
			}
		});
	}

	@Override
	public void emvDeclineTransaction(final OnlineAuthorizationResult result) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvDeclineTransaction(result);
			}
		});
	}

	@Override
	public void emvDeinitialize() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvDeinitialize();
			}
		});
	}

	@Override
	public void emvManualEntry() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvManualEntry();
			}
		});
	}

	@Override
	public void emvRequestManualCardData() {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvRequestManualCardData();
			}
		});
	}

	@Override
	public void emvDccQuestion(final DCCInfo dccInfo) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvDccQuestion(dccInfo);
			}
		});
	}

	@Override
	public void emvChangeAmount(final long amount, final POSCurrency currency) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				inner.emvChangeAmount(amount, currency);
			}
		});
	}

	@Override
	public void setParams(PaymentParameters params) {
		// Applied immediately on the caller's thread, so it can reach the inner reader before emv*
		// calls submitted earlier have run.
		this.inner.setParams(params);
	}

	@Override
	public CardReaderListener getListener() {
		return this.inner.getListener();
	}

	@Override
	public void setListener(CardReaderListener listener) {
		this.inner.setListener(listener);
	}
}
