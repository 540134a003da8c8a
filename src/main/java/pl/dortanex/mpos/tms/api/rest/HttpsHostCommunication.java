/*
 * Sends POS requests (authorization, transaction, confirmation, cancellation, DCC offer, receipt,
 * parametrization, history and remote key injection) to a REST host through Retrofit, which runs
 * over an Apache HTTP client and converts bodies with Gson. Each constructor stores the endpoint,
 * key store and log mode and then builds the HTTP client, the TmsApacheClient and the Retrofit
 * proxy in one step. Callers then set the device and app metadata, and initializeRequest copies it
 * into every request before it is sent. Most synchronous methods pass results to a listener and
 * turn a RetrofitError into an errorReceived call, while the Rx variants hand back the proxy's
 * Observable with no try/catch. Username, password and token live on tmsClient, so they can only
 * be used once buildRestAdapter has run.
 */
package pl.dortanex.mpos.tms.api.rest;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationError;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationListener;
import pl.dortanex.mpos.mobile.payment.interfaces.UIHostCommunicationListener;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationRequest;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSDCCOfferRequest;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSObjectBase;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSReceiptResponse;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionRequest;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionResponse;
import pl.dortanex.mpos.tms.api.POSRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;
import pl.dortanex.mpos.tms.api.TransactionType;
import pl.dortanex.mpos.tms.api.gson.TMSGsonFactory;
import pl.dortanex.mpos.tms.api.rest.log.HostCommunicationLogMode;
import pl.dortanex.mpos.tms.api.rest.log.RestLogLevelConverter;
import pl.dortanex.mpos.tms.api.rest.log.RestLogLevelConverterImpl;
import pl.dortanex.mpos.tms.api.rest.log.SimpleRestAdapterLoggerImpl;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

import rx.Observable;
import rx.schedulers.Schedulers;

public class HttpsHostCommunication implements FullHostCommunication {
    private static final Logger LOG = LoggerFactory.getLogger(HttpsHostCommunication.class);

    /**
     * Holds the username, password and token; buildRestAdapter replaces it with a new instance
     * each time it runs, so values set on the old instance are not carried over.
     */
    private TmsApacheClient tmsClient;

    /**
     * Both timeouts are in milliseconds. They are read only by buildRestAdapter, which runs from
     * the three-argument constructor and again from the one that sets the timeouts.
     */
    private int connectionTimeout = 10000;
    private int soTimeout = 15000;

    /**
     * Maps hostCommunicationLogMode to the Retrofit log level that buildRestAdapter uses.
     */
    private final RestLogLevelConverter restLogLevelConverter = new RestLogLevelConverterImpl();

    private String apiEndpointAddress;
    /**
     * May be null, as with the one-argument constructor; null or not decides whether
     * getSecuredHttpClient throws or falls back when the secure client cannot be built.
     */
    private KeyStore keyStore;

    /**
     * These six metadata fields are copied as they are, nulls included, into every outgoing
     * request by initializeRequest, so they must be set before the first send to reach the host.
     */
    private String operatingSystem;
    private String operatingSystemVersion;
    private String brand;
    private String externalAppVersion;
    private String externalAppName;
    private String appVer;

    private RestAdapter restAdapter;
    /**
     * Retrofit proxy that every send method calls; it is rebuilt together with restAdapter and
     * tmsClient.
     */
    private HostCommunicationRestAPI restAPI;

    /**
     * Receives parametrization results and errors, and transaction-history results; it is
     * dereferenced without a null check, so it must be set before those calls.
     */
    private UIHostCommunicationListener uiListener;

    /**
     * Receives results and RetrofitErrors for all other synchronous sends and history errors; it
     * is dereferenced without a null check.
     */
    private HostCommunicationListener listener;

    private HostCommunicationLogMode hostCommunicationLogMode;

    @Override
    public String getOperatingSystem() {
        return operatingSystem;
    }
    @Override
    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }
    @Override
    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }
    @Override
    public void setOperatingSystemVersion(String operatingSystemVersion) {
        this.operatingSystemVersion = operatingSystemVersion;
    }
    @Override
    public String getBrand() {
        return brand;
    }
    @Override
    public void setBrand(String brand) {
        this.brand = brand;
    }
    @Override
    public String getExternalAppVersion() {
        return externalAppVersion;
    }
    @Override
    public void setExternalAppVersion(String externalAppVersion) {
        this.externalAppVersion = externalAppVersion;
    }
    @Override
    public String getExternalAppName() {
        return externalAppName;
    }
    @Override
    public void setExternalAppName(String externalAppName) {
        this.externalAppName = externalAppName;
    }
    @Override
    public String getAppVer() {
        return appVer;
    }
    @Override
    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }


    @Override
    public HostCommunicationListener getListener() {
        return listener;
    }

    @Override
    public void setListener(HostCommunicationListener listener) {
        this.listener = listener;
    }

    @Override
    public UIHostCommunicationListener getUiListener() {
        return uiListener;
    }

    @Override
    public void setUiListener(UIHostCommunicationListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * Every other constructor ends up here; the adapter is built right away, so a failure to
     * create the HTTP client surfaces as an exception from construction.
     */
    public HttpsHostCommunication(final String apiEndpointAddress, final KeyStore keyStore,
                                  HostCommunicationLogMode hostCommunicationLogMode) throws Exception {
        this.apiEndpointAddress = apiEndpointAddress;
        this.keyStore = keyStore;
        this.hostCommunicationLogMode = hostCommunicationLogMode;
        buildRestAdapter();
    }

    /**
     * Uses no key store and HostCommunicationLogMode.DEFAULT.
     */
    public HttpsHostCommunication(String apiEndpointAddress) throws Exception {
        this(apiEndpointAddress, null);
    }

    public HttpsHostCommunication(String apiEndpointAddress, KeyStore keyStore) throws Exception {
        this(apiEndpointAddress, keyStore, HostCommunicationLogMode.DEFAULT);
    }

    /**
     * Builds twice: the chained constructor first builds with the default 10000/15000 ms timeouts,
     * and the second buildRestAdapter replaces the client, adapter and proxy with ones using the
     * given values, e.g. 5000 ms to connect and 20000 ms to read.
     */
    public HttpsHostCommunication(String apiEndpointAddress, int connectTimeout, int socketTimeout) throws Exception {
        this(apiEndpointAddress);
        this.connectionTimeout = connectTimeout;
        this.soTimeout = socketTimeout;
        buildRestAdapter();
    }

    /**
     * Puts HTTP/1.1 and UTF-8 into the given params, so the caller's object is changed. Sockets
     * for https on 443 come from MySSLSocketFactory built over keyStore with strict hostname
     * checking, and plain sockets serve http on 80. The thread-safe connection manager lets the
     * one client be shared by concurrent requests.
     */
    public DefaultHttpClient getSecuredHttpClient(final HttpParams params) {
        try {
            SSLSocketFactory sf = new MySSLSocketFactory(keyStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            // With a key store configured, a build failure is fatal; with none, a
            // DefaultHttpClient is returned that does not get the timeouts or protocol settings
            // from params.
            if (keyStore != null) {
                throw new IllegalStateException("Cannot build HTTPS client for the configured key store", e);
            }
            // without a key store, fall back to a default client when the secured one cannot be built
            return new DefaultHttpClient();
        }
    }

    /**
     * Timeouts are read here from the fields, so they must be set before this runs; the return
     * value is also stored in restAPI.
     */
    private HostCommunicationRestAPI buildRestAdapter() throws Exception {

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout); // connection establishment timeout
        HttpConnectionParams.setSoTimeout(params, soTimeout); // socket read timeout

        DefaultHttpClient securedHttpClient;
        try {
            securedHttpClient = getSecuredHttpClient(params);
        } catch (Exception e) {
            // The stack trace is printed before rethrowing, which includes the
            // IllegalStateException from getSecuredHttpClient when a key store is set.
            e.printStackTrace();
            throw e;
        }
        // Wraps the Apache client so that Retrofit requests carry the credentials kept on this
        // object.
        tmsClient = new TmsApacheClient(securedHttpClient);

        RestAdapter.Log logger = new SimpleRestAdapterLoggerImpl(hostCommunicationLogMode);
        RestAdapter.LogLevel logLevel = restLogLevelConverter.getLogLevel(hostCommunicationLogMode);

        // The endpoint is the base for all HostCommunicationRestAPI paths, and the Gson instance
        // comes from TMSGsonFactory so request and response bodies follow its serialization rules.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(apiEndpointAddress)
                .setClient(tmsClient)
                .setConverter(new GsonConverter(TMSGsonFactory.newGson()))
                .setLog(logger)
                .setLogLevel(logLevel)
                .build();
        restAPI = restAdapter.create(HostCommunicationRestAPI.class);

        return restAPI;
    }

    /**
     * Wraps the exception in a HostCommunicationError and reports it to the main listener together
     * with the request that failed.
     */
    private void sendErrorResponse(POSRequest request, Exception exception) {
        HostCommunicationListener listener = getListener();
        listener.errorReceived(request, new HostCommunicationError(exception));
    }

    /**
     * Overwrites whatever these fields held in the request, and always stamps
     * POSObjectBase.CURRENT_API_VERSION.
     */
    private void initializeRequest(POSRequest request) {
        request.setApiVersion(POSObjectBase.CURRENT_API_VERSION);
        request.setApplicationVersion(appVer);
        request.setExternalApplicationName(externalAppName);
        request.setExternalApplicationVersion(externalAppVersion);
        request.setOs(operatingSystem);
        request.setOsVersion(operatingSystemVersion);
        request.setBrand(brand);
    }

    @Override
    public void sendConfirmationRequest(POSConfirmationRequest request) {
        // Blocks the calling thread for the HTTP call; only RetrofitError is caught, so an
        // exception thrown by the listener itself propagates to the caller.
        initializeRequest(request);

        try {
            POSConfirmationResponse response = restAPI.confirm(request);
            HostCommunicationListener listener = getListener();
            listener.confirmationResponseReceived(response);
        } catch (RetrofitError exc) {
            sendErrorResponse(request, exc);
        }
    }

    @Override
    public void sendAuthorizationRequest(TransactionType transactionType, POSAuthorizationRequest request) {
        // The transaction type is passed to the proxy next to the request body; on success the
        // full response is logged at info level.
        initializeRequest(request);

        try {
            POSAuthorizationResponse response = restAPI.authorize(transactionType, request);
            LOG.info("sendAuthorizationRequest: response=" + response);
            HostCommunicationListener listener = getListener();
            listener.authorizationResponseReceived(response);
        } catch (RetrofitError exc) {
            LOG.info("sendAuthorizationRequest: exc=" + exc);
            sendErrorResponse(request, exc);
        }
    }

    @Override
    public void sendTransactionRequest(TransactionType transactionType, POSTransactionRequest request) {
        initializeRequest(request);

        try {
            // Same authorize method name as for authorization, but the POSTransactionRequest
            // argument selects the overload that returns a POSTransactionResponse.
            POSTransactionResponse response = restAPI.authorize(transactionType, request);
            LOG.info("sendTransactionRequest: response=" + response);
            HostCommunicationListener listener = getListener();
            listener.transactionResponseReceived(response);
        } catch (RetrofitError exc) {
            LOG.info("sendTransactionRequest: exc=" + exc);
            sendErrorResponse(request, exc);
        }
    }

    @Override
    public void sendCancellationRequest(POSCancellationRequest request) {
        // A cancellation is sent through the reversal call and reported with
        // reversalResponseReceived.
        initializeRequest(request);

        try {
            POSCancellationResponse response = restAPI.reversal(request);
            HostCommunicationListener listener = getListener();
            listener.reversalResponseReceived(response);
        } catch (RetrofitError exc) {
            sendErrorResponse(request, exc);
        }
    }

    @Override
    public void sendDccOfferRequest(POSDCCOfferRequest request) {
        // On success the response is logged and passed to dccResponseReceived; failures go to the
        // main listener like the other sends.
        initializeRequest(request);

        try {
            POSDCCOfferResponse response = restAPI.dccOffer(request);
            LOG.info("sendDccOfferRequest: response=" + response);
            HostCommunicationListener listener = getListener();
            listener.dccResponseReceived(response);

        } catch (RetrofitError exc) {
            LOG.info("sendDccOfferRequest: exc=" + exc);
            sendErrorResponse(request, exc);
        }
    }

    @Override
    public Observable<POSReceiptResponse> sendReceiptRequestRx(POSReceiptRequest request) {
        // Metadata is applied at call time, before subscription, so later metadata changes do not
        // affect this request; errors reach the subscriber instead of a listener.
        initializeRequest(request);
        // no exceptions here as in non-RX version
        return restAPI.sendReceiptRx(request);
    }

    @Override
    public void getParametrization(POSParametrizationRequest request) {
        // Unlike the other synchronous sends, this catches any Exception and sends both success
        // and failure to the UI listener rather than the main listener.
        initializeRequest(request);

        try {
            POSParametrizationResponse response = restAPI.parametrization(request);
            getUiListener().parametrizationReceived(response);
        } catch (Exception exc) {
            getUiListener().errorReceived(exc);
        }
    }

    @Override
    public Observable<POSParametrizationResponse> getParametrizationRx(POSParametrizationRequest request) {
        // No scheduler is set here, so the thread the request runs on depends on how the caller
        // subscribes.
        initializeRequest(request);
        // no exceptions here as in non-RX version
        return restAPI.parametrizationRx(request);
    }

    @Override
    public void getTransactionHistory(POSTransactionHistoryRequest request) {
        // The success goes to the UI listener, but a RetrofitError goes through sendErrorResponse
        // to the main listener, so both listeners must be set.
        initializeRequest(request);

        try {
            POSTransactionHistoryResponse response = restAPI.history(request);
            getUiListener().transactionHistoryResponseReceived(response);
        } catch (RetrofitError exc) {
            sendErrorResponse(request, exc);
        }
    }

    /**
     * Only this Rx method adds subscribeOn(Schedulers.io()), so the HTTP call runs on the IO
     * scheduler whatever thread subscribes.
     */
    @Override
    public Observable<POSTransactionHistoryResponse> getTransactionHistoryRx(POSTransactionHistoryRequest request) {
        initializeRequest(request);
        // no exceptions here as in non-RX version
        return restAPI.historyRx(request).subscribeOn(Schedulers.io());
    }

    /**
     * Returns the response directly instead of through a listener; on a RetrofitError it reports
     * to the main listener and returns null, so callers must handle a null result.
     */
    @Override
    public POSRemoteKeyInjectionResponse sendRemoteKeyInjectionRequest(POSRemoteKeyInjectionRequest request) {
        initializeRequest(request);
        POSRemoteKeyInjectionResponse response = null;
        try {

            response = restAPI.remoteKeyInjection(request);
            LOG.debug("RKI response received: {}", response.toString());

        } catch (RetrofitError exc) {
            sendErrorResponse(request, exc);
        }
        return response;
    }

    /**
     * Credential accessors delegate to tmsClient, which exists once any constructor has finished.
     */
    @Override
    public String getUsername() {
        return tmsClient.getUsername();
    }

    @Override
    public void setUsername(String username) {
        tmsClient.setUsername(username);
    }

    @Override
    public String getPassword() {
        return tmsClient.getPassword();
    }

    @Override
    public void setToken(String token) {
        tmsClient.setToken(token);
    }

    @Override
    public String getToken() {
        return tmsClient.getToken();
    }

    @Override
    public void setPassword(String password) {
        tmsClient.setPassword(password);
    }

    /**
     * Returns the connection timeout in milliseconds; the read timeout has no getter.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

}
