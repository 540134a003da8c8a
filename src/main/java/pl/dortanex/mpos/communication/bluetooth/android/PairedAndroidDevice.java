/*
 * Represents a paired device backed by an Android BluetoothDevice. Its name and address come
 * directly from that object, while its device type and payment parameters live in the shared base
 * class. Instances come from the builder or from createPairedDeviceFromBluetoothDevice, which
 * keeps only devices that a DeviceFilter recognises.
 */
package pl.dortanex.mpos.communication.bluetooth.android;

import android.bluetooth.BluetoothDevice;

import com.google.common.base.Preconditions;

import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.device.PairedDeviceBase;
import pl.dortanex.mpos.payment.model.PaymentParameters;

public class PairedAndroidDevice extends PairedDeviceBase {

    private BluetoothDevice androidBluetoothDevice;

    public BluetoothDevice getAndroidBluetoothDevice() {
        return this.androidBluetoothDevice;
    }

    public static PairedAndroidDeviceBuilder builder() {
        return new PairedAndroidDeviceBuilder();
    }

    public PairedAndroidDevice(BluetoothDevice androidBluetoothDevice, DeviceType deviceType, PaymentParameters paymentParameters) {
        super(deviceType, paymentParameters);
        this.androidBluetoothDevice = androidBluetoothDevice;
    }

    @Override
    public String getName() {
        return androidBluetoothDevice.getName();
    }

    @Override
    public String getAddress() {
        return androidBluetoothDevice.getAddress();
    }

    /**
     * Returns null, not an exception, when the filter matches no device type for the address and
     * name; null arguments fail with IllegalArgumentException.
     */
    public static PairedAndroidDevice createPairedDeviceFromBluetoothDevice(DeviceFilter deviceFilter, BluetoothDevice btDevice) {
        Preconditions.checkArgument(deviceFilter != null, "DeviceFilter cannot be null");
        Preconditions.checkArgument(btDevice != null, "BluetoothDevice cannot be null");

        DeviceType matchingDeviceType = deviceFilter.getMatchingDeviceType(btDevice.getAddress(), btDevice.getName());
        if (matchingDeviceType == null) {
            return null;
        }
        return builder()
                .androidBluetoothDevice(btDevice)
                .deviceType(matchingDeviceType)
                .build();
    }

    /**
     * Any field left unset is passed to the constructor as null, as happens to payment parameters
     * in both the factory method here and createConnection.
     */
    public static class PairedAndroidDeviceBuilder {
        private BluetoothDevice androidBluetoothDevice;
        private DeviceType deviceType;
        private PaymentParameters paymentParameters;

        /**
         * Package-private, so callers outside this package obtain a builder through
         * PairedAndroidDevice.builder().
         */
        PairedAndroidDeviceBuilder() {
        }

        public PairedAndroidDeviceBuilder androidBluetoothDevice(BluetoothDevice androidBluetoothDevice) {
            this.androidBluetoothDevice = androidBluetoothDevice;
            return this;
        }

        public PairedAndroidDevice build() {
            return new PairedAndroidDevice(this.androidBluetoothDevice, this.deviceType, this.paymentParameters);
        }

        public PairedAndroidDeviceBuilder deviceType(DeviceType deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public PairedAndroidDeviceBuilder paymentParameters(PaymentParameters paymentParameters) {
            this.paymentParameters = paymentParameters;
            return this;
        }

        @Override
        public String toString() {
            // Prints all three builder fields, showing unset ones as null.
            return "PairedAndroidDevice.PairedAndroidDeviceBuilder(androidBluetoothDevice=" + this.androidBluetoothDevice + ", deviceType=" + this.deviceType + ", paymentParameters=" + this.paymentParameters + ")";
        }
    }
}
