// Stand-in for the reader class of the card reader vendor's library, which no registry serves: a
// Bluetooth card reader with a card presented (see Card), with only the calls the project makes.
// Its EMV kernels work on the transaction they are given; cryptograms, MACs, PIN blocks and
// encrypted card data come from the test key in standin.TestKey.
package com.datecs.pinpad;

import com.datecs.pinpad.emv.EMVApplication;
import com.datecs.pinpad.emv.EMVCommonApplications;
import com.datecs.pinpad.emv.EMVKernelInfo;
import com.datecs.tlv.BerTlv;
import com.datecs.tlv.Tag;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import standin.TestKey;

public class Pinpad {

    private static final Logger LOG = Logger.getLogger(Pinpad.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Tags the reader hands out only encrypted (emv2GetTagsEncrypted).
     */
    private static final List<Integer> CARDHOLDER_DATA = Arrays.asList(0x56, 0x57, 0x5A, 0x5F20, 0x9F6B);

    public interface Emv2Listener {
        void onApplicationSelection(byte[] data);

        void onDCCRequest(byte[] data);

        void onOnlineAuthorisationRequest(byte[] data);

        void onTransactionFinish(byte[] data);

        void onUpdateUserInterface(int message, int status, int hold);
    }

    public interface PinpadListener {
        void onPinpadRelease();
    }

    public interface PINEntryCompleteListener {
        void onPINEntryComplete(int pinEntryStatus);
    }

    public interface SmartCardListener {
        void onSmartCardInserted();

        void onSmartCardRemoved();
    }

    public interface MagstripeListener {
        void onMagstripeRead();
    }

    /**
     * The streams of the Bluetooth socket the reader is reached through.
     */
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Callbacks and events come from the reader, on a thread of their own.
     */
    private final ThreadPoolExecutor reader = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "pinpad");
        thread.setDaemon(true);
        return thread;
    });

    private Emv2Listener emv2Listener;
    private SmartCardListener smartCardListener;
    private MagstripeListener magstripeListener;

    private final Map<Integer, byte[]> tags = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> contactConfiguration = new LinkedHashMap<>();
    private final Map<String, Map<Integer, byte[]>> contactlessConfiguration = new LinkedHashMap<>();
    private final LinkedBlockingQueue<Integer> selectedApplication = new LinkedBlockingQueue<>();
    private byte[] offlineTagList = new byte[0];
    private byte[] onlineTagList = new byte[0];
    private Card card;
    private volatile boolean cardInSlot;
    private boolean cardPowered;
    private volatile boolean cancelled;
    private volatile boolean pinEntered;
    private boolean cardholderVerified;
    private int lastStatus;
    private EMVApplication[] terminalApplications = new EMVApplication[0];
    private int ksnCounter;

    public Pinpad(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        reader.allowCoreThreadTimeOut(true);
    }

    public static void setDebug(boolean debug) {
    }

    public void setEmv2Listener(Emv2Listener listener) {
        this.emv2Listener = listener;
    }

    public void setSmartCardListener(SmartCardListener listener) {
        this.smartCardListener = listener;
    }

    public void setMagstripeListener(MagstripeListener listener) {
        this.magstripeListener = listener;
    }

    // ---- device ----

    /**
     * The serial number is the system property {@code pinpad.serial}; by default that of a
     * contactless reader (915...) when the whole-transaction kernel is in use, else of a contact
     * reader (613...).
     */
    public DeviceInfo getIdentification() throws IOException {
        return new DeviceInfo(System.getProperty("pinpad.serial", emv2Listener != null ? "915900001" : "613900001"), "1.0", "pinpad");
    }

    public HardwareInfo sysGetHardwareInfo() throws IOException {
        return new HardwareInfo(Integer.getInteger("pinpad.battery", 80), false);
    }

    public void setRecvTimeout(int millis) {
    }

    public void sysSetDate(Calendar calendar) throws IOException {
    }

    /**
     * 128: tell when a card is inserted, 64: when a magnetic stripe is read, 256: when the card is
     * taken out.
     */
    public void sysEnableEvents(int mask) throws IOException {
        if ((mask & 128) != 0 && cardInSlot) {
            reader.execute(() -> smartCardListener.onSmartCardInserted());
        }
        if ((mask & 256) != 0 && !cardInSlot) {
            reader.execute(() -> smartCardListener.onSmartCardRemoved());
        }
    }

    public void sysBeep(int frequency, int duration, int volume) throws IOException {
    }

    public void sysStatusLine(boolean visible) throws IOException {
    }

    // ---- screen and keyboard ----

    public void uiInitScreen() throws IOException {
    }

    public void uiStopAnimation(int animation) throws IOException {
    }

    public void uiFillScreen(int color) throws IOException {
    }

    public void uiDrawString(String text) throws IOException {
    }

    public void uiDrawString(byte[] text) throws IOException {
    }

    public void uiOpenTextWindow(int x, int y, int columns, int rows, int font, int mode) throws IOException {
    }

    public void uiDisplayImage(int x, int y, int width, int height, int[] pixels) throws IOException {
    }

    public void uiKeyboardControl(boolean enabled) throws IOException {
    }

    /**
     * The cardholder answers a question after a moment with the key of the system property
     * {@code pinpad.key} ('C', reject, by default).
     */
    public int uiReadKey() throws IOException {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PinpadException(8);
        }
        return System.getProperty("pinpad.key", "C").charAt(0);
    }

    /**
     * The cardholder types the test PIN; the outcome arrives on the reader's thread.
     */
    public void uiEnterPinAsync(int mode, int minimum, int timeout, char mask, byte[] prompt, final PINEntryCompleteListener listener) throws IOException {
        reader.execute(() -> {
            pinEntered = true;
            listener.onPINEntryComplete(0);
        });
    }

    public byte[] uiVerifyPINOnline(int keyType, int format, byte[] pan, int mode, Object reserved) throws IOException {
        return Card.encryptedPinBlock();
    }

    // ---- keys ----

    public synchronized byte[] dukptGenerateKeyOnline(int keyIndex) throws IOException {
        int counter = ++ksnCounter;
        return new byte[]{(byte) 0xFF, (byte) 0xFF, 0x00, 0x40, 0x01, (byte) keyIndex, (byte) (counter >> 24),
                (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter};
    }

    public byte[] dukptCalculateMACOnline(byte[] iv, byte[] data) throws IOException {
        return TestKey.mac(iv, data);
    }

    public void caImportKey(int index, byte[] ridAndIndex, byte[] exponent, byte[] modulus) throws IOException {
    }

    public void caWriteKeysToFlash() throws IOException {
    }

    // ---- chip slot and magnetic stripe ----

    /**
     * Returns while a card is in the chip slot; error 8 once it is out.
     */
    public void scCheckCard(int slot) throws IOException {
        if (!cardInSlot) {
            throw new PinpadException(8);
        }
    }

    public void scInit(int slot, int voltage, int mode) throws IOException {
    }

    public byte[] scCardPowerOn(int slot) throws IOException {
        if (!cardInSlot) {
            throw new PinpadException(8);
        }
        cardPowered = true;
        return Card.ATR;
    }

    /**
     * Powering off a card in use ends it: the cardholder takes it out.
     */
    public void scCardPowerOff(int slot) throws IOException {
        if (cardPowered) {
            cardPowered = false;
            cardInSlot = false;
        }
    }

    public void msStart() throws IOException {
    }

    public void msStop() throws IOException {
    }

    public byte[] msGetCardData3DESCBC(int tracks, int sessionId) throws IOException {
        throw new PinpadException(8);
    }

    public byte[] msGetMaskedCardData(int track1, int track2, int track3) throws IOException {
        throw new PinpadException(8);
    }

    // ---- EMV kernel, one step at a time ----

    public int emvGetLastStatus() throws IOException {
        return lastStatus;
    }

    public void emvDeinitialise() throws IOException {
        tags.clear();
        lastStatus = 0;
    }

    /**
     * Starts a transaction: the card is inserted in the chip slot.
     */
    public void emvInit() throws IOException {
        tags.clear();
        card = Card.presented();
        cardInSlot = true;
        cardholderVerified = false;
        pinEntered = false;
        lastStatus = 0;
    }

    public EMVKernelInfo emvGetVersion() throws IOException {
        return new EMVKernelInfo("1", "4.3");
    }

    public void emvSetTag(int tag, byte[] value) throws IOException {
        tags.put(tag, value);
    }

    /**
     * Null when the kernel has no such tag.
     */
    public byte[] emvGetTag(int tag) throws IOException {
        return tags.get(tag);
    }

    public void emvATRValidation(boolean warmReset, byte[] atr) throws IOException {
        lastStatus = atr.length > 1 && (atr[0] == 0x3B || atr[0] == 0x3F) ? 0 : 1;
    }

    public void emvLoadAppList(int mode, boolean confirm, EMVApplication[] applications) throws IOException {
        terminalApplications = applications;
        lastStatus = 0;
    }

    public EMVCommonApplications emvGetCommonAppList() throws IOException {
        List<EMVApplication> common = new ArrayList<>();
        for (EMVApplication application : terminalApplications) {
            if (startsWith(Card.AID, application.getAID())) {
                common.add(new EMVApplication(Card.AID, Card.LABEL, 0));
                break;
            }
        }
        lastStatus = common.isEmpty() ? 3 : 2;
        return new EMVCommonApplications(common.toArray(new EMVApplication[0]), false);
    }

    public void emvInitialAppProcessing(byte[] aid) throws IOException {
        lastStatus = Arrays.equals(aid, Card.AID) ? 0 : 57;
        if (lastStatus == 0) {
            tags.put(0x9F37, random(4));
            tags.put(0x9F03, new byte[6]);
            tags.put(0x95, new byte[5]);
            tags.put(0x9B, new byte[2]);
            card.read(tags, false);
        }
    }

    public void emvReadAppData(int[] tagsToRead) throws IOException {
        lastStatus = tags.containsKey(0x57) ? 0 : 1;
    }

    public void emvSetBypassMode(int mode) throws IOException {
        lastStatus = 0;
    }

    public void emvAuthentication(boolean cda) throws IOException {
        tags.get(0x9B)[0] |= (byte) 0x80;
        lastStatus = 0;
    }

    public void emvProcessRestrictions() throws IOException {
        lastStatus = 0;
    }

    /**
     * Sets "transaction exceeds floor limit" in the TVR when the amount is over the floor limit.
     */
    public void emvTerminalRisk(boolean force) throws IOException {
        byte[] floorLimit = tags.get(0x9F1B);
        long limit = floorLimit == null ? 0 : Long.parseLong(hex(floorLimit), 16);
        if (Long.parseLong(hex(tags.get(0x9F02))) > limit) {
            tags.get(0x95)[3] |= (byte) 0x80;
        }
        tags.get(0x9B)[0] |= (byte) 0x08;
        lastStatus = 0;
    }

    /**
     * 9: the card asks for its PIN (offline, plain), 7: cardholder verification is done.
     */
    public void emvGetAuthenticationMethod() throws IOException {
        if (card.pin && !cardholderVerified) {
            lastStatus = 9;
            return;
        }
        tags.put(0x9F34, Card.hex(card.pin ? "010002" : "1F0002"));
        tags.get(0x9B)[0] |= (byte) 0x40;
        lastStatus = 7;
    }

    public void emvVerifyPinOffline() throws IOException {
        lastStatus = pinEntered ? 0 : 17;
    }

    public void emvSetAuthenticationResult(int result) throws IOException {
        cardholderVerified = result == 1;
        lastStatus = 0;
    }

    /**
     * 13: go online for the amount (the stand-in's terminal decides nothing offline).
     */
    public void emvMakeTransactionDecision() throws IOException {
        lastStatus = 13;
    }

    /**
     * type 0 AAC, 1 TC, 2 ARQC; cdol 1 the first, 2 the second Generate AC.
     */
    public void emvGenerateCertificate(int type, int cdol) throws IOException {
        card.generateAC(tags, cdol == 1 && type == 2, type == 1 && approvedByHost());
        lastStatus = 0;
    }

    public void emvAuthenticateIssuer() throws IOException {
        lastStatus = tags.containsKey(0x91) ? 0 : 1;
        tags.get(0x9B)[0] |= (byte) 0x10;
    }

    public void emvScriptProcessing(int template) throws IOException {
        tags.put(0xDF25, new byte[]{0x20, 0, 0, 0, 0});
        tags.get(0x9B)[0] |= (byte) 0x04;
        lastStatus = 0;
    }

    private boolean approvedByHost() {
        byte[] responseCode = tags.get(0x8A);
        return responseCode != null && "00".equals(new String(responseCode, StandardCharsets.US_ASCII));
    }

    // ---- EMV kernel, whole transaction ("EMV2") ----

    public void emv2LoadContactConfiguration(byte[] configuration) throws IOException {
        loadConfiguration(configuration, contactConfiguration);
    }

    public void emv2LoadContactlessConfiguration(byte[] configuration) throws IOException {
        loadConfiguration(configuration, contactlessConfiguration);
    }

    /**
     * E0 holds the terminal's tags, each E1 one application (9F06 and its tags), E5 the lists of
     * tags handed back at the offline (C1) and online (C2) stage.
     */
    private void loadConfiguration(byte[] configuration, Map<String, Map<Integer, byte[]>> applications) {
        applications.clear();
        Map<Integer, byte[]> terminal = new HashMap<>();
        for (BerTlv template : BerTlv.parse(configuration)) {
            Map<Integer, byte[]> values = new HashMap<>();
            for (BerTlv tlv : BerTlv.parse(template.getValue())) {
                values.put(tlv.getTag().toIntValue(), tlv.getValue());
            }
            switch (template.getTag().toIntValue()) {
                case 0xE0:
                    terminal.putAll(values);
                    break;
                case 0xE1:
                    Map<Integer, byte[]> application = new HashMap<>(terminal);
                    application.putAll(values);
                    applications.put(hex(values.get(0x9F06)), application);
                    break;
                case 0xE5:
                    offlineTagList = values.get(0xC1);
                    onlineTagList = values.get(0xC2);
                    break;
            }
        }
    }

    public void emv2LoadConfiguration(int type, byte[] configuration) throws IOException {
    }

    public void emv2LoadContactCAPK(byte[] keys) throws IOException {
    }

    public void emv2LoadContactlessCAPK(byte[] keys) throws IOException {
    }

    public void emv2Initialize() throws IOException {
        tags.clear();
        selectedApplication.clear();
        cancelled = false;
    }

    /**
     * Starts a transaction on the interfaces given (1 chip, 2 contactless, 4 magnetic stripe, 8
     * manual): the card is tapped or inserted and read on the reader's thread, which then asks for
     * an online authorisation or finishes the transaction.
     */
    public void emv2StartTransaction(int interfaces, int flags, byte[] data, int timeout) throws IOException {
        final Map<Tag, byte[]> input = BerTlv.createMap(data);
        final Card presented = Card.presented();
        card = presented;
        final boolean tapped = presented.contactless && (interfaces & 2) != 0;
        final boolean inserted = !tapped && (interfaces & 1) != 0;
        cardInSlot = inserted;
        reader.execute(() -> readCard(input, tapped, inserted));
    }

    private void readCard(Map<Tag, byte[]> input, boolean tapped, boolean inserted) {
        if (!tapped && !inserted) {
            finish(0x00, 0x02, 0x08);
            return;
        }
        int usedInterface = tapped ? 0x02 : 0x01;
        Map<Integer, byte[]> application = null;
        for (Map.Entry<String, Map<Integer, byte[]>> e : (tapped ? contactlessConfiguration : contactConfiguration).entrySet()) {
            if (hex(Card.AID).startsWith(e.getKey())) {
                application = e.getValue();
                break;
            }
        }
        if (application == null) {
            finish(0x01, 0x63, usedInterface);
            return;
        }
        tags.putAll(application);
        for (Map.Entry<Tag, byte[]> e : input.entrySet()) {
            // the reader's own settings (C3, C4, C8, C9, CC) are not transaction data
            if (e.getKey().toIntValue() < 0xC0 || e.getKey().toIntValue() > 0xFF) {
                tags.put(e.getKey().toIntValue(), e.getValue());
            }
        }
        tags.put(0x9F03, new byte[6]);
        tags.put(0x9A, Card.hex(new SimpleDateFormat("yyMMdd").format(new Date())));
        tags.put(0x9F21, Card.hex(new SimpleDateFormat("HHmmss").format(new Date())));
        tags.put(0x9F37, random(4));
        tags.put(0x95, new byte[5]);
        tags.put(0x9B, new byte[2]);
        tags.put(0xC3, new byte[]{(byte) usedInterface});
        if (tapped) {
            ui(21);
            ui(23);
        } else {
            ui(22);
            byte[] applicationSelection = input.get(new Tag(0xC8));
            if (applicationSelection != null && applicationSelection[0] == 1 && !selectApplication()) {
                return;
            }
        }
        card.read(tags, tapped);
        if (card.pin) {
            // the cardholder types the PIN on the reader
            ui(9);
        }
        // C2: 0 no CVM, 1 online PIN, 8 offline plain PIN
        tags.put(0xC2, new byte[]{(byte) (!card.pin ? 0 : tapped ? 1 : 8)});
        tags.put(0x9F34, Card.hex(!card.pin ? "1F0002" : tapped ? "420300" : "010002"));
        card.generateAC(tags, true, false);
        if (cancelled) {
            return;
        }
        if (card.declining) {
            tags.put(0xC4, new byte[]{(byte) 0xFF});
            finish(0x04, offlineTagList);
        } else {
            send(() -> emv2Listener.onOnlineAuthorisationRequest(result(onlineTagList)));
        }
    }

    /**
     * Offers the card's application for selection and waits for the answer.
     */
    private boolean selectApplication() {
        List<BerTlv> application = new ArrayList<>();
        application.add(new BerTlv(0x84, Card.AID));
        application.add(new BerTlv(0x50, Card.LABEL.getBytes(StandardCharsets.US_ASCII)));
        final byte[] list = BerTlv.create(new Tag(0x61), application).toByteArray();
        send(() -> emv2Listener.onApplicationSelection(list));
        try {
            Integer index = selectedApplication.poll(120, TimeUnit.SECONDS);
            return index != null && index == 0 && !cancelled;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void emv2SelectApplication(int index) throws IOException {
        selectedApplication.offer(index);
    }

    /**
     * C2: whether the host answered; E6: its answer (8A response code, 91, 71, 72). The card
     * approves when the host approved, with no message; otherwise the reader shows DECLINED.
     */
    public void emv2SetOnlineResult(byte[] data) throws IOException {
        Map<Tag, byte[]> result = BerTlv.createMap(data);
        byte[] hostResult = result.get(new Tag(0xE6));
        if (hostResult != null) {
            for (Map.Entry<Tag, byte[]> e : BerTlv.createMap(hostResult).entrySet()) {
                tags.put(e.getKey().toIntValue(), e.getValue());
            }
        }
        reader.execute(() -> {
            boolean approved = result.get(new Tag(0xC2))[0] == 1 && approvedByHost() && !card.declining;
            card.generateAC(tags, false, approved);
            if (!approved) {
                ui(7);
            }
            finish(approved ? 0x08 : 0x04, offlineTagList);
        });
    }

    public void emv2CancelTransaction() throws IOException {
        cancelled = true;
        selectedApplication.offer(-1);
        reader.execute(() -> finish(0x00, 0x02, tags.containsKey(0xC3) ? tags.get(0xC3)[0] : 0x02));
    }

    /**
     * Ends the transaction: the cardholder takes the card.
     */
    public void emv2Deinitialise() throws IOException {
        cardInSlot = false;
        tags.clear();
    }

    /**
     * The TLV of the tags asked for, encrypted with the test key.
     */
    public byte[] emv2GetTagsEncrypted(byte[] tagList, int keyIndex, int format, int padding, int sessionId) throws IOException {
        List<BerTlv> found = new ArrayList<>();
        for (int tag : tagList(tagList)) {
            if (tags.containsKey(tag)) {
                found.add(new BerTlv(tag, tags.get(tag)));
            }
        }
        if (found.isEmpty()) {
            throw new PinpadException(8);
        }
        return TestKey.encrypt(BerTlv.listToByteArray(found));
    }

    private void finish(int result, int declineReason, int usedInterface) {
        tags.put(0xC3, new byte[]{(byte) usedInterface});
        tags.put(0xC4, new byte[]{(byte) declineReason});
        finish(result, new byte[0]);
    }

    private void finish(int result, byte[] tagList) {
        tags.put(0xC1, new byte[]{(byte) result});
        final byte[] data = result(tagList);
        send(() -> emv2Listener.onTransactionFinish(data));
    }

    /**
     * The reader's own tags (C1 to C4, D4) and those of the list given, cardholder data left out.
     */
    private byte[] result(byte[] tagList) {
        Map<Tag, byte[]> result = new LinkedHashMap<>();
        List<Integer> wanted = tagList(tagList);
        wanted.addAll(Arrays.asList(0xC1, 0xC2, 0xC3, 0xC4, 0xD4));
        for (int tag : wanted) {
            if (tags.containsKey(tag) && !CARDHOLDER_DATA.contains(tag)) {
                result.put(new Tag(tag), tags.get(tag));
            }
        }
        return BerTlv.mapToByteArray(result);
    }

    private void ui(int message) {
        if (!cancelled) {
            send(() -> emv2Listener.onUpdateUserInterface(message, 0, 0));
        }
    }

    private void send(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Callback failed", e);
        }
    }

    private static List<Integer> tagList(byte[] data) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            int tag = data[i] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[++i] & 0xFF);
                } while ((data[i] & 0x80) != 0);
            }
            list.add(tag);
        }
        return list;
    }

    private static boolean startsWith(byte[] value, byte[] prefix) {
        return value.length >= prefix.length && Arrays.equals(Arrays.copyOf(value, prefix.length), prefix);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
