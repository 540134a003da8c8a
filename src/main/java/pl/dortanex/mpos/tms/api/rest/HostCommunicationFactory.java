/*
 * Builds the host communication object from a Properties configuration. The Properties-only entry
 * point first loads a keystore from the classpath and passes it to the two-argument version. That
 * version chooses between the in-memory DummyHostCommunication and an HttpsHostCommunication set
 * up with URL, credentials and client metadata, then optionally wraps the result in
 * AsyncHttpsHostCommunication. Flags are read with Boolean.valueOf, so only a case-insensitive
 * "true" turns them on and a missing key means false.
 */
package pl.dortanex.mpos.tms.api.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;

public class HostCommunicationFactory {

    private static final Logger log = LoggerFactory.getLogger(HostCommunicationFactory.class);

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private HostCommunicationFactory() {

    }

    public static FullHostCommunication createHostCommnucation(Properties configuration) throws Exception {
        KeyStore keyStore = loadKeystoreFromResources(configuration);
        return createHostCommnucation(configuration, keyStore);
    }

    public static FullHostCommunication createHostCommnucation(Properties configuration, KeyStore keyStore) throws Exception {
        FullHostCommunication rawHostCommunication;
        // In mock mode the keyStore argument and all connection properties go unused.
        if (Boolean.valueOf(configuration.getProperty("HOST_MOCK"))) {
            rawHostCommunication = new DummyHostCommunication();
        } else {
            String HOST_URL = configuration.getProperty("HOST_URL");
            final String APP_VERSION = configuration.getProperty("APP_VERSION");
            final String OPERATING_SYSTEM = configuration.getProperty("OPERATING_SYSTEM");
            final String BRAND = configuration.getProperty("BRAND");
            HttpsHostCommunication httpsHostCommunication = new HttpsHostCommunication(HOST_URL, keyStore);
            String API_USER = configuration.getProperty("API_USER");
            // A non-empty API_USER selects username and password authentication; otherwise only
            // API_TOKEN is set, and it is null if that property is missing.
            if (!Strings.isNullOrEmpty(API_USER)) {
                httpsHostCommunication.setUsername(API_USER);
                String API_PASSWORD = configuration.getProperty("API_PASSWORD");
                httpsHostCommunication.setPassword(API_PASSWORD);
            } else {
                String API_TOKEN = configuration.getProperty("API_TOKEN");
                httpsHostCommunication.setToken(API_TOKEN);
            }
            httpsHostCommunication.setAppVer(APP_VERSION);
            httpsHostCommunication.setOperatingSystem(OPERATING_SYSTEM);
            httpsHostCommunication.setBrand(BRAND);
            rawHostCommunication = httpsHostCommunication;
        }
        
        FullHostCommunication hostCommunication;
        // The async wrapper is applied to the mock as well as to the HTTPS implementation.
        if (Boolean.valueOf(configuration.getProperty("HOST_ASYNC"))) {
            hostCommunication = new AsyncHttpsHostCommunication(rawHostCommunication);
        } else {
            hostCommunication = rawHostCommunication;
        }
        return hostCommunication;
    }
    
    public static KeyStore loadKeystoreFromResources(final String filename, final String password) throws CertificateException,
            NoSuchAlgorithmException, IOException, KeyStoreException {

        // Both values are required: a null one throws IllegalArgumentException before any lookup,
        // so the Properties overload fails when HOST_KEYSTORE or HOST_KEYSTORE_PASSWORD is absent,
        // even in mock mode.
        Preconditions.checkArgument(filename != null, "Filename is required");
        Preconditions.checkArgument(password != null, "Password is requred");

        // Uses the platform's default keystore type, so the resource must be stored in that
        // format.
        final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        final InputStream is = HostCommunicationFactory.class.getClassLoader().getResourceAsStream(filename);
        // A missing resource is not treated as an error: a warning is logged and null is returned,
        // which the caller then passes on as the key store.
        if (is == null) {
            log.warn("Keystore not found. Not using key store");
            return null;
        }
        try {
            trusted.load(is, password.toCharArray());
        } catch (final IOException e) {
            log.error("Error during loading keystore", e);
            throw e;
        } finally {
            is.close();
        }

        return trusted;
    }

    public static KeyStore loadKeystoreFromResources(Properties configuration) throws CertificateException,
            NoSuchAlgorithmException, IOException, KeyStoreException {

        Preconditions.checkArgument(configuration != null, "configuration is requred");

        return loadKeystoreFromResources(configuration.getProperty("HOST_KEYSTORE"), configuration.getProperty("HOST_KEYSTORE_PASSWORD"));

    }
}
