/*
 * Manages a merchant's stored payment terminals. It saves and deletes them, picks the logged
 * user's default terminal, refreshes terminal parametrization from the server, opens connections
 * and uploads CA keys. Most methods read the logged user id and merchant id from UserLoginService
 * and hand storage to MposDao, so a user must be logged in before they run. The Rx variants wrap
 * the synchronous methods in Observable.fromCallable, so their work is deferred until subscription
 * and failures arrive through onError. Setting a default checks permission freshness first,
 * refreshes parametrization when it is stale, and maps the outcome or error to a
 * DefaultTerminalChangeInfo before the default is stored. Connecting checks the device type
 * against the configured supported set, turns the asynchronous connect callbacks into an
 * Observable, and uploads CA keys when the device's stored key version is older.
 */
package pl.dortanex.mpos.api;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.mpos.api.DefaultTerminalChangeInfo.ParametrizationRefreshStatus;
import pl.dortanex.mpos.api.TerminalParamsRefreshingInfo.RefreshingStatus;
import pl.dortanex.mpos.api.error.TerminalNotAvailable;
import pl.dortanex.mpos.api.error.UnknownPermissionsError;
import pl.dortanex.mpos.dao.MposDao;
import pl.dortanex.mpos.mobile.payment.api.ConnectedDevice;
import pl.dortanex.mpos.mobile.payment.api.ConnectingProcessListener;
import pl.dortanex.mpos.mobile.payment.api.ConnectionAttempt;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnectionProvider;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.mobile.payment.api.PaymentApi;
import pl.dortanex.mpos.mobile.payment.api.device.AddressableDevice;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.model.UserLoginError;
import pl.dortanex.mpos.payment.model.CAKeys;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;

import rx.Observable;
import rx.Observable.Transformer;
import rx.Subscriber;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Stateless apart from its injected collaborators; every per-user or per-merchant value is fetched
 * from UserLoginService on each call rather than cached.
 */
public class DeviceManagementService {

    private static final Logger log = LoggerFactory.getLogger(DeviceManagementService.class);
    private PaymentApi paymentApi;
    private MposDao mposDao;
    /**
     * May be null; uploadCAKeys fails fast with IllegalArgumentException in that case, and
     * connectToDevice(StoredDevice, …) reaches it on every successful connection.
     */
    private CAKeys caKeys;
    /**
     * Both the lookup by code in prepareDeviceForConnection and the membership check in
     * assertDeviceIsSupported use this set, so a type missing here can never be connected.
     */
    private Set<DeviceType> supportedDeviceTypes;
    private final UserLoginService userLoginService;
    private final TerminalPermissionService terminalPermissionService;

    public DeviceManagementService(PaymentApi paymentApi, MposDao mposDao, CAKeys caKeys, Set<DeviceType> supportedDeviceTypes,
                                   UserLoginService userLoginService, TerminalPermissionService terminalPermissionService) {
        this.paymentApi = paymentApi;
        this.mposDao = mposDao;
        this.caKeys = caKeys;
        this.supportedDeviceTypes = supportedDeviceTypes;
        this.userLoginService = userLoginService;
        this.terminalPermissionService = terminalPermissionService;
    }

    /**
     * The default entry is cleared before the device row is removed, so the isDefaultDevice check
     * runs while the device is still stored. Only the logged user's default is cleared, although
     * the device list itself is shared by the merchant.
     */
    public void deleteDevice(final StoredDevice device) {
        if(isDefaultDevice(device)) {
            mposDao.removeDefaultDevice(userLoginService.getLoggedUser().getId());
        }
        mposDao.removeDevice(device);
    }

    /**
     * Deferred until subscription; emits the same device instance it was given, which
     * refreshTerminalParametrization reports as the removed terminal.
     */
    public Observable<StoredDevice> deleteDeviceRx(final StoredDevice device) {
        return Observable.fromCallable(new Callable<StoredDevice>() {
            @Override
            public StoredDevice call() throws Exception {
                deleteDevice(device);
                return device;
            }
        });
    }

    /**
     * The default is scoped by both the logged user id and the merchant id, so one device can be
     * the default for one user and not for another.
     */
    public boolean isDefaultDevice(StoredDevice device) {
        return mposDao.isDefaultDevice(device, userLoginService.getLoggedUser().getId(), userLoginService.getUserMerchant().getMerchantId());
    }

    public void setDefaultDevice(StoredDevice device) {
        mposDao.setDefaultDevice(device, userLoginService.getLoggedUser().getId());
    }

    /**
     * Flow: if the stored permissions are actual, the result is PARAMETRIZATION_ACTUAL with no
     * server call. Otherwise parametrization is refreshed and the result or error is mapped by
     * specifyTerminalChangeInfo. The device is stored as default only when a
     * DefaultTerminalChangeInfo is emitted. TerminalNotAvailable and UnknownPermissionsError are
     * raised inside the operators, so they reach subscribers through onError rather than being
     * thrown by this call.
     */
    public Observable<DefaultTerminalChangeInfo> setDefaultDeviceRx(final StoredDevice device) throws TerminalNotAvailable, UnknownPermissionsError {
        return isDeviceParametrizationActualRx(device).flatMap(new Func1<Boolean, Observable<DefaultTerminalChangeInfo>>() {
            @Override
            public Observable<DefaultTerminalChangeInfo> call(Boolean isActual) {
                if (isActual) {
                    return Observable.just(createInfoWhenParametrizationActual(device));
                }
                else {
                    // Refresh errors are turned into values by the transformer, so a failed server
                    // call can still end as PARAMETRIZATION_NOT_REFRESHED instead of ending the
                    // stream.
                    return refreshTerminalParametrization(device)
                            .compose(wrapTerminalParametrizationRefreshErrors())
                            .map(new Func1<RefreshingParametrizationChainInfo, DefaultTerminalChangeInfo>() {
                                @Override
                                public DefaultTerminalChangeInfo call(
                                        RefreshingParametrizationChainInfo refreshingParametrizationChainInfo) {
                                    // The chain info carries exactly one of error or refreshing
                                    // info, so the get() in the else branch always finds a value.
                                    Optional<Throwable> error = refreshingParametrizationChainInfo.getError();
                                    if (error.isPresent()) {
                                        return specifyTerminalChangeInfo(error.get(), device);
                                    } else {
                                        return specifyTerminalChangeInfo(refreshingParametrizationChainInfo.getTerminalParamsRefreshingInfo().get(), device);
                                    }
                                }
                            });
                }
            }
        }).doOnNext(new Action1<DefaultTerminalChangeInfo>() {
            // Runs only after a change info was produced; if either specifyTerminalChangeInfo
            // overload threw, this is skipped and the previous default stays.
            @Override
            public void call(DefaultTerminalChangeInfo defaultTerminalChangeInfo) {
                setDefaultDevice(device);
            }
        });
    }

    /**
     * A refresh failure is tolerated only if permissions for the device are already stored. With
     * none, it becomes UnknownPermissionsError carrying the original cause. Otherwise the device
     * becomes default with its existing parametrization and status PARAMETRIZATION_NOT_REFRESHED.
     */
    private DefaultTerminalChangeInfo specifyTerminalChangeInfo(Throwable error, StoredDevice device) {
        if (terminalPermissionService.getTerminalPermissions(device) == null) {
            log.error("Permission error occurred: {}", error.getMessage());
            throw new UnknownPermissionsError("Permissions do not exists for logged user and selected device ", error, device);
        }
        return createInfoWhenParametrizationRefreshError(device);
    }

    /**
     * Only TERMINAL_REMOVED is special. In that case refreshTerminalParametrization has already
     * deleted the device locally, so it cannot become the default. SUCCESS and any other status
     * map to PARAMETRIZATION_REFRESHED.
     */
    private DefaultTerminalChangeInfo specifyTerminalChangeInfo(TerminalParamsRefreshingInfo terminalParamsRefreshingInfo, StoredDevice device) {
        switch(terminalParamsRefreshingInfo.getRefreshingStatus()) {
            case TERMINAL_REMOVED: throw new TerminalNotAvailable("Device was removed during default device change attempt", device);
            default: return createInfoWhenParametrizationRefreshSuccess(device);
        }
    }

    /**
     * Converts every emission and any upstream error into a RefreshingParametrizationChainInfo
     * through onErrorReturn. The downstream map can then choose the outcome from one value type,
     * and the stream still completes normally after a failure.
     */
    private Transformer<TerminalParamsRefreshingInfo, RefreshingParametrizationChainInfo> wrapTerminalParametrizationRefreshErrors() {
        return new Transformer<TerminalParamsRefreshingInfo, RefreshingParametrizationChainInfo>() {
            @Override
            public Observable<RefreshingParametrizationChainInfo> call(Observable<TerminalParamsRefreshingInfo> terminalParamsRefreshingInfoObservable) {
                return terminalParamsRefreshingInfoObservable
                        .map(new Func1<TerminalParamsRefreshingInfo, RefreshingParametrizationChainInfo>() {
                            @Override
                            public RefreshingParametrizationChainInfo call(TerminalParamsRefreshingInfo terminalParamsRefreshingInfo) {
                                return new RefreshingParametrizationChainInfo(null, terminalParamsRefreshingInfo);
                            }
                        })
                        .onErrorReturn(new Func1<Throwable, RefreshingParametrizationChainInfo>() {
                            @Override
                            public RefreshingParametrizationChainInfo call(Throwable throwable) {
                                return new RefreshingParametrizationChainInfo(throwable, null);
                            }
                        });
            }
        };
    }

    /**
     * The three factories differ only in the ParametrizationRefreshStatus they set; each names the
     * given device as the new default.
     */
    private DefaultTerminalChangeInfo createInfoWhenParametrizationActual(StoredDevice device) {
        return DefaultTerminalChangeInfo.builder()
                .parametrizationRefreshStatus(ParametrizationRefreshStatus.PARAMETRIZATION_ACTUAL)
                .newDefaultDevice(device)
                .build();
    }

    private DefaultTerminalChangeInfo createInfoWhenParametrizationRefreshSuccess(StoredDevice device) {
        return DefaultTerminalChangeInfo.builder()
                .parametrizationRefreshStatus(ParametrizationRefreshStatus.PARAMETRIZATION_REFRESHED)
                .newDefaultDevice(device)
                .build();
    }

    private DefaultTerminalChangeInfo createInfoWhenParametrizationRefreshError(StoredDevice device) {
        return DefaultTerminalChangeInfo.builder()
                .parametrizationRefreshStatus(ParametrizationRefreshStatus.PARAMETRIZATION_NOT_REFRESHED)
                .newDefaultDevice(device)
                .build();
    }

    public StoredDevice getDefaultDevice() {
        return mposDao.getDefaultDevice(userLoginService.getLoggedUser().getId(), userLoginService.getUserMerchant().getMerchantId());
    }

    /**
     * Devices are listed per merchant, not per user. A null from the DAO becomes an empty
     * immutable list, so callers never get null but must not try to modify the result.
     */
    public List<StoredDevice> getStoredDevices() {
        List<StoredDevice> storedDevices = mposDao.getDevicesByMerchant(userLoginService.getUserMerchant().getMerchantId());
        if(storedDevices != null) {
            return storedDevices;
        }
        else {
            return ImmutableList.of();
        }
    }

    /**
     * Lookup is scoped to the logged user's merchant, so a serial number registered under another
     * merchant is not found here.
     */
    public StoredDevice getStoredDevice(String serialNumber) {
        return mposDao.getDeviceBySerial(serialNumber, userLoginService.getUserMerchant().getMerchantId());
    }

    public StoredDevice getStoredDeviceByAddress(String address) {
        return mposDao.getDeviceByAddress(address, userLoginService.getUserMerchant().getMerchantId());
    }

    /**
     * Builds the stored record from three sources: the paired device (name, Bluetooth address,
     * type code), the connection (serial number) and its payment parameters (TID, MID,
     * currencies). The merchant id comes from the logged user, and lastRefreshTime is the current
     * time. CA key version is not set here, so a later non-forced uploadCAKeys treats the device
     * as needing keys.
     */
    public StoredDevice saveConnectedDevice(ConnectedDevice connectedDevice, TerminalPermissions terminalPermissions) throws Exception {
        StoredDevice device = StoredDevice.builder()
                .name(connectedDevice.getPairedDevice().getName())
                .bluetoothMacAddress(connectedDevice.getPairedDevice().getAddress())
                .serialNumber(connectedDevice.getSerialNumber())
                .merchantId(userLoginService.getUserMerchant().getMerchantId())
                .TID(connectedDevice.getPaymentParameters().getTID())
                .MID(connectedDevice.getPaymentParameters().getMID())
                .parameters(connectedDevice.getPaymentParameters())
                .currencies(connectedDevice.getPaymentParameters().getCurrencies())
                .deviceType(connectedDevice.getPairedDevice().getDeviceType().getCode())
                .lastRefreshTime(new Date())
                .build();

        // The device is inserted before its permissions are saved, so the permission record refers
        // to a device that already exists in storage.
        insertDevice(device);
        terminalPermissionService.saveTerminalPermissions(terminalPermissions, device);
        return device;
    }

    /**
     * Asks the server for the terminal's parametrization by serial number and branches on the
     * response code. SUCCESS saves the new parameters and permissions and emits SUCCESS with the
     * updated device. NOT_PERMITTED_TO_ACQ_OR_TERMINAL deletes the device locally and emits
     * TERMINAL_REMOVED. Any other code becomes a UserLoginError in onError. A null device fails
     * synchronously in checkNotNull, before any Observable is returned.
     */
    public Observable<TerminalParamsRefreshingInfo> refreshTerminalParametrization(final StoredDevice device) throws UserLoginError {
        checkNotNull(device, "Device must be specified");
        return userLoginService.getParametrizationWithTerminal(device.getSerialNumber())
                .flatMap(new Func1<POSParametrizationResponse, Observable<TerminalParamsRefreshingInfo>>() {
                    @Override
                    public Observable<TerminalParamsRefreshingInfo> call(final POSParametrizationResponse response) {
                        if (response.getResponseCode() == POSResponseCode.SUCCESS) {
                            return saveTerminalParamsRx(device, response)
                                    .map(new Func1<StoredDevice, TerminalParamsRefreshingInfo>() {
                                        @Override
                                        public TerminalParamsRefreshingInfo call(StoredDevice storedDevice) {
                                            return TerminalParamsRefreshingInfo.builder()
                                                    .refreshingStatus(RefreshingStatus.SUCCESS)
                                                    .updatedDevice(storedDevice)
                                                    .build();
                                        }
                                    });
                        }
                        else if (response.getResponseCode() == POSResponseCode.NOT_PERMITTED_TO_ACQ_OR_TERMINAL) {
                            return deleteDeviceRx(device)
                                    .map(new Func1<StoredDevice, TerminalParamsRefreshingInfo>() {
                                        @Override
                                        public TerminalParamsRefreshingInfo call(StoredDevice storedDevice) {
                                            return TerminalParamsRefreshingInfo.builder()
                                                    .refreshingStatus(RefreshingStatus.TERMINAL_REMOVED)
                                                    .updatedDevice(storedDevice)
                                                    .build();
                                        }
                                    });
                        }
                        else {
                            // Exceptions.propagate lets the error leave the Func1, which cannot
                            // declare checked exceptions; RxJava then routes it to onError.
                            throw Exceptions.propagate(new UserLoginError("Log in user error", response.getResponseCode()));
                        }
                    }
                });
    }

    public void insertDevice(StoredDevice device) {
        mposDao.insertDevice(device);
    }

    public void updateDevice(StoredDevice device) {
        mposDao.updateDevice(device);
    }

    /**
     * Uploads when forced, when the stored device has no key version, or when its version compares
     * lower than the configured one. Example: forceUpdate false and stored version equal to the
     * configured one gives compareTo == 0, so the same storedDevice is returned with no device or
     * DAO call. The keys are sent before the new version is persisted, so a failed upload leaves
     * the old version recorded.
     */
    public StoredDevice uploadCAKeys(boolean forceUpdate, ConnectedDevice connectedDevice, StoredDevice storedDevice) throws Exception {
        checkArgument(caKeys != null, "CA keys not configured");

        if(forceUpdate || storedDevice.getCaKeyVersion() == null || storedDevice.getCaKeyVersion().compareTo(caKeys.getVersion()) < 0) {
            log.info("Uploading ca keys, new version={}", caKeys.getVersion());
            connectedDevice.uploadCAKeys(caKeys.getKeys());
            StoredDevice updatedDevice = storedDevice.withCaKeyVersion(caKeys.getVersion());
            updateDevice(updatedDevice);
            return updatedDevice;
        }

        return storedDevice;
    }

    /**
     * Resolves the stored device to a PairedDevice, connects without a process listener, then
     * checks CA keys without forcing. Type resolution runs inside fromCallable, so an unsupported
     * type arrives as onError. The key check uses the storedDevice passed in, and the updated
     * record returned by uploadCAKeys is discarded here. If the upload throws, downstream gets an
     * error instead of the ConnectedDevice.
     */
    public Observable<ConnectedDevice> connectToDevice(final StoredDevice storedDevice, final DeviceConnectionProvider connectionProvider) {
        return Observable.fromCallable(new Callable<PairedDevice>() {
            @Override
            public PairedDevice call() throws Exception {
                return prepareDeviceForConnection(storedDevice);
            }
        }).flatMap(new Func1<PairedDevice, Observable<ConnectedDevice>>() {
            @Override
            public Observable<ConnectedDevice> call(PairedDevice pairedDevice) {
                return connectToDevice(pairedDevice, connectionProvider, null);
            }
        }).doOnNext(new Action1<ConnectedDevice>() {
            @Override
            public void call(ConnectedDevice connectedDevice) {
                try {
                    uploadCAKeys(false, connectedDevice, storedDevice);
                } catch (Exception e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * Bridges PaymentApi's callback-based connect into a single-item Observable. The type check
     * runs first, inside fromCallable, so an unsupported type fails before any connection attempt.
     * subscribeOn(Schedulers.io()) makes connectToDeviceAsync start on an I/O thread at
     * subscription.
     */
    public Observable<ConnectedDevice> connectToDevice(final PairedDevice pairedDevice, final DeviceConnectionProvider connectionProvider, final ConnectingProcessListener connectingProcessListener)
    {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                assertDeviceIsSupported(pairedDevice.getDeviceType());
                return null;
            }
        }).flatMap(new Func1<Void, Observable<ConnectedDevice>>() {
            @Override
            public Observable<ConnectedDevice> call(Void aVoid) {
                return Observable.<ConnectedDevice>create(new Observable.OnSubscribe<ConnectedDevice>() {
                    @Override
                    public void call(final Subscriber<? super ConnectedDevice> subscriber) {
                        final ConnectionAttempt connectionAttempt = paymentApi.connectToDeviceAsync(pairedDevice,
                                connectionProvider,
                                new EventCallback<ConnectedDevice>() {
                                    @Override
                                    public void triggerEvent(ConnectedDevice connectedDevice) {
                                        // If the subscriber left before the connection finished,
                                        // the established connection is closed instead of being
                                        // delivered, so nobody is left holding an open device.
                                        // Otherwise exactly one onNext is followed by onCompleted.
                                        log.info("Subscriber {} isSubscribed={}", subscriber, subscriber.isUnsubscribed());
                                        if(subscriber.isUnsubscribed()) {
                                            log.info("Subscriber {} isUnsubscribed the connection will be closed", subscriber, subscriber.isUnsubscribed());
                                            connectedDevice.closeConnection();
                                        }
                                        else {
                                            subscriber.onNext(connectedDevice);
                                            subscriber.onCompleted();
                                        }
                                    }
                                },
                                new EventCallback<Exception>() {
                                    @Override
                                    public void triggerEvent(Exception e) {
                                        // Connection failures are passed through as-is to the
                                        // subscriber's onError.
                                        subscriber.onError(e);
                                    }
                                },
                                connectingProcessListener);

                        // Unsubscribing cancels the pending attempt. A failure while cancelling is
                        // only logged, because unsubscribe cannot report errors back to the
                        // caller.
                        subscriber.add(new Subscription() {
                            @Override
                            public void unsubscribe() {
                                try {
                                    connectionAttempt.cancel();
                                }
                                catch (Exception e) {
                                    log.error("Error cancelling connection attempt after unsubscribed");
                                }
                            }

                            @Override
                            public boolean isUnsubscribed() {
                                return false;
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
            }
        });
    }

    /**
     * Matches the stored type code against each supported DeviceType's code; if several share a
     * code, the last one iterated wins. With no match the type stays null and
     * assertDeviceIsSupported throws. The stored Bluetooth MAC address becomes the device address,
     * and stored parameters are reused, so nothing is fetched from the server here.
     */
    private PairedDevice prepareDeviceForConnection(StoredDevice storedDevice) {
        DeviceType supportedDeviceType = null;
        for(DeviceType type : supportedDeviceTypes) {
            if(type.getCode().equals(storedDevice.getDeviceType())) {
                supportedDeviceType = type;
            }
        }
        assertDeviceIsSupported(supportedDeviceType);
        return AddressableDevice.builder()
                .deviceType(supportedDeviceType)
                .paymentParameters(storedDevice.getParameters())
                .name(storedDevice.getName())
                .address(storedDevice.getBluetoothMacAddress())
                .build();
    }

    /**
     * Rejects both a null type, the result of a failed code lookup, and a type absent from the
     * configured supported set.
     */
    private void assertDeviceIsSupported(DeviceType deviceType) {
        if(deviceType == null || !supportedDeviceTypes.contains(deviceType)) {
            throw new IllegalArgumentException("DeviceType not recognized or is not supported");
        }
    }

    /**
     * Builds the refreshed device from the server response with the current time as
     * lastRefreshTime, then saves it and then its permissions, in that order. If the update fails,
     * the error propagates and the permissions from the response are not saved. Emits the
     * refreshed device, which refreshTerminalParametrization reports as the updated device.
     */
    public Observable<StoredDevice> saveTerminalParamsRx(final StoredDevice device, final POSParametrizationResponse response) {
        return Observable.fromCallable(new Callable<StoredDevice>() {
            @Override
            public StoredDevice call() throws Exception {
                return device
                        .withPaymentParameters(PaymentParameters.createFromResponse(response))
                        .withLastRefreshTime(new Date());
            }
        }).doOnNext(new Action1<StoredDevice>() {
            @Override
            public void call(StoredDevice storedDevice) {
                try {
                    updateDevice(storedDevice);
                } catch (Exception e) {
                    throw Exceptions.propagate(e);
                }
            }
        }).doOnNext(new Action1<StoredDevice>() {
            @Override
            public void call(StoredDevice device) {
                // Permissions are derived from the terminal params in the same response that
                // produced the payment parameters, keeping both in step.
                TerminalPermissions terminalPermissions = TerminalPermissions.fromTerminalParametrizationResponse(response.getTerminalParams());
                terminalPermissionService.saveTerminalPermissions(terminalPermissions, device);
            }
        });
    }

    /**
     * Freshness is judged only from the permissions stored for this device; no server call is
     * made.
     */
    public boolean isDeviceParametrizationActual(StoredDevice device) {
        return terminalPermissionService.arePermissionsActualForDevice(terminalPermissionService.getTerminalPermissions(device));
    }

    public Observable<Boolean> isDeviceParametrizationActualRx(final StoredDevice device) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return isDeviceParametrizationActual(device);
            }
        });
    }

    /**
     * Carries either the refresh error or the refresh result through the Rx chain. The constructor
     * rejects both-null and both-set with IllegalArgumentException, so exactly one of the two
     * Optionals is present.
     */
    private static class RefreshingParametrizationChainInfo {
        private final Throwable error;
        private final TerminalParamsRefreshingInfo terminalParamsRefreshingInfo;

        private RefreshingParametrizationChainInfo(Throwable error, TerminalParamsRefreshingInfo terminalParamsRefreshingInfo) {
            checkArgument((error == null && terminalParamsRefreshingInfo != null) || (error != null && terminalParamsRefreshingInfo == null), "Only one argument must be specified in this class");
            this.error = error;
            this.terminalParamsRefreshingInfo = terminalParamsRefreshingInfo;
        }

        public Optional<Throwable> getError() {
            return fromNullable(error);
        }

        public Optional<TerminalParamsRefreshingInfo> getTerminalParamsRefreshingInfo() {
            return fromNullable(terminalParamsRefreshingInfo);
        }

    }
}
