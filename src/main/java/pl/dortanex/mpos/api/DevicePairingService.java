/*
 * Pairs a payment device in one reactive chain. It connects through DeviceManagementService, saves
 * the connected device with permissions taken from the parametrization received while connecting,
 * makes it the default device, tries to upload CA keys, then closes the connection and emits the
 * stored device. The connecting listener and the save step share one per-call
 * ConnectingProcessDataContainer, so the parametrization callback has to fire before the connected
 * device is emitted. Failures after connecting are wrapped in DevicePairingError, which lets the
 * error handler close the connection before passing on the original cause.
 */
package pl.dortanex.mpos.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Value;
import lombok.experimental.Wither;
import pl.dortanex.mpos.mobile.payment.api.ConnectedDevice;
import pl.dortanex.mpos.mobile.payment.api.ConnectingProcessListener;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnectionProvider;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;

public class DevicePairingService {

    private static final Logger log = LoggerFactory.getLogger(DevicePairingService.class);

    /**
     * Performs every connect, save, default-device and CA-key call made by the pairing chain.
     */
    private DeviceManagementService deviceManagementService;

    public DevicePairingService(DeviceManagementService deviceManagementService) {
        this.deviceManagementService = deviceManagementService;
    }

    public Observable<StoredDevice> pairDevice(PairedDevice pairedDevice, DeviceConnectionProvider
            connectionProvider) {
        // A new container is created for each call, so separate pairings do not share
        // parametrization data.
        final ConnectingProcessDataContainer connectingProcessDataContainer = new
                ConnectingProcessDataContainer();

        Observable<ConnectedDevice> connectedDevice = deviceManagementService.connectToDevice(pairedDevice,
                connectionProvider, new ConnectingProcessListener() {
            @Override
            public void onParametrizationReceived(POSParametrizationResponse
                                                          posParametrizationResponse) {
                // The response is stored here because the listener has no other way to hand it to
                // the save step below.
                connectingProcessDataContainer.setPosParametrizationResponse(posParametrizationResponse);
            }
        })
                .doOnNext(new Action1<ConnectedDevice>() {
                    @Override
                    public void call(ConnectedDevice connectedDevice) {
                        log.info("Device is connected {}", connectedDevice);
                    }
                });
        return connectedDevice.map(new Func1<ConnectedDevice, DevicePairingInfo>() {
            @Override public DevicePairingInfo call(ConnectedDevice connectedDevice) {
                try {
                    // Permissions are derived from the terminal params of the response captured
                    // during connecting.
                    StoredDevice savedDevice = deviceManagementService.saveConnectedDevice(connectedDevice,
                            TerminalPermissions.fromTerminalParametrizationResponse
                                    (connectingProcessDataContainer.getPosParametrizationResponse
                                            ().getTerminalParams()));
                    return new DevicePairingInfo(connectedDevice, savedDevice);
                } catch (Exception e) {
                    // Wrapping keeps the connected device with the error so onErrorResumeNext can
                    // close it. Exceptions.propagate rethrows this RuntimeException as it is.
                    throw Exceptions.propagate(new DevicePairingError(e, connectedDevice));
                }
            }
        })
                .doOnNext(new Action1<DevicePairingInfo>() {
                    @Override public void call(DevicePairingInfo devicePairingInfo) {
                        try {
                            // Runs only after a successful save. A failure here also ends pairing,
                            // with the connection closed by the error handler.
                            deviceManagementService.setDefaultDevice(devicePairingInfo.getStoredDevice());
                        } catch (Exception e) {
                            throw Exceptions.propagate(new DevicePairingError(e, devicePairingInfo
                                    .getConnectedDevice()));
                        }
                    }
                })
                .map(new Func1<DevicePairingInfo, DevicePairingInfo>() {
                    @Override
                    public DevicePairingInfo call(DevicePairingInfo devicePairingInfo) {
                        try {
                            return devicePairingInfo.withStoredDevice(deviceManagementService
                                    .uploadCAKeys(false, devicePairingInfo
                                            .getConnectedDevice(), devicePairingInfo.getStoredDevice()));
                        } catch (Exception e) {
                            // Unlike the earlier steps, a CA key upload failure does not fail
                            // pairing. The device saved before the upload is emitted instead.
                            log.error("Error on uploading CA keys (ignored)", e);
                            return devicePairingInfo;
                        }

                    }
                })
                .doOnNext(new Action1<DevicePairingInfo>() {
                    @Override public void call(DevicePairingInfo pairingInfo) {
                        // Closes the connection on the success path only; the error path closes it
                        // in onErrorResumeNext.
                        pairingInfo.getConnectedDevice().closeConnection();
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends DevicePairingInfo>>() {
                    @Override public Observable<? extends DevicePairingInfo> call(Throwable throwable) {
                        // Only errors wrapped above carry a device to close. Errors from
                        // connecting itself, or from closing the connection, pass through
                        // unchanged.
                        if (throwable instanceof DevicePairingError) {
                            DevicePairingError error = (DevicePairingError) throwable;
                            error.getConnectedDevice().closeConnection();
                            // Unwraps the error so subscribers see the original exception rather
                            // than the private wrapper.
                            return Observable.error(throwable.getCause());
                        } else {
                            return Observable.error(throwable);
                        }
                    }
                })
                .map(new Func1<DevicePairingInfo, StoredDevice>() {
                    @Override
                    public StoredDevice call(DevicePairingInfo devicePairingInfo) {
                        return devicePairingInfo.getStoredDevice();
                    }
                });
    }

    /**
     * Mutable holder that carries the parametrization from the listener callback to the later save
     * step within one pairDevice call.
     */
    private class ConnectingProcessDataContainer {

        private POSParametrizationResponse posParametrizationResponse;

        public void setPosParametrizationResponse(POSParametrizationResponse posParametrizationResponse) {
            this.posParametrizationResponse = posParametrizationResponse;
        }

        public POSParametrizationResponse getPosParametrizationResponse() {
            return posParametrizationResponse;
        }
    }

    /**
     * Carries the connected device alongside a failure so the connection can be closed before the
     * cause is re-emitted.
     */
    private static class DevicePairingError extends RuntimeException {
        private ConnectedDevice connectedDevice;

        public ConnectedDevice getConnectedDevice() {
            return connectedDevice;
        }

        public DevicePairingError(Throwable cause, ConnectedDevice connectedDevice) {
            super(cause);
            this.connectedDevice = connectedDevice;
        }
    }

    /**
     * Lombok makes the fields private final with getters, and withStoredDevice returns a copy in
     * which only the stored device is replaced.
     */
    @Value
    @Wither
    private static class DevicePairingInfo {
        ConnectedDevice connectedDevice;
        StoredDevice storedDevice;
    }

}
