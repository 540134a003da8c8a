// Stand-in for the payment host (TMS) behind HttpsHostCommunication: the routes of
// HostCommunicationRestAPI, served over HTTPS on a loopback address to the users of a data file.
package paymenthost;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import pl.dortanex.mpos.payment.utils.PossibleCurrencies;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSConfirmationRequest;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSDCCOfferRequest;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSObjectBase;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransaction;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;
import pl.dortanex.mpos.tms.api.POSTransactionStatus;
import pl.dortanex.mpos.tms.api.TransactionType;
import pl.dortanex.mpos.tms.api.gson.TMSGsonFactory;
import pl.dortanex.mpos.tms.api.mac.AuthorizationResponseMACMessage;
import pl.dortanex.mpos.tms.api.rest.DummyHostCommunication;
import standin.TestKey;

/**
 * Users come from a file of the form [{"login","password","code","merchant","terminals":[serial, ...]}]
 * and sign in on every request with HTTP Basic or with their login code as a Bearer token. The card data is decrypted and the response MAC
 * computed with the test key of the reader stand-in; transactions are kept in memory.
 */
public class PaymentHost {

    /**
     * The setting that gives the host's address, and its default (the SDK's api_endpoint).
     */
    public static final String URL_SETTING = "payment.host.url";
    public static final String DEFAULT_URL = "https://localhost:8443/";

    private static final char[] KEY_PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = TMSGsonFactory.newGson();

    private final HttpsServer server;
    private final String host;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<POSTransaction> transactions = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Builds the parametrization answers with the project's ParametrizationFactory.
     */
    private final DummyHostCommunication parametrization = new DummyHostCommunication();

    /**
     * Starts the host on the host and port of the address (port 0 takes a free one), with the key
     * pair of the PKCS12 file.
     */
    public PaymentHost(String address, File users, File keyPair) throws IOException, GeneralSecurityException {
        URI uri = URI.create(address);
        host = uri.getHost();
        for (JsonElement user : JsonParser.parseString(new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
            this.users.put(user.getAsJsonObject().get("login").getAsString(), user.getAsJsonObject());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyPair)) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, uri.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://" + host + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * The transactions authorized so far, with their status and receipt address.
     */
    public List<POSTransaction> transactions() {
        return transactions;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject user = signIn(exchange.getRequestHeaders().getFirst("Authorization"));
        POSResponse response;
        try {
            if (user == null) {
                response = answer(null, POSResponseCode.AUTHENTICATION_ERROR);
            } else if (path[0].equals("authorize") && path.length == 2) {
                response = authorize(user, TransactionType.valueOf(path[1]), GSON.fromJson(body, POSTransactionRequest.class));
            } else if (path.length != 1) {
                response = answer(null, POSResponseCode.NON_EXISTENT);
            } else {
                switch (path[0]) {
                    case "confirm":
                        response = confirm(user, GSON.fromJson(body, POSConfirmationRequest.class));
                        break;
                    case "reversal":
                        response = reverse(user, GSON.fromJson(body, POSCancellationRequest.class));
                        break;
                    case "dcc-offer":
                        response = dccOffer(GSON.fromJson(body, POSDCCOfferRequest.class));
                        break;
                    case "receipt":
                        response = receipt(user, GSON.fromJson(body, POSReceiptRequest.class));
                        break;
                    case "parametrization":
                        response = parametrization(user, GSON.fromJson(body, POSParametrizationRequest.class));
                        break;
                    case "history":
                        response = history(user, GSON.fromJson(body, POSTransactionHistoryRequest.class));
                        break;
                    case "remote-key-injection":
                        // the readers' keys are the fixed test key; there are none to inject
                        response = answer(null, POSResponseCode.FEATURE_IS_DISABLED);
                        break;
                    default:
                        response = answer(null, POSResponseCode.NON_EXISTENT);
                }
            }
        } catch (JsonParseException | IllegalArgumentException e) {
            response = answer(null, POSResponseCode.REQUEST_MALFORMED);
        } catch (RuntimeException | IOException e) {
            response = answer(null, POSResponseCode.SYSTEM_ERROR);
        }
        byte[] out = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(Integer.parseInt(response.getResponseCode().getHttpStatusCode()), out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The user whose login and password the Basic authorization carries, or whose login code the
     * Bearer authorization carries, or null.
     */
    private JsonObject signIn(String authorization) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            for (JsonObject user : users.values()) {
                if (user.has("code") && user.get("code").getAsString().equals(authorization.substring(7).trim())) {
                    return user;
                }
            }
            return null;
        }
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        JsonObject user = colon < 0 ? null : users.get(credentials.substring(0, colon));
        return user != null && user.get("password").getAsString().equals(credentials.substring(colon + 1)) ? user : null;
    }

    private static boolean hasTerminal(JsonObject user, String serial) {
        for (JsonElement terminal : user.getAsJsonArray("terminals")) {
            if (terminal.getAsString().equals(serial)) {
                return true;
            }
        }
        return false;
    }

    private POSResponse parametrization(JsonObject user, POSParametrizationRequest request) {
        if (request.getTerminalSerialNumber() != null && !hasTerminal(user, request.getTerminalSerialNumber())) {
            return answer(request, POSResponseCode.NOT_PERMITTED_TO_ACQ_OR_TERMINAL);
        }
        POSParametrizationResponse response = parametrization.getParametrizationRx(request).toBlocking().single();
        response.getUserParams().setUserLogin(user.get("login").getAsString());
        response.getUserParams().setId(user.get("merchant").getAsString());
        return response;
    }

    /**
     * Approves ("00") a card whose track 2 decrypts to a valid, unexpired card number; "14" for an
     * unreadable or invalid number, "54" for an expired card. An approval waits for its
     * confirmation; a decline is recorded as declined.
     */
    private POSResponse authorize(JsonObject user, TransactionType type, POSTransactionRequest request) throws IOException {
        String serial = request.getTerminalSerialNumber();
        if (!hasTerminal(user, serial)) {
            return answer(request, POSResponseCode.NOT_PERMITTED_TO_ACQ_OR_TERMINAL);
        }
        String track2 = track2(request.getTrack2Data());
        String pan = track2 == null || track2.indexOf('D') < 12 ? null : track2.substring(0, track2.indexOf('D'));
        String iso = pan == null || !luhn(pan) ? "14" : expired(track2.substring(pan.length() + 1, pan.length() + 5)) ? "54" : "00";
        boolean approved = iso.equals("00");

        POSTransactionResponse response = new POSTransactionResponse();
        response.setResponseCode(POSResponseCode.SUCCESS);
        response.setDeviceTransactionId(request.getDeviceTransactionId());
        response.setHostTransactionId(UUID.randomUUID().toString());
        response.setTransactionId(String.format("%08d", transactions.size() + 1));
        response.setMaskedPAN(pan == null ? null : pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4));
        response.setIsoResponseCode(iso);
        response.setAuthorizationCode(approved ? String.format("%06d", random.nextInt(1000000)) : "000000");
        response.setTransactionTime(new Date());
        response.setTerminalMessageText(approved ? "APPROVED" : "DECLINED");
        // the response MAC covers the request's random number and timestamp, given back
        response.setMacRandomNumber(request.getMacRandomNumber());
        response.setMacTimestamp(request.getMacTimestamp());
        AuthorizationResponseMACMessage mac = new AuthorizationResponseMACMessage();
        mac.setAuthCode(response.getAuthorizationCode());
        mac.setResponseCode(iso);
        mac.setMessage(response.getTerminalMessageText());
        mac.setRandom(response.getMacRandomNumber());
        mac.setTimestamp(response.getMacTimestamp());
        mac.setTerminalSerial(serial);
        response.setMAC(TestKey.mac(new byte[8], mac.build()));

        POSTransaction transaction = new POSTransaction();
        transaction.setUserLogin(user.get("login").getAsString());
        transaction.setTransactionType(type);
        transaction.setDeviceTransactionId(request.getDeviceTransactionId());
        transaction.setHostTransactionId(response.getHostTransactionId());
        transaction.setReceiptTransactionId(response.getTransactionId());
        transaction.setTransactionTime(response.getTransactionTime());
        transaction.setAmount(request.getAmount());
        transaction.setCurrency(currency(request.getCurrency().getCode()));
        transaction.setDescription(request.getDescription());
        transaction.setBeneficiaryIdentifier(request.getBeneficiaryIdentifier());
        transaction.setTerminalSerialNumber(serial);
        transaction.setPanMasked(response.getMaskedPAN());
        transaction.setAuthorizationCode(response.getAuthorizationCode());
        transaction.setAuthorizationMode(request.getAuthorizationMode());
        transaction.setEntryMode(request.getEntryMode());
        transaction.setCardholderIdMethod(request.getIdMethod());
        transaction.setDccStatus(request.getDccStatus());
        transaction.setStatus(approved ? null : POSTransactionStatus.DECLINED);
        transactions.add(transaction);
        return response;
    }

    private POSResponse confirm(JsonObject user, POSConfirmationRequest request) {
        POSTransaction transaction = find(user, request);
        if (transaction == null) {
            return answer(request, POSResponseCode.NON_EXISTENT);
        } else if (transaction.getStatus() == POSTransactionStatus.REVERSED) {
            return answer(request, POSResponseCode.PREVIOUSLY_CANCELLED);
        } else if (transaction.getStatus() != null) {
            return answer(request, transaction.getStatus() == POSTransactionStatus.DECLINED
                    ? POSResponseCode.PREVIOUSLY_DECLINED : POSResponseCode.PREVIOUSLY_CONFIRMED);
        }
        transaction.setStatus(POSTransactionStatus.ACCEPTED);
        return answer(request, POSResponseCode.SUCCESS);
    }

    private POSResponse reverse(JsonObject user, POSCancellationRequest request) {
        POSTransaction transaction = find(user, request);
        if (transaction == null) {
            return answer(request, POSResponseCode.NON_EXISTENT);
        } else if (transaction.getStatus() == POSTransactionStatus.REVERSED) {
            return answer(request, POSResponseCode.PREVIOUSLY_CANCELLED);
        }
        transaction.setStatus(POSTransactionStatus.REVERSED);
        transaction.setVoidTime(new Date());
        return answer(request, POSResponseCode.SUCCESS);
    }

    /**
     * The host converts no currencies: the card's currency (9F42) is the merchant's, or the
     * transaction is not eligible.
     */
    private POSResponse dccOffer(POSDCCOfferRequest request) {
        byte[] cardCurrency = request.getEMVTags() == null ? null : request.getEMVTags().get(0x9F42);
        POSDCCOfferResponse response = new POSDCCOfferResponse();
        response.setResponseCode(POSResponseCode.SUCCESS);
        response.setDeviceTransactionId(request.getDeviceTransactionId());
        response.setDccStatus(cardCurrency == null || hex(cardCurrency).endsWith(request.getMerchantCurrency().getCode())
                ? DCCStatus.DCC_CURRENCY_THE_SAME : DCCStatus.DCC_TRANSACTION_NOT_ELIGIBLE);
        return response;
    }

    private POSResponse receipt(JsonObject user, POSReceiptRequest request) {
        POSTransaction transaction = find(user, request);
        if (transaction == null) {
            return answer(request, POSResponseCode.NON_EXISTENT);
        } else if (request.getEmail() == null) {
            return answer(request, POSResponseCode.REQUEST_MALFORMED);
        }
        transaction.setReceiptEmail(request.getEmail());
        return answer(request, POSResponseCode.SUCCESS);
    }

    /**
     * The user's transactions of the last maxDays days that have an outcome.
     */
    private POSResponse history(JsonObject user, POSTransactionHistoryRequest request) {
        long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(request.getMaxDays());
        List<POSTransaction> list = new ArrayList<>();
        for (POSTransaction transaction : transactions) {
            if (transaction.getUserLogin().equals(user.get("login").getAsString()) && transaction.getStatus() != null
                    && transaction.getTransactionTime().getTime() >= since) {
                list.add(transaction);
            }
        }
        POSTransactionHistoryResponse response = new POSTransactionHistoryResponse();
        response.setResponseCode(POSResponseCode.SUCCESS);
        response.setTransactions(list);
        return response;
    }

    /**
     * The user's transaction the request names by host transaction id, else by device transaction
     * id.
     */
    private POSTransaction find(JsonObject user, POSObjectBase request) {
        for (POSTransaction transaction : transactions) {
            if (transaction.getUserLogin().equals(user.get("login").getAsString())
                    && (request.getHostTransactionId() != null ? request.getHostTransactionId().equals(transaction.getHostTransactionId())
                    : transaction.getDeviceTransactionId().equals(request.getDeviceTransactionId()))) {
                return transaction;
            }
        }
        return null;
    }

    /**
     * An answer that is only the response code.
     */
    private static POSResponse answer(POSObjectBase request, POSResponseCode code) {
        POSResponse response = new POSResponse();
        response.setResponseCode(code);
        if (request != null) {
            response.setDeviceTransactionId(request.getDeviceTransactionId());
            response.setHostTransactionId(request.getHostTransactionId());
        }
        return response;
    }

    /**
     * The track 2 equivalent data (tag 57) of the TLV list the reader encrypted, as hex digits:
     * card number, 'D', expiry YYMM, service code ...; null when there is none.
     */
    private static String track2(byte[] encrypted) {
        if (encrypted == null || encrypted.length == 0 || encrypted.length % 8 != 0) {
            return null;
        }
        byte[] tlv = TestKey.decrypt(encrypted);
        for (int i = 0; i + 1 < tlv.length; ) {
            int tag = tlv[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (tlv[i] & 0xFF);
                } while ((tlv[i++] & 0x80) != 0);
            }
            int length = tlv[i++] & 0xFF;
            if (length > 0x80) {
                int bytes = length & 0x7F;
                for (length = 0; bytes > 0; bytes--) {
                    length = (length << 8) | (tlv[i++] & 0xFF);
                }
            }
            if (tag == 0x57) {
                return hex(Arrays.copyOfRange(tlv, i, i + length));
            }
            i += length;
        }
        return null;
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = Character.digit(pan.charAt(pan.length() - 1 - i), 10);
            if (digit < 0) {
                return false;
            }
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    private static boolean expired(String yymm) {
        return YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2))).isBefore(YearMonth.now());
    }

    private static POSCurrency currency(String code) {
        for (POSCurrency currency : new POSCurrency[]{PossibleCurrencies.PLN, PossibleCurrencies.USD}) {
            if (currency.getCode().equals(code)) {
                return currency;
            }
        }
        return new POSCurrency(code, null, 2);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * java paymenthost.PaymentHost USERS_JSON [KEY_PAIR_P12], on the address of the setting
     * payment.host.url (https://localhost:8443/ by default).
     */
    public static void main(String[] args) throws Exception {
        PaymentHost host = new PaymentHost(System.getProperty(URL_SETTING, DEFAULT_URL), new File(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/paymenthost/host.p12"));
        System.out.println("payment host on " + host.url());
    }
}
