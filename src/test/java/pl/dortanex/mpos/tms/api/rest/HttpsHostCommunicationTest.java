/*
 * Tests the REST host client against a local HTTP server started on a free loopback port for each
 * test. The server's handler stores the path, Authorization header and body of the last request in
 * fields, and replies with the status, content type and body the test set beforehand. Tests then
 * check both sides: the JSON that was sent, and what reached the listener or the Rx result. A
 * final test points a client at a socket that accepts connections but never answers.
 */
package pl.dortanex.mpos.tms.api.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationError;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationListener;
import pl.dortanex.mpos.payment.utils.PossibleCurrencies;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSRequest;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransaction;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 * HttpsHostCommunication against a local HTTP server that records each request and gives a set
 * answer: the JSON both ways is TMSGsonFactory's, as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsHostCommunicationTest {

    /**
     * Written on the server's handler thread and read by the test once the client call has
     * returned.
     */
    private HttpServer server;
    private HttpsHostCommunication host;
    private String path, authorization, body;
    /**
     * Each test may change status, contentType and answer before a request; they start as 200 and
     * JSON.
     */
    private int status = 200;
    private String contentType = "application/json";
    private String answer;

    private POSAuthorizationResponse authorizationResponse;
    private HostCommunicationError error;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            body = read(exchange.getRequestBody());
            // answer must be set before any request reaches the server, or this line throws inside
            // the handler.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // If the answer were empty, a length of 0 would make the server send the body chunked
            // rather than with a fixed length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        // The URL is plain http on the chosen port, so no TLS is involved despite the class name.
        host = new HttpsHostCommunication("http://127.0.0.1:" + server.getAddress().getPort());
        // Only the authorization response and errors are kept; the other callbacks drop what they
        // get.
        host.setListener(new HostCommunicationListener() {
            public void authorizationResponseReceived(POSAuthorizationResponse response) { authorizationResponse = response; }
            public void confirmationResponseReceived(POSConfirmationResponse response) { }
            public void transactionResponseReceived(POSTransactionResponse response) { }
            public void reversalResponseReceived(POSCancellationResponse response) { }
            public void dccResponseReceived(POSDCCOfferResponse response) { }
            public void errorReceived(POSRequest request, HostCommunicationError e) { error = e; }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The assertions read the captured fields right after sendAuthorizationRequest returns, so the
     * listener must have been called by then.
     */
    @Test
    public void authorizationTravelsUnderTheWireNamesWithBasicCredentials() throws Exception {
        host.setUsername("user");
        host.setPassword("secret");
        POSAuthorizationRequest request = new POSAuthorizationRequest();
        request.setAmount(1234);
        request.setCurrency(PossibleCurrencies.PLN);
        request.setEntryMode(EntryMode.CONTACTLESS_ICC);
        request.setIdMethod(CardholderIdMethod.PIN);
        request.setTerminalSerialNumber("915900195");
        request.setMAC(new byte[] {0x0a, (byte) 0xff});
        request.setMacTimestamp(7);
        answer = "{\"responseCode\":\"SUCCESS\",\"isoResponseCode\":\"00\",\"authorizationCode\":\"123456\","
                + "\"MAC\":\"0102\",\"mts\":9,\"transactionTime\":\"Jan 02, 2024 03:04:05 PM\","
                + "\"emvTags\":{\"tags\":{\"91\":\"aabb\"}}}";

        host.sendAuthorizationRequest(TransactionType.SALE, request);

        assertEquals("/authorize/SALE", path);
        // "user:secret" is Base64-encoded after "Basic ", as HTTP Basic authentication requires.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), authorization);
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        // apiVersion, authorizationMode and timeoutMode are never set on the request here, so
        // these values are defaults.
        assertEquals(5, sent.get("apiVersion").getAsInt());
        // The MAC bytes {0x0a, 0xff} are sent as the lowercase hex string "0aff" under the name
        // MAC, and the timestamp is sent as "mts".
        assertEquals("0aff", sent.get("MAC").getAsString());
        assertEquals(7, sent.get("mts").getAsInt());
        assertEquals("915900195", sent.get("terminalSN").getAsString());
        assertEquals("CONTACTLESS_ICC", sent.get("entryMode").getAsString());
        assertEquals("PIN", sent.get("idMethod").getAsString());
        assertEquals("ONLINE", sent.get("authorizationMode").getAsString());
        assertEquals("REVERT", sent.get("timeoutMode").getAsString());
        assertEquals("985", sent.getAsJsonObject("currency").get("code").getAsString());

        assertTrue(authorizationResponse.isApproval());
        assertEquals("123456", authorizationResponse.getAuthorizationCode());
        // The hex string "0102" comes back as the two bytes 1 and 2.
        assertArrayEquals(new byte[] {1, 2}, authorizationResponse.getMAC());
        assertEquals(9, authorizationResponse.getMacTimestamp());
        // Keys of the tags object are hex tag numbers, so "91" becomes the integer 0x91, and
        // "aabb" becomes the bytes 0xaa and 0xbb.
        assertArrayEquals(new byte[] {(byte) 0xaa, (byte) 0xbb}, authorizationResponse.getEmvTags().get(0x91));
        // The 12-hour "03:04:05 PM" must come out as 15:04:05; parsing and formatting both use the
        // default time zone, so the zone cancels out.
        assertEquals("2024-01-02 15:04:05", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(authorizationResponse.getTransactionTime()));
    }

    @Test
    public void refusalsReachTheCallerAsResponseCodesAndOtherFailuresAsErrors() {
        host.setToken("t0k");
        // A 401 that carries a JSON body is treated as an answer: its response code reaches the
        // caller, and no error is raised.
        status = 401;
        answer = "{\"responseCode\":\"AUTHENTICATION_ERROR\"}";

        // toBlocking().single() waits for exactly one item and throws if there are none or more
        // than one.
        POSResponseCode code = host.getParametrizationRx(new POSParametrizationRequest()).toBlocking().single().getResponseCode();

        assertEquals(POSResponseCode.AUTHENTICATION_ERROR, code);
        assertEquals("/parametrization", path);
        assertEquals("Bearer t0k", authorization);

        // A 503 with an HTML body cannot be read as a response, so it has to arrive through
        // errorReceived instead.
        status = 503;
        contentType = "text/html";
        answer = "<html>unavailable</html>";
        host.sendCancellationRequest(new POSCancellationRequest());

        assertEquals("/reversal", path);
        assertNotNull(error);
    }

    @Test
    public void historyRecordWithoutEntryModeIsRead() {
        // entryMode is an explicit null, and currency is a full object, to check that both are
        // read back correctly.
        answer = "{\"responseCode\":\"SUCCESS\",\"transactions\":[{\"status\":\"REVERSED\",\"entryMode\":null,"
                + "\"currency\":{\"code\":\"985\",\"codeAlpha\":\"PLN\",\"minorUnit\":2}}]}";
        POSTransactionHistoryRequest request = new POSTransactionHistoryRequest();
        request.setMaxDays(30);

        List<POSTransaction> transactions = host.getTransactionHistoryRx(request).toBlocking().single().getTransactions();

        assertEquals("/history", path);
        assertEquals(30, JsonParser.parseString(body).getAsJsonObject().get("maxDays").getAsInt());
        assertNull(transactions.get(0).getEntryMode());
        assertEquals("PLN", transactions.get(0).getCurrency().getCodeAlpha());
        assertEquals(2, transactions.get(0).getCurrency().getMinorUnit());
    }

    @Test
    public void timeoutsGivenToTheConstructorApplyToRequests() throws Exception {
        // Backlog 1, and the socket never calls accept: the connection still completes, but no
        // reply ever comes, so only the client's timeouts can end the call.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The two numbers passed here are the timeouts this test expects the client to honour.
            HttpsHostCommunication impatient = new HttpsHostCommunication("http://127.0.0.1:" + silent.getLocalPort(), 1000, 200);
            long start = System.currentTimeMillis();
            try {
                // Blocking rethrows the failure as a RuntimeException, which is caught so the test
                // can check the elapsed time.
                impatient.getParametrizationRx(new POSParametrizationRequest()).toBlocking().single();
            } catch (RuntimeException expected) {
                // the silent host never answers
            }
            // 5000 ms is well above the timeouts given, yet it still catches a client that ignores
            // them and keeps waiting.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream ends; read returns -1 at end of stream, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
