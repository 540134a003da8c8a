/*
 * Wraps another host communication object and forwards every call to it. The void request methods
 * are queued on an executor and return at once, so the wrapped call runs on a pool thread. The Rx
 * methods and the key-injection call run directly on the caller's thread.
 */
package pl.dortanex.mpos.tms.api.rest;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSConfirmationRequest;
import pl.dortanex.mpos.tms.api.POSDCCOfferRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSReceiptResponse;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionRequest;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionResponse;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.TransactionType;

import rx.Observable;

public class AsyncHttpsHostCommunication extends HostCommunicationDecorator {
	/**
	 * The default pool runs up to four wrapped calls at once, so two requests sent one after the
	 * other, such as an authorization and its confirmation, may run in either order.
	 */
	private Executor executor = Executors.newFixedThreadPool(4);

	public AsyncHttpsHostCommunication(FullHostCommunication fullHostCommunication) {
		super(fullHostCommunication);
	}

	/**
	 * Only tasks submitted after this call use the new executor. Tasks already queued stay on the
	 * old one.
	 */
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void sendAuthorizationRequest(final TransactionType transactionType, final POSAuthorizationRequest request) {
		// An exception thrown by the wrapped call is raised on the pool thread and never reaches
		// the caller of this method.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				hostCommunication.sendAuthorizationRequest(transactionType, request);
			}
		});
	}

	@Override
	public void sendConfirmationRequest(final POSConfirmationRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				hostCommunication.sendConfirmationRequest(request);
			}
		});
	}

	@Override
	public void sendTransactionRequest(final TransactionType transactionType, final POSTransactionRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				hostCommunication.sendTransactionRequest(transactionType,request);
			}
		});
	}

	@Override
	public void sendCancellationRequest(final POSCancellationRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				hostCommunication.sendCancellationRequest(request);
			}
		});
	}

	@Override
	public void sendDccOfferRequest(final POSDCCOfferRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				hostCommunication.sendDccOfferRequest(request);
			}
		});
	}

	@Override
	public void getParametrization(final POSParametrizationRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Uses the inherited uiHostCommunication reference instead of hostCommunication,
				// unlike the send methods above.
				uiHostCommunication.getParametrization(request);
			}
		});
	}

	@Override
	public Observable<POSParametrizationResponse> getParametrizationRx(final POSParametrizationRequest request) {
		// Not queued on the executor; the returned Observable's own scheduling decides where the
		// work runs.
		return hostCommunicationRx.getParametrizationRx(request);
	}

	@Override
	public void getTransactionHistory(final POSTransactionHistoryRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				uiHostCommunication.getTransactionHistory(request);
			}
		});
	}

	@Override
	public Observable<POSTransactionHistoryResponse> getTransactionHistoryRx(final POSTransactionHistoryRequest request) {
		return hostCommunicationRx.getTransactionHistoryRx(request);
	}

	@Override
	public Observable<POSReceiptResponse> sendReceiptRequestRx(POSReceiptRequest request) {
		return hostCommunicationRx.sendReceiptRequestRx(request);
	}

	@Override
	public POSRemoteKeyInjectionResponse sendRemoteKeyInjectionRequest(POSRemoteKeyInjectionRequest request) {
		// Runs synchronously because the caller needs the response as the return value.
		return rkiHostCommunication.sendRemoteKeyInjectionRequest(request);
	}
}
