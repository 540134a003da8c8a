/*
 * Builds the payment API from app resources and caller values in a fixed order: host properties
 * and the PKCS12 keystore feed the host client, then CA keys and reader types are loaded, and all
 * go into MPOSApiImpl with the Android DAO. The Bluetooth layer and the device filter come after.
 * Every field is final and set once in the constructor.
 */
package pl.dortanex.mpos.api.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import pl.dortanex.mpos.android.dao.AndroidMposDao;
import pl.dortanex.mpos.api.MPOSApi;
import pl.dortanex.mpos.api.MPOSApiImpl;
import pl.dortanex.mpos.api.android.provider.MPOSTransactionResourceProviderAndroid;
import pl.dortanex.mpos.communication.bluetooth.android.BluetoothAPI;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnectionProvider;
import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.DatecsDeviceFilter;
import pl.dortanex.mpos.model.MPOSTransactionResourceProvider;
import pl.dortanex.mpos.payment.model.CAKeys;
import pl.dortanex.mpos.tms.api.gson.TMSGsonFactory;
import pl.dortanex.mpos.tms.api.rest.HostCommunicationFactory;

/**
 * Builds the payment API and the Bluetooth layer from the SDK resources, once; every getter
 * returns the same instance.
 */
public class MposApiFactory {

    private final Context context;
    private final MPOSApi mposApi;
    private final BluetoothAPI bluetoothAPI;
    private final DeviceFilter deviceFilter;

    public MposApiFactory(Context context, String brand, String externalAppName, String externalAppVersion) {
        this.context = context;
        Resources resources = context.getResources();
        try {
            Properties properties = new Properties();
            // The endpoint, version and OS name come from string resources; only the brand comes
            // from the caller.
            properties.setProperty("HOST_URL", resources.getString(R.string.api_endpoint));
            properties.setProperty("APP_VERSION", resources.getString(R.string.payment_api_version_name));
            properties.setProperty("OPERATING_SYSTEM", resources.getString(R.string.operating_system));
            properties.setProperty("BRAND", brand);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = resources.openRawResource(R.raw.keystore)) {
                // The keystore is loaded with a null password.
                keyStore.load(in, null);
            }
            // The host client gets the properties and keystore built above, so those steps must
            // come first.
            FullHostCommunication hostCommunication = HostCommunicationFactory.createHostCommnucation(properties, keyStore);
            // App name, app version and OS release are set on the client directly, not through the
            // properties.
            hostCommunication.setExternalAppName(externalAppName);
            hostCommunication.setExternalAppVersion(externalAppVersion);
            hostCommunication.setOperatingSystemVersion(Build.VERSION.RELEASE);

            CAKeys caKeys;
            // The CA resource is read as UTF-8 JSON and parsed with the same Gson setup the host
            // API uses.
            try (InputStreamReader in = new InputStreamReader(resources.openRawResource(R.raw.ca), StandardCharsets.UTF_8)) {
                caKeys = TMSGsonFactory.newGson().fromJson(in, CAKeys.class);
            }

            Set<DeviceType> supportedDeviceTypes = new HashSet<>();
            // Each entry is a fully qualified class name; the class needs an accessible
            // no-argument constructor and must implement DeviceType, or the cast fails.
            for (String className : resources.getStringArray(R.array.device_types)) {
                supportedDeviceTypes.add((DeviceType) Class.forName(className).getDeclaredConstructor().newInstance());
            }

            // The DAO, the pinpad texts, the host client, CA keys and reader types are all handed
            // to the one API instance.
            mposApi = new MPOSApiImpl(new AndroidMposDao(context), new PinpadMessageFromResourcesProvider(context),
                    hostCommunication, caKeys, supportedDeviceTypes);
        } catch (Exception e) {
            // Any failure above, including a bad class name or a failed cast, is wrapped, so no
            // half-built factory escapes.
            throw new IllegalStateException("Cannot build the payment API from the resources", e);
        }
        // Built outside the try, so errors from the Bluetooth layer and the filter are thrown as
        // they are, not wrapped.
        bluetoothAPI = new BluetoothAPI(context);
        // Readers are recognised by MAC OUI prefixes and by name prefixes, both from array
        // resources.
        deviceFilter = new DatecsDeviceFilter(Arrays.asList(resources.getStringArray(R.array.mac_oui_list)),
                Arrays.asList(resources.getStringArray(R.array.bluetooth_device_prefix_names)));
    }

    public MPOSApi getMposApi() {
        return mposApi;
    }

    public BluetoothAPI getBluetoothAPI() {
        return bluetoothAPI;
    }

    /**
     * Delegates to the Bluetooth layer, so this is the same provider that getBluetoothAPI exposes.
     */
    public DeviceConnectionProvider getConnectionProvider() {
        return bluetoothAPI.getConnectionProvider();
    }

    public DeviceFilter getDeviceFilter() {
        return deviceFilter;
    }

    /**
     * Asks the provider's getInstance with the context on every call, rather than keeping a field.
     */
    public MPOSTransactionResourceProvider getMPOSTransactionResourceProvider() {
        return MPOSTransactionResourceProviderAndroid.getInstance(context);
    }
}
