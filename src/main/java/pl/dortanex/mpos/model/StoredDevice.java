/*
 * Records a paired payment device: its name, Bluetooth address, serial number and device type, its
 * merchant and terminal identifiers, payment parameters, currencies and last refresh time.
 * Instances come from the nested builder, whose build() calls the package-private constructor, and
 * all fields are final, so changes go through with-methods that return copies. Three notions of
 * sameness coexist: equals and hashCode use merchantId and TID, isSamePhysicalDevice uses serial
 * number and device type, and isSameMerchantDevice adds merchantId to that. withPaymentParameters
 * swaps in new parameters together with the MID, TID and currencies read from them.
 */
package pl.dortanex.mpos.model;

import java.util.Date;
import java.util.List;

import lombok.NonNull;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.POSCurrency;

public class StoredDevice {

    private final String name;
    private final String bluetoothMacAddress;
    private final String serialNumber;
    private final String merchantId;
    /**
     * Optional, unlike merchantId: the constructor and withMID accept null, and
     * withPaymentParameters overwrites it from the payment parameters.
     */
    private final String MID;
    /**
     * Required, and together with merchantId the only field that equals and hashCode compare;
     * withPaymentParameters replaces it with the parameters' TID.
     */
    private final String TID;
    private final PaymentParameters parameters;
    private final List<POSCurrency> currencies;
    /**
     * May be null; the constructor and withCaKeyVersion carry no null check for it.
     */
    private final String caKeyVersion;
    private final Date lastRefreshTime;
    private final String deviceType;

    @Override
    public String toString() {
        // Reads every field through its getter, so parameters and currencies print via their own
        // toString.
        return "StoredDevice(name=" + this.getName() + ", bluetoothMacAddress=" + this.getBluetoothMacAddress() + ", serialNumber=" + this.getSerialNumber() + ", merchantId=" + this.getMerchantId() + ", MID=" + this.getMID() + ", TID=" + this.getTID() + ", parameters=" + this.getParameters() + ", currencies=" + this.getCurrencies() + ", caKeyVersion=" + this.getCaKeyVersion() + ", lastRefreshTime=" + this.getLastRefreshTime() + ", deviceType=" + this.getDeviceType() + ")";
    }

    StoredDevice(@NonNull String name, @NonNull String bluetoothMacAddress, @NonNull String serialNumber, @NonNull String merchantId, String MID, @NonNull String TID, @NonNull PaymentParameters parameters, @NonNull List<POSCurrency> currencies, String caKeyVersion, @NonNull Date lastRefreshTime, @NonNull String deviceType) {
        this.name = name;
        this.bluetoothMacAddress = bluetoothMacAddress;
        this.serialNumber = serialNumber;
        this.merchantId = merchantId;
        this.MID = MID;
        this.TID = TID;
        this.parameters = parameters;
        this.currencies = currencies;
        this.caKeyVersion = caKeyVersion;
        this.lastRefreshTime = lastRefreshTime;
        this.deviceType = deviceType;
    }

    public static StoredDeviceBuilder builder() {
        return new StoredDeviceBuilder();
    }

    public String getName() {
        return this.name;
    }

    public StoredDevice withName(@NonNull String name) {
        // Every with-method compares by reference (==), not equals: passing the exact same object
        // returns this, while an equal but distinct string still yields a new copy with all other
        // fields carried over. Parameters marked @NonNull are rejected before the comparison.
        return this.name == name ? this : new StoredDevice(name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public String getBluetoothMacAddress() {
        return this.bluetoothMacAddress;
    }

    public StoredDevice withBluetoothMacAddress(@NonNull String bluetoothMacAddress) {
        return this.bluetoothMacAddress == bluetoothMacAddress ? this : new StoredDevice(this.name, bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public StoredDevice withSerialNumber(@NonNull String serialNumber) {
        return this.serialNumber == serialNumber ? this : new StoredDevice(this.name, this.bluetoothMacAddress, serialNumber, this.merchantId, this.MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public StoredDevice withMerchantId(@NonNull String merchantId) {
        return this.merchantId == merchantId ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, merchantId, this.MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public String getMID() {
        return this.MID;
    }

    public StoredDevice withMID(String MID) {
        // No null check here, so null is accepted, and if the current MID is also null the same
        // instance comes back.
        return this.MID == MID ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public String getTID() {
        return this.TID;
    }

    public StoredDevice withTID(@NonNull String TID) {
        return this.TID == TID ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public PaymentParameters getParameters() {
        return this.parameters;
    }

    public StoredDevice withParameters(@NonNull PaymentParameters parameters) {
        return this.parameters == parameters ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public List<POSCurrency> getCurrencies() {
        return this.currencies;
    }

    public StoredDevice withCurrencies(@NonNull List<POSCurrency> currencies) {
        return this.currencies == currencies ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, this.parameters, currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public String getCaKeyVersion() {
        return this.caKeyVersion;
    }

    public StoredDevice withCaKeyVersion(String caKeyVersion) {
        return this.caKeyVersion == caKeyVersion ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, this.parameters, this.currencies, caKeyVersion, this.lastRefreshTime, this.deviceType);
    }

    public Date getLastRefreshTime() {
        return this.lastRefreshTime;
    }

    public StoredDevice withLastRefreshTime(@NonNull Date lastRefreshTime) {
        return this.lastRefreshTime == lastRefreshTime ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, lastRefreshTime, this.deviceType);
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public StoredDevice withDeviceType(@NonNull String deviceType) {
        return this.deviceType == deviceType ? this : new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, deviceType);
    }

    // Equality only considers the merchant id and the terminal id.
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            StoredDevice that = (StoredDevice) o;
            // Null-safe comparison: two null merchant ids count as equal, then TID is checked the
            // same way.
            if (this.merchantId != null) {
                if (!this.merchantId.equals(that.merchantId)) {
                    return false;
                }
            } else if (that.merchantId != null) {
                return false;
            }
            if (this.TID != null) {
                if (!this.TID.equals(that.TID)) {
                    return false;
                }
            } else if (that.TID != null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals so equal devices hash alike; for example, with a
        // merchantId hash of 5 and a TID hash of 7 the result is 31*5+7 = 162, and a null field
        // contributes 0.
        int result = this.merchantId != null ? this.merchantId.hashCode() : 0;
        result = 31 * result + (this.TID != null ? this.TID.hashCode() : 0);
        return result;
    }

    public boolean isSamePhysicalDevice(StoredDevice other) {
        // True only for a non-null other with equal serial number and device type; merchantId and
        // TID are ignored, so devices that differ there can still match.
        return other != null && this.getSerialNumber().equals(other.getSerialNumber()) && this.getDeviceType().equals(other.getDeviceType());
    }

    public boolean isSameMerchantDevice(StoredDevice other) {
        // Stricter than isSamePhysicalDevice by also requiring the same merchantId; unlike equals
        // it ignores TID, so two entries for one device and merchant with different TIDs match
        // here yet are not equal.
        return this.isSamePhysicalDevice(other) && this.getMerchantId().equals(other.getMerchantId());
    }

    public StoredDevice withPaymentParameters(PaymentParameters paymentParameters) {
        // Each step returns the current instance when the reference is unchanged, so the chain
        // makes at most four copies. A null argument fails in withParameters with
        // NullPointerException, and a null TID or currencies inside the parameters fails the same
        // way, whereas a null MID is accepted.
        return this.withParameters(paymentParameters).withMID(paymentParameters.getMID()).withTID(paymentParameters.getTID()).withCurrencies(paymentParameters.getCurrencies());
    }

    /**
     * Mutable accumulator with one fluent setter per field; nothing is checked until build(), and
     * one builder can build repeatedly, each result sharing the list and Date references it holds.
     */
    public static class StoredDeviceBuilder {
        private String name;
        private String bluetoothMacAddress;
        private String serialNumber;
        private String merchantId;
        private String MID;
        private String TID;
        private PaymentParameters parameters;
        private List<POSCurrency> currencies;
        private String caKeyVersion;
        private Date lastRefreshTime;
        private String deviceType;

        StoredDeviceBuilder() {
        }

        public StoredDeviceBuilder MID(String MID) {
            this.MID = MID;
            return this;
        }

        public StoredDeviceBuilder TID(String TID) {
            this.TID = TID;
            return this;
        }

        public StoredDeviceBuilder bluetoothMacAddress(String bluetoothMacAddress) {
            this.bluetoothMacAddress = bluetoothMacAddress;
            return this;
        }

        public StoredDevice build() {
            // Hands every collected value to the constructor, which enforces the required fields.
            return new StoredDevice(this.name, this.bluetoothMacAddress, this.serialNumber, this.merchantId, this.MID, this.TID, this.parameters, this.currencies, this.caKeyVersion, this.lastRefreshTime, this.deviceType);
        }

        public StoredDeviceBuilder caKeyVersion(String caKeyVersion) {
            this.caKeyVersion = caKeyVersion;
            return this;
        }

        public StoredDeviceBuilder currencies(List<POSCurrency> currencies) {
            this.currencies = currencies;
            return this;
        }

        public StoredDeviceBuilder deviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public StoredDeviceBuilder lastRefreshTime(Date lastRefreshTime) {
            this.lastRefreshTime = lastRefreshTime;
            return this;
        }

        public StoredDeviceBuilder merchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public StoredDeviceBuilder name(String name) {
            this.name = name;
            return this;
        }

        public StoredDeviceBuilder parameters(PaymentParameters parameters) {
            this.parameters = parameters;
            return this;
        }

        public StoredDeviceBuilder serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public String toString() {
            // Prints the raw builder fields, including any still null.
            return "StoredDevice.StoredDeviceBuilder(name=" + this.name + ", bluetoothMacAddress=" + this.bluetoothMacAddress + ", serialNumber=" + this.serialNumber + ", merchantId=" + this.merchantId + ", MID=" + this.MID + ", TID=" + this.TID + ", parameters=" + this.parameters + ", currencies=" + this.currencies + ", caKeyVersion=" + this.caKeyVersion + ", lastRefreshTime=" + this.lastRefreshTime + ", deviceType=" + this.deviceType + ")";
        }
    }
}
