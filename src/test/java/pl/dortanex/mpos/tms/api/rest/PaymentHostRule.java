package pl.dortanex.mpos.tms.api.rest;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import paymenthost.PaymentHost;
import pl.dortanex.mpos.api.android.R;
import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;

/**
 * The stand-in payment host with the users of stubs/paymenthost/users.json, on the address of the
 * setting payment.host.url or else on a free loopback port, for the time of a test; and the SDK's
 * client of it as HostCommunicationFactory builds it with the raw/keystore trust store.
 */
public class PaymentHostRule extends ExternalResource {

    private PaymentHost host;

    @Override
    protected void before() throws Throwable {
        host = new PaymentHost(System.getProperty(PaymentHost.URL_SETTING, "https://localhost:0/"),
                new File("stubs/paymenthost/users.json"), new File("stubs/paymenthost/host.p12"));
    }

    @Override
    protected void after() {
        host.stop();
    }

    public PaymentHost host() {
        return host;
    }

    public FullHostCommunication client(boolean async) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("HOST_URL", host.url());
        properties.setProperty("HOST_ASYNC", String.valueOf(async));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.keystore)) {
            keyStore.load(in, null);
        }
        return HostCommunicationFactory.createHostCommnucation(properties, keyStore);
    }
}
