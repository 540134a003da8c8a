/*
 * Acts as the single entry point of the mobile POS API: the constructor builds the login,
 * transaction-data, permission, device and pairing services around one shared DAO and login
 * service, and each public method hands its work to one of them. Most operations first require a
 * logged-in user. Synchronous methods throw UserNotLoggedInError at once, while Observable methods
 * run the same check at subscription through assertUserLoggedInRx, so the error arrives as
 * onError. A sale takes the caller's parameters through the permission checks and into a
 * payment-side parameter set, whose monitor is wrapped so that results come back as
 * MPOSTransaction objects.
 */
package pl.dortanex.mpos.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.api.error.TerminalNotAvailable;
import pl.dortanex.mpos.api.error.UnknownPermissionsError;
import pl.dortanex.mpos.api.login.LoginStrategy;
import pl.dortanex.mpos.api.login.LoginWithParametrizationRefresh;
import pl.dortanex.mpos.api.receipt.EmailReceiptStrategy;
import pl.dortanex.mpos.dao.MposDao;
import pl.dortanex.mpos.mobile.payment.api.ConnectedDevice;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnectionProvider;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.mobile.payment.api.PaymentApi;
import pl.dortanex.mpos.mobile.payment.api.ReceiptStrategy;
import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentMonitor;
import pl.dortanex.mpos.mobile.payment.interfaces.TransactionParameters;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.model.UserLoginInfo;
import pl.dortanex.mpos.model.UserNotLoggedInError;
import pl.dortanex.mpos.payment.model.CAKeys;
import pl.dortanex.mpos.payment.model.PaymentData;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MPOSApiImpl implements MPOSApi {

	private static final Logger log = LoggerFactory.getLogger(MPOSApiImpl.class);

	private final MposDao mposDao;
	/**
	 * Shared by every service built in the constructor. It also supplies the host communication
	 * that the payment API and the e-mail receipt strategy receive.
	 */
	private final UserLoginService userLoginService;
	private final TransactionDataManagementService transactionDataManagementService;
	private final PaymentApi paymentApi;
	private final TerminalPermissionService terminalPermissionService;
	private final DeviceManagementService deviceManagementService;
	private final DevicePairingService devicePairingService;
	private final ReceiptStrategy<MPOSTransaction> emailReceiptStrategy;
	private final LoginStrategy loginStrategy;

	@Override
	public ReceiptStrategy<MPOSTransaction> getEmailReceiptStrategy() {
		return emailReceiptStrategy;
	}

	/**
	 * Returns a new builder on each call. Any field left unset on it reaches the constructor as
	 * null.
	 */
	public static MPOSApiImplBuilder builder() {
		return new MPOSApiImplBuilder();
	}

	/**
	 * The assignment order follows the dependencies. Each service gets only services that are
	 * already built, and the login service comes first because most of the others take it.
	 */
	public MPOSApiImpl(MposDao mposDao, CardReaderMessageProvider cardReaderMessageProvider,
			FullHostCommunication hostCommunication, CAKeys caKeys, Set<DeviceType> supportedDeviceTypes) {
		this.mposDao = mposDao;
		this.userLoginService = new UserLoginService(mposDao, hostCommunication);
		this.transactionDataManagementService = new TransactionDataManagementService(mposDao, userLoginService);
		// Must stay after the two assignments above. createPaymentApi reads userLoginService
		// (through getHostCommunication) and transactionDataManagementService from the fields, and
		// both would still be null if this line moved up.
		this.paymentApi = createPaymentApi(cardReaderMessageProvider);
		this.terminalPermissionService = new TerminalPermissionService(mposDao, userLoginService);
		// Needs paymentApi and terminalPermissionService to be set already. The pairing service
		// and the login strategy below in turn take this instance.
		this.deviceManagementService = new DeviceManagementService(paymentApi, mposDao, caKeys, supportedDeviceTypes,
				userLoginService, terminalPermissionService);
		this.devicePairingService = new DevicePairingService(deviceManagementService);
		this.emailReceiptStrategy = new EmailReceiptStrategy(getHostCommunication(), this);
		this.loginStrategy = new LoginWithParametrizationRefresh(userLoginService, deviceManagementService,
				terminalPermissionService);
	}

	private PaymentApi createPaymentApi(CardReaderMessageProvider cardReaderMessageProvider) {
		PaymentApi api = new PaymentApi();
		api.setHostCommunication(getHostCommunication());
		api.setMessageProvider(cardReaderMessageProvider);
		// The transaction-data service becomes the payment API's transaction DB, so the payment
		// side uses the same DAO and login service as the rest of this class.
		api.setPaymentTransactionDB(transactionDataManagementService);
		return api;
	}

	@Override
	public Observable<UserLoginInfo> loginUser(final String login, final String password) {
		// Both login overloads go through LoginWithParametrizationRefresh, which also holds the
		// device and permission services.
		return loginStrategy.loginUser(login, password);
	}

	@Override
	public Observable<UserLoginInfo> loginUser(final String token) {
		return loginStrategy.loginUser(token);
	}

	@Override
	public void logoutUser() {
		userLoginService.logoutUser();
	}

	@Override
	public boolean isUserLoggedIn() {
		return userLoginService.isUserLoggedIn();
	}

	@Override
	public void assertUserLoggedIn() {
		if (!isUserLoggedIn()) {
			throw new UserNotLoggedInError("User is log out, operation can not be performed");
		}
	}

	@Override
	public Observable<Void> assertUserLoggedInRx() {
		// fromCallable defers the login check until subscription and emits a single null when it
		// passes. On failure, UserNotLoggedInError is delivered as onError, so the operators
		// chained after it never run.
		return Observable.fromCallable(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				assertUserLoggedIn();
				return null;
			}
		});
	}

	@Override
	public Observable<StoredDevice> pairDevice(final PairedDevice pairedDevice, final DeviceConnectionProvider connectionProvider) {
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<StoredDevice>>() {
			@Override
			public Observable<StoredDevice> call(Void aVoid) {
				// Only the pairing call is moved to the io scheduler. The login check before it
				// runs on the subscribing thread.
				return devicePairingService.pairDevice(pairedDevice, connectionProvider).subscribeOn(Schedulers.io());
			}
		});
	}

	@Override
	public void deleteDevice(StoredDevice device) {
		assertUserLoggedIn();
		deviceManagementService.deleteDevice(device);
	}

	@Override
	public boolean hasDefaultDevice() {
		// Goes through getDefaultDevice, so with no logged-in user this throws
		// UserNotLoggedInError instead of returning false.
		return getDefaultDevice() != null;
	}

	@Override
	public boolean isDefaultDevice(StoredDevice device) {
		assertUserLoggedIn();
		return deviceManagementService.isDefaultDevice(device);
	}

	@Override
	public Observable<DefaultTerminalChangeInfo> setDefaultDeviceRx(final StoredDevice device)
			throws TerminalNotAvailable, UnknownPermissionsError {
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<DefaultTerminalChangeInfo>>() {
			@Override
			public Observable<DefaultTerminalChangeInfo> call(Void aVoid) {
				return deviceManagementService.setDefaultDeviceRx(device);
			}
		});
	}

	@Override
	public StoredDevice getDefaultDevice() {
		assertUserLoggedIn();
		return deviceManagementService.getDefaultDevice();
	}

	@Override
	public Observable<TerminalParamsRefreshingInfo> refreshDeviceParametrization(final StoredDevice device) {
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<TerminalParamsRefreshingInfo>>() {
			@Override
			public Observable<TerminalParamsRefreshingInfo> call(Void aVoid) {
				return deviceManagementService.refreshTerminalParametrization(device);
			}
		});
	}

	@Override
	public List<StoredDevice> getStoredDevices() {
		assertUserLoggedIn();
		return deviceManagementService.getStoredDevices();
	}

	@Override
	public StoredDevice getStoredDevice(String serialNumber) {
		assertUserLoggedIn();
		return deviceManagementService.getStoredDevice(serialNumber);
	}

	@Override
	public StoredDevice getStoredDeviceByAddress(String address) {
		assertUserLoggedIn();
		return deviceManagementService.getStoredDeviceByAddress(address);
	}

	@Override
	public Observable<StoredDevice> getStoredDeviceByAddressRx(final String address) {
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<StoredDevice>>() {
			@Override
			public Observable<StoredDevice> call(Void aVoid) {
				// Wrapping the synchronous lookup defers it to subscription.
				// getStoredDeviceByAddress then checks login a second time before querying.
				return Observable.fromCallable(new Callable<StoredDevice>() {
					@Override
					public StoredDevice call() throws Exception {
						return getStoredDeviceByAddress(address);
					}
				});
			}
		});
	}

	@Override
	public Observable<ConnectedDevice> connectToDevice(final StoredDevice storedDevice,
			final DeviceConnectionProvider connectionProvider) {
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<ConnectedDevice>>() {
			@Override
			public Observable<ConnectedDevice> call(Void aVoid) {
				return deviceManagementService.connectToDevice(storedDevice, connectionProvider);
			}
		});
	}

	@Override
	public void startSaleTransaction(final ConnectedDevice connectedDevice, final TransactionParameters<MPOSTransaction> transactionParameters) {
		assertUserLoggedIn();
		// The logged user's login is attached here, and the returned parameters are used from here
		// on, so the payment-side copy carries it.
		TransactionParameters<MPOSTransaction> parameters = transactionParameters.withUserLogin(getLoggedUser().getUserLogin());
		// Permissions are read for the stored default device, not for connectedDevice, and are
		// scoped to the logged user and merchant.
		TerminalPermissions terminalPermissions = terminalPermissionService.getTerminalPermissions(deviceManagementService
				.getDefaultDevice());
		// Throws IllegalStateException when the mode, the DCC flag or the transaction type is not
		// allowed, so the payment API is never started for such a sale.
		terminalPermissionService.canStartTransaction(parameters, terminalPermissions);
		TransactionParameters<PaymentData> parametersSupportedByPayment = wrapTransactionParameters(parameters,
				getLoggedUser(), getMerchant());
		paymentApi.startTransaction(connectedDevice, parametersSupportedByPayment);
	}
	
	@Override
	public void connectToDeviceAndStartSaleTransaction(final StoredDevice storedDevice,
			final DeviceConnectionProvider connectionProvider, final TransactionParameters<MPOSTransaction> transactionParameters) {
		// Blocks the calling thread. The connection is subscribed on the io scheduler and the
		// first ConnectedDevice is awaited. An error from the connection is rethrown here, and a
		// stream that completes with no item makes first() throw NoSuchElementException.
		ConnectedDevice connectedDevice = connectToDevice(storedDevice, connectionProvider)
				.subscribeOn(Schedulers.io())
				.toBlocking()
				.first();
		startSaleTransaction(connectedDevice, transactionParameters);
	}

	/**
	 * Like getMerchant, getLoggedUser and getEmailReceiptStrategy, this method does no login
	 * check.
	 */
	@Override
	public boolean canStartNewTransaction() {
		return paymentApi.canStartNewTransaction();
	}

	@Override
	public MobileMerchant getMerchant() {
		return userLoginService.getUserMerchant();
	}

	@Override
	public MobileUser getLoggedUser() {
		return userLoginService.getLoggedUser();
	}

	/**
	 * Reads the host communication from the login service instead of keeping the constructor
	 * argument, so it works only once userLoginService is assigned.
	 */
	private FullHostCommunication getHostCommunication() {
		return userLoginService.getHostCommunication();
	}

	@Override
	public Observable<Void> sendReceipt(final String deviceTransactionId, final ReceiptStrategy<MPOSTransaction> receiptStrategy,
			final String recipient) {
		// The transaction is looked up by device id only after the login check has emitted, scoped
		// to the logged user and merchant. It is then passed with the recipient to the caller's
		// strategy, whose Observable becomes the result.
		return assertUserLoggedInRx().map(new Func1<Void, MPOSTransaction>() {
			@Override
			public MPOSTransaction call(Void aVoid) {
				return mposDao.getFinancialTransactionsById(deviceTransactionId, getLoggedUser(), getMerchant());
			}
		}).flatMap(new Func1<MPOSTransaction, Observable<Void>>() {
			@Override
			public Observable<Void> call(MPOSTransaction transaction) {
				return receiptStrategy.sendReceipt(transaction, recipient);
			}
		});
	}

	@Override
	public Observable<Boolean> canSendReceipt(final String deviceTransactionId, final ReceiptStrategy<MPOSTransaction> receiptStrategy) {
		// Login is checked at subscription, before the lookup of the logged-in user and merchant.
		return Observable.fromCallable(new Callable<MPOSTransaction>() {
			@Override
			public MPOSTransaction call() throws Exception {
				assertUserLoggedIn();
				return mposDao.getFinancialTransactionsById(deviceTransactionId, getLoggedUser(), getMerchant());
			}
		}).map(new Func1<MPOSTransaction, Boolean>() {
			@Override
			public Boolean call(MPOSTransaction transaction) {
				return receiptStrategy.canSendReceipt(transaction);
			}
		});
	}

	@Override
	public Observable<Void> synchronizeTransactions(final int days) {
		// days is passed through unchanged. Its meaning and range are left to the transaction-data
		// service, as in getTransactions.
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<Void>>() {
			@Override
			public Observable<Void> call(Void aVoid) {
				return transactionDataManagementService.synchronizeTransactions(days);
			}
		});
	}

	@Override
	public Observable<MPOSTransaction> getTransactions(final int days) {
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<MPOSTransaction>>() {
			@Override
			public Observable<MPOSTransaction> call(Void aVoid) {
				return transactionDataManagementService.getTransactions(days);
			}
		});
	}

	/**
	 * Copies each field by hand into a PaymentData-typed parameter set. A field added to
	 * TransactionParameters must also be copied here, or the payment side gets the builder's
	 * default. The monitor is the one value not copied: it is replaced by an adapter that turns
	 * each PaymentData callback into an MPOSTransaction for the caller's monitor, using the user
	 * and merchant passed in.
	 */
	private static TransactionParameters<PaymentData> wrapTransactionParameters(TransactionParameters<MPOSTransaction> transactionParameters,
			MobileUser user, MobileMerchant merchant) {
		PaymentMonitor<PaymentData> paymentMonitor = new PaymentMonitorAdapter(transactionParameters.getPaymentMonitor(), user,
				merchant);
		return TransactionParameters.<PaymentData>builder()
				.transactionMode(transactionParameters.getTransactionMode())
				.transactionType(transactionParameters.getTransactionType())
				.amount(transactionParameters.getAmount())
				.currency(transactionParameters.getCurrency())
				.description(transactionParameters.getDescription())
				.paymentUI(transactionParameters.getPaymentUI())
				.paymentMonitor(paymentMonitor)
				.disconnectDeviceAfterTransaction(transactionParameters.isDisconnectDeviceAfterTransaction())
				.electronicSignatureCaptureEnabled(transactionParameters.isElectronicSignatureCaptureEnabled())
				.userLogin(transactionParameters.getUserLogin())
				.dccPossible(transactionParameters.isDccPossible())
				.beneficiaryIdentifier(transactionParameters.getBeneficiaryIdentifier())
				.build();
	}

	@Override
	public Observable<MPOSTransaction> getTransactionById(final String deviceTransactionId) {
		return assertUserLoggedInRx().flatMap(new Func1<Void, Observable<MPOSTransaction>>() {
			@Override
			public Observable<MPOSTransaction> call(Void aVoid) {
				return transactionDataManagementService.getTransactionById(deviceTransactionId);
			}
		});
	}

	@Override
	public Observable<TerminalPermissions> getTerminalPermissions(final StoredDevice device) {
		// The first map only passes the device through once the login check has emitted. This way
		// the permission lookup, which needs the logged user and merchant, runs after the check.
		return assertUserLoggedInRx().map(new Func1<Void, StoredDevice>() {
			@Override
			public StoredDevice call(Void aVoid) {
				return device;
			}
		}).map(new Func1<StoredDevice, TerminalPermissions>() {
			@Override
			public TerminalPermissions call(StoredDevice terminal) {
				return terminalPermissionService.getTerminalPermissions(terminal);
			}
		});
	}

	/**
	 * Lombok generates chained fluent setters named after the fields, such as mposDao(dao), each
	 * of which returns the builder. build passes any field that was not set as null.
	 */
	@Setter
	@ToString
	@Accessors(fluent = true)
	public static class MPOSApiImplBuilder {

		private MposDao mposDao;
		private CardReaderMessageProvider cardReaderMessageProvider;
		private FullHostCommunication hostCommunication;
		private CAKeys caKeys;
		private Set<DeviceType> supportedDeviceTypes;

		/**
		 * Package-private, so code outside the package gets a builder through
		 * MPOSApiImpl.builder().
		 */
		MPOSApiImplBuilder() {
		}

		public MPOSApiImpl build() {
			return new MPOSApiImpl(mposDao, cardReaderMessageProvider, hostCommunication, caKeys, supportedDeviceTypes);
		}

	}

}
