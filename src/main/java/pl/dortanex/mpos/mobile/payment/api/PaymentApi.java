/*
 * Connects a paired card reader, initializes it and gets its payment parameters, then builds and
 * runs payment transactions on the connected device. connectToDeviceAsync hands control to a
 * DeviceInitializer. It opens the connection with retries and creates or rewires the card reader
 * manager. It waits for the device status listener to report initialization, then takes parameters
 * from the paired device or the host before reporting a ConnectedDevice. createTransaction sets a
 * Payment as listener of both the host link and the card reader. It wraps the caller's monitor so
 * that a background thread handles card removal after completion.
 */
package pl.dortanex.mpos.mobile.payment.api;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.miura.sdk.util.RepeatingCallback;
import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.DeviceStatusListener;
import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationError;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentMonitor;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentMonitorDecorator;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentTransactionDB;
import pl.dortanex.mpos.mobile.payment.interfaces.TransactionParameters;
import pl.dortanex.mpos.mobile.payment.interfaces.UIHostCommunicationListener;
import pl.dortanex.mpos.mobile.payment.process.Payment;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderAsync;
import pl.dortanex.mpos.mobile.payment.reader.PaymentCardReaderManager;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;

import rx.Observable;

public class PaymentApi {
	private static final Logger log = LoggerFactory.getLogger(PaymentApi.class);

	/**
	 * setCredentials and loadParams call this directly, so setHostCommunication must run before
	 * either of them.
	 */
	private FullHostCommunication hostCommunication;
	/**
	 * Written by the calling thread and cleared by the removal thread itself, hence volatile; null
	 * when no removal wait is tracked.
	 */
	private volatile RemoveCardThread removeCardThread;
	private CardReaderMessageProvider messageProvider;
	private PaymentTransactionDB paymentTransactionDB;
	/**
	 * Both this and disconnectAfterTransaction are overwritten by each createTransaction and read
	 * by the removal thread only when it finishes waiting, so it acts on the latest transaction
	 * set up.
	 */
	private ConnectedDevice currentDevice;
	private boolean disconnectAfterTransaction;
    private CardReaderAsync cardReaderAsync;

	public PaymentApi() {
	}

    public void setHostCommunication(FullHostCommunication hostCommunication) {
		this.hostCommunication = hostCommunication;
	}

	public void setMessageProvider(CardReaderMessageProvider messageProvider) {
		this.messageProvider = messageProvider;
	}

	public void setPaymentTransactionDB(PaymentTransactionDB paymentTransactionDB) {
		this.paymentTransactionDB = paymentTransactionDB;
	}

	public void setCredentials(String username, String password) {
		hostCommunication.setUsername(username);
		hostCommunication.setPassword(password);
	}

	/**
	 * Returns the initializer as the caller's handle for cancel; the outcome arrives later through
	 * deviceConnectedCallback or exceptionCallback, on whichever thread the connection provider or
	 * reader calls back on.
	 */
	public ConnectionAttempt connectToDeviceAsync(PairedDevice pairedDevice,
                           DeviceConnectionProvider connectionProvider,
                           EventCallback<ConnectedDevice> deviceConnectedCallback,
                           EventCallback<Exception> exceptionCallback,
                           ConnectingProcessListener connectingProcessListener) {

        DeviceInitializer initializer = new DeviceInitializer(pairedDevice, connectionProvider, deviceConnectedCallback, exceptionCallback, connectingProcessListener);
        initializer.connectAndInitializeAsync();
        return initializer;
    }

	/**
	 * Installs a UI listener on the shared host link and then sends the request, so the response
	 * must arrive through that listener. The listener is removed only after a successful response;
	 * after a host error or a non-success code it stays installed.
	 */
	private void loadParams(final String terminalSerial,
							final EventCallback<PaymentParameters> parametersCallback,
							final EventCallback<Exception> exceptionCallback, final ConnectingProcessListener connectingProcessListener) {
		hostCommunication.setUiListener(new UIHostCommunicationListener() {

			@Override
			public void transactionHistoryResponseReceived(POSTransactionHistoryResponse response) {

			}

			@Override
			public void errorReceived(Exception e) {
				exceptionCallback.triggerEvent(new HostCommunicationError(e));
			}

			@Override
			public void parametrizationReceived(POSParametrizationResponse response) {
				POSResponseCode posResponseCode = response.getResponseCode();
				// Any code other than SUCCESS ends the attempt with a ParametrizationError and no
				// parameters are built.
				if (POSResponseCode.SUCCESS != posResponseCode) {
					exceptionCallback.triggerEvent(new ParametrizationError(posResponseCode));
					return;
				}
				if (connectingProcessListener != null) {
                    connectingProcessListener.onParametrizationReceived(response);
                }
				PaymentParameters paymentParameters = PaymentParameters.createFromResponse(response);
				// Cleared before the callback so that later host UI events no longer reach this
				// parametrization listener.
				hostCommunication.setUiListener(null);
				parametersCallback.triggerEvent(paymentParameters);
			}
		});
		POSParametrizationRequest req = new POSParametrizationRequest();
		req.setTerminalSerialNumber(terminalSerial);
		hostCommunication.getParametrization(req);
	}

	/**
	 * Creates a fresh asynchronous reader per transaction, configured with the device's
	 * parameters, and returns the Payment without starting it.
	 */
	public PaymentHandler createTransaction(final ConnectedDevice connectedDevice, TransactionParameters<PaymentData> transactionParameters) {
		currentDevice = connectedDevice;
		cardReaderAsync = connectedDevice.getCardReaderManager().createCardReaderAsync();
        cardReaderAsync.setParams(connectedDevice.getPaymentParameters());

        // The caller's monitor is wrapped so that the card-removal wait begins only after the
        // caller has handled completion.
        TransactionParameters<PaymentData> newTransParameters = transactionParameters
				.withPaymentMonitor(new RemoveCardAfterTransactionPaymentMonitor(transactionParameters.getPaymentMonitor()));

		Payment payment = Payment.builder().transactionParameters(newTransParameters).host(hostCommunication).emv(cardReaderAsync
				).transactionDB(paymentTransactionDB).paymentParameters(connectedDevice.getPaymentParameters())
			.build();
		// Both listeners point at this Payment, replacing any earlier transaction's listener, so
		// host and reader responses reach only the newest transaction.
		hostCommunication.setListener(payment);
		cardReaderAsync.setListener(payment);
		// Captured here because the removal thread reads it in its finally block, after the
		// transaction has completed.
		disconnectAfterTransaction = newTransParameters.isDisconnectDeviceAfterTransaction();
		return payment;
	}
	
	public void startTransaction(final ConnectedDevice connectedDevice, TransactionParameters<PaymentData> transactionParameters) {
		PaymentHandler payment = createTransaction(connectedDevice, transactionParameters);
		// The monitor receives the handler before startPayment, so it can hold the handler before
		// any payment event arrives.
		transactionParameters.getPaymentMonitor().transactionStarted(payment);
		payment.startPayment();
	}

	public Observable<Void> sendReceipt(PaymentData transactionData, String recipient, ReceiptStrategy<PaymentData> receiptStrategy) {
		
		return receiptStrategy.sendReceipt(transactionData, recipient);
	}
	
	public Observable<Boolean> canSendReceipt(final PaymentData transactionData, final ReceiptStrategy<PaymentData> receiptStrategy) {
		// Deferred: canSendReceipt runs only when the Observable is subscribed, on the
		// subscriber's thread or scheduler.
		return Observable.fromCallable(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return receiptStrategy.canSendReceipt(transactionData);
			}
		});
	}

	private class RemoveCardAfterTransactionPaymentMonitor extends PaymentMonitorDecorator<PaymentData> {

		public RemoveCardAfterTransactionPaymentMonitor(PaymentMonitor<PaymentData> nextPaymentMonitor) {
			super(nextPaymentMonitor);
		}

		@Override
		public void transactionCompleted(PaymentData paymentData) {
			// super runs first, so the wrapped monitor sees completion before the removal wait
			// begins.
			super.transactionCompleted(paymentData);
			removeCardAfterTransaction();
		}
	}
	
	private void removeCardAfterTransaction() {
		// read once, the running thread clears the field when it finishes
		RemoveCardThread removeCardThread = this.removeCardThread;
		// Starts a thread only when none is tracked or the tracked one has finished, so
		// overlapping completions share a single wait.
		if (removeCardThread == null || !removeCardThread.isRunning) {
			this.removeCardThread = new RemoveCardThread();
			this.removeCardThread.start();
		}
	}

	/**
	 * False while a removal wait is in progress, and true again once that thread has cleared its
	 * state in its finally block.
	 */
	public boolean canStartNewTransaction() {
		RemoveCardThread removeCardThread = this.removeCardThread;
		return removeCardThread == null || !removeCardThread.isRunning;
	}

	private class RemoveCardThread extends Thread {

		// Running from its creation, which start() follows at once, so no second wait begins
		// before run().
		protected volatile boolean isRunning = true;

		@Override
		public void run() {
			isRunning = true;
			try {
				currentDevice.getCardReaderManager().getCardReaderUtil().waitForRemoveCard();
			} catch (Exception e) {
				log.error("Removing card error", e);
			} finally {
				isRunning = false;
				removeCardThread = null;
				if (disconnectAfterTransaction) {
					// Any exception from closeConnection is not caught here, unlike the
					// default-screen branch.
					currentDevice.closeConnection();
				} else {
					try {
						currentDevice.getCardReaderManager().showDefaultScreen();
					} catch (Exception e) {
						log.error("Showing default screen error", e);
					}
				}
			}
		}
	}

    /**
     * Serves as the success callback for each new connection and as the ConnectionAttempt handle
     * returned to the caller; one instance lives through all reconnections of one attempt.
     */
    private final class DeviceInitializer implements EventCallback<DeviceConnection>, ConnectionAttempt {
        private final EventCallback<ConnectedDevice> deviceConnectedCallback;
        private final EventCallback<Exception> exceptionCallback;
        private final DeviceConnectionProvider connectionProvider;
        private final PairedDevice pairedDevice;
        private DeviceConnection currentDeviceConnection;
        private ConnectingProcessListener connectingProcessListener;
        private PaymentCardReaderManager paymentCardReaderManager;
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Kept so cancel can stop it; replaced on every connectWithRetry, so cancel reaches only
         * the newest retry chain.
         */
        private RepeatingCallback<Exception> reconnectingConnectionErrorHandler;

        private EventCallback<PaymentParameters> parametersCallback = new EventCallback<PaymentParameters>() {

            @Override
            public void triggerEvent(PaymentParameters eventData) {
                // Last step of a successful attempt: the reader, the parameters and the live
                // connection are bundled and reported.
                ConnectedDevice cd = new ConnectedDevice(paymentCardReaderManager, eventData, currentDeviceConnection);
                paymentCardReaderManager.getCardReaderUtil().beep(2000, 300, 100);
                deviceConnectedCallback.triggerEvent(cd);
            }
        };

        private EventCallback<Exception> parametersExceptionCallback = new EventCallback<Exception>() {
            @Override
            public void triggerEvent(Exception e) {
                // The connection is closed before the error is reported, so the caller never
                // receives an open connection on failure.
                currentDeviceConnection.close();
                exceptionCallback.triggerEvent(e);
            }
        };

        private DeviceInitializer(final PairedDevice pairedDevice,
                                  final DeviceConnectionProvider connectionProvider,
                                  final EventCallback<ConnectedDevice> deviceConnectedCallback,
                                  final EventCallback<Exception> exceptionCallback,
                                  final ConnectingProcessListener connectingProcessListener) {
            this.deviceConnectedCallback = deviceConnectedCallback;
            this.exceptionCallback = exceptionCallback;
            this.connectionProvider = connectionProvider;
            this.pairedDevice = pairedDevice;
            this.connectingProcessListener = connectingProcessListener;
        }

        private boolean isFirstAttempt() {
            // The manager is created only on the first successful connection; later connections,
            // such as after a device restart, reuse it and only swap its streams.
            return paymentCardReaderManager == null;
        }

        private DeviceInitializer(final EventCallback<ConnectedDevice> deviceConnectedCallback,
                                  final DeviceConnectionProvider connectionProvider,
                                  final PairedDevice pairedDevice,
                                  final EventCallback<Exception> exceptionCallback,
                                  final ConnectingProcessListener connectingProcessListener) {
            this(pairedDevice, connectionProvider, deviceConnectedCallback, exceptionCallback, connectingProcessListener);
        }

        private void connect(EventCallback<Exception> connectionExceptionCallback) {
            connectionProvider.createConnectionAsync(pairedDevice, this, connectionExceptionCallback);
        }

        private void connectWithRetry(Integer maxAttempts, Duration maxTime) {
            // Failed connects go to this handler. Its repeat branch sleeps one second and
            // reconnects with the same handler, while the final path delivers to
            // exceptionCallback. Limits are passed straight to it.
            reconnectingConnectionErrorHandler = new RepeatingCallbackWithEmergencyExit(exceptionCallback, new EventCallback<Exception>() {
                @Override
                public void triggerEvent(Exception eventData) {
                    log.debug("Connection error - waitng for reconnecting. Error: ", eventData);
                    try {
                        // Blocks whichever thread delivered the connection error for that second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    log.debug("Connection error - reconnecting.");
                    connect(reconnectingConnectionErrorHandler);

                }
            }, maxAttempts, maxTime);
            connect(reconnectingConnectionErrorHandler);
        }

        public  void connectAndInitializeAsync() {
            connectWithRetry(3, Duration.standardSeconds(15));
        }

        private void connectAfterRestart() {
            // A restart gets a larger budget than the first connect: 5 attempts within a minute
            // against 3 within 15 seconds.
            connectWithRetry(5, Duration.standardMinutes(1));
        }

        @Override
        public void triggerEvent(DeviceConnection eventData) {
            try {
                currentDeviceConnection = eventData;
                if (isFirstAttempt()) {
                    paymentCardReaderManager = pairedDevice.getDeviceType().createPaymentCardReaderManager(eventData.getInputStream(), eventData.getOutputStream(), messageProvider, hostCommunication);
                    paymentCardReaderManager.getCardReaderUtil().setDeviceStatusListener(new DeviceInitializerListener());
                } else {
                    paymentCardReaderManager.setPinpad(eventData.getInputStream(), eventData.getOutputStream());
                }
                // Initialization completes asynchronously through DeviceInitializerListener, which
                // then triggers parametrization.
                paymentCardReaderManager.getCardReaderUtil().initialize();
            } catch (Exception e) {
                // Failures here close the connection and go straight to exceptionCallback, outside
                // the retry handler.
                currentDeviceConnection.close();
                exceptionCallback.triggerEvent(e);
            }
        }

        private final class DeviceInitializerListener implements DeviceStatusListener {

            @Override
            public void onDeviceRestarting() {
                log.info("Device is restarting...");
                // The listener stays registered on the reused manager, so it also receives the
                // initialization that follows the reconnection.
                currentDeviceConnection.close();
                log.info("Trying to reconnect...");
                connectAfterRestart();

            }

            @Override
            public void onDeviceInitialized() {
                log.info("Device successfully initialized.");
                // Removed so that later status events from the reader do not start another
                // parametrization.
                paymentCardReaderManager.getCardReaderUtil().setDeviceStatusListener(null);
                String terminalSerialNumber = paymentCardReaderManager.getCardReaderInfoUtil().getSerialNumber();
                fetchDeviceParametrization(terminalSerialNumber);
            }
        }

        private void fetchDeviceParametrization(String terminalSerialNumber) {
            // Cancellation is checked only here. A cancelled attempt closes the connection and
            // reports nothing, as its caller has gone.
            if (cancelled.get()) {
                currentDeviceConnection.close();
                return;
            }
            loadParamterization(terminalSerialNumber);
        }

        private void loadParamterization(String terminalSerialNumber)  {
            // Parameters stored on the paired device skip the host request entirely.
            PaymentParameters parametrization = pairedDevice.getParametrization();
            if (parametrization != null) {
                parametersCallback.triggerEvent(parametrization);
            } else {
                loadParams(terminalSerialNumber, parametersCallback, parametersExceptionCallback, connectingProcessListener);
            }
        }

        @Override
        public void cancel() throws Exception {
            cancelled.set(true);
            // The flag is set first; the retry chain is cancelled only if connectWithRetry has
            // already created one.
            RepeatingCallback<Exception> reconnectingConnectionErrorHandler = this.reconnectingConnectionErrorHandler;
            if (reconnectingConnectionErrorHandler != null) {
                reconnectingConnectionErrorHandler.cancel();
            }
        }

        @Override
        public boolean canCancel() {
            return true;
        }

        private boolean isConnected() {
            return currentDeviceConnection != null;
        }
    }
}
