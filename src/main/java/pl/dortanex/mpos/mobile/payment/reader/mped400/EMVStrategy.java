/*
 * Runs a chip card EMV transaction on the pinpad through the callbacks inherited from
 * PaymentProcessStrategy: card validation, then cardholder verification, then the terminal's
 * transaction decision, then approval or decline once the online result is known. Each step sends
 * pinpad commands and reads pinpad.emvGetLastStatus() to choose a result or throw. Tag values read
 * from or written to the pinpad are also saved into the shared EMVAuthorizationData, where later
 * steps look them up. State carried between calls includes the matched POS application with its
 * merged tag set, the PIN mode flags set by emvGetNextCVM for emvStartEnterPIN, and the second
 * issuer script kept until the second certificate is generated. emvValidateCard must run first,
 * because the later steps use the application it selects.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import com.datecs.pinpad.PinpadException;
import com.datecs.pinpad.emv.EMVApplication;
import com.datecs.pinpad.emv.EMVCommonApplications;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.EMVCancelledError;
import pl.dortanex.mpos.mobile.payment.reader.EMVErrorStatus;
import pl.dortanex.mpos.mobile.payment.reader.EMVProcessingError;
import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.mobile.payment.reader.ValidationResultBase;
import pl.dortanex.mpos.mobile.payment.util.HexUtil;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.EMVTags;
import pl.dortanex.mpos.tms.api.Interface;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSEMVApplication;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;

public class EMVStrategy extends PaymentProcessStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(EMVStrategy.class);

    /**
     * Only the chip entry of the reader's EMV parameterization is used, for both the application
     * list and the tag values.
     */
    private static final Interface USED_INTERFACE = Interface.CHIP;

    /**
     * Saved with the card AID during setupEMVApplication so the AID reaches the authorization
     * data.
     */
    private static final int TAG_AID = 0x84;
    /**
     * Each value is used both as the template byte that adaptScript puts first and as the argument
     * to pinpad.emvScriptProcessing.
     */
    private static final int SCRIPT_71 = 0x71;
    private static final int SCRIPT_72 = 0x72;

    /**
     * Wrapped 0x72 script kept by onlineProcessing and sent to the pinpad only after the second
     * certificate request in transactionCardDecision.
     */
    private byte[] script2;
    /**
     * Set by setupEMVApplication to the configured application whose AID is the longest prefix of
     * the card AID.
     */
    private POSEMVApplication selectedApp = null;
    /**
     * The common tags with the selected application's tags merged in; null until an application is
     * set up, and then read instead of the common tags.
     */
    private EMVTags selectedAppTags = null;

    /**
     * Set from the CVM status in emvGetNextCVM, where 11 sets it and 9 clears it; it is only
     * logged by processOfflinePIN.
     */
    private boolean offlinePINEncrypted = false;
    /**
     * Set by emvGetNextCVM on status 10 and read by emvStartEnterPIN to choose online over offline
     * PIN entry.
     */
    private boolean wantOnlinePIN = false;

    public EMVStrategy(MPED400CardReader cardReader, long amount, POSCurrency currency) {
        super(cardReader, amount, currency);
    }

    @Override
    public ValidationResult emvValidateCard() {
        try {
            pinpadUtil.showBusy();
            CardValidationResult cardVR = selectEMVApplication();
            if (cardVR != CardValidationResult.VALID) {
                if (cardVR == CardValidationResult.BLOCKED) {
                    pinpadUtil.displayCardValidationResult(cardVR);
                }
                return new ValidationResultBase(cardVR, null);
            }
            try {
                // MPED400EMVProcessingError is caught here; any other exception reaches the outer
                // catch and is adapted and rethrown.
                processEMVApplication();
            } catch (MPED400EMVProcessingError e) {
                cardVR = CardValidationResult.INVALID;
            }
            if (cardVR == CardValidationResult.BLOCKED) {
                pinpadUtil.displayCardValidationResult(cardVR);
            }
            return new ValidationResultBase(cardVR, getCardEarlyData());
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    /**
     * Saves the two currency tags and generates a DUKPT key serial number. It then reads tag 0x57
     * under the reader's pinpad session and attaches both to the shared authorization data object.
     * That object is returned as the early data, so later steps keep filling the same instance.
     */
    private CardEarlyData getCardEarlyData() {
        try {

            getAndSaveTag(0x9F42); // application currency code
            getAndSaveTag(0x5F2A); // transaction currency code

            byte[] ksn = pinpad.dukptGenerateKeyOnline(MPED400CardReader.DUKPT_KEY_P2PE);
            byte[] track2 = pinpadUtil.readSensitiveTag(
                    0x57, getCardReader().getPinpadSessionId());

            EMVAuthorizationData authorizationData = getEMVAuthorizationData();
            authorizationData.setP2pKSN(ksn);
            authorizationData.setTrack2Data(track2);
            return authorizationData;
        } catch (IOException e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public CardholderVerificationMethod emvGetNextCVM() {
        try {
            LOG.debug("pinpad.emvGetAuthenticationMethod()");
            pinpad.emvGetAuthenticationMethod();

            // final results
            int emvStatus = pinpad.emvGetLastStatus();
            LOG.debug("emvStatus: {} {}", emvStatus, PinpadUtil.emvStatusToString(emvStatus));
            switch (emvStatus) {
                case 7:
                    // CVM results and TVR are saved only on the finished branch, since only then
                    // is the outcome of verification known.
                    getAndSaveTag(0x9F34); // CVM results
                    getAndSaveTag(0x95); // TVR
                    EMVAuthorizationData authorizationData = getEMVAuthorizationData();
                    // Reads the CVM results back from the saved tags, so the getAndSaveTag call
                    // above must come first.
                    boolean sigReq = checkCVMResultForSignature(authorizationData.getTags().get(0x9F34));
                    authorizationData.setCardholderSignatureRequired(sigReq);
                    return CardholderVerificationMethod.VERIFIED;

                case 9: // offline PIN, plain
                case 11: // offline PIN, ciphered
                    offlinePINEncrypted = (emvStatus == 11);
                    return CardholderVerificationMethod.PIN;

                case 10: // online PIN
                    wantOnlinePIN = true;
                    return CardholderVerificationMethod.PIN;

                default:
                    throw new MPED400EMVProcessingError("Invalid status code", emvStatus);
            }
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    /**
     * Looks only at the first byte of the CVM results. Values 0x03, 0x1E and 0x5E are treated as
     * needing a signature, and every other value as not needing one.
     */
    private boolean checkCVMResultForSignature(byte[] bytes) {
        switch (bytes[0]) {
            case (byte) 0x03:
            case (byte) 0x1e:
            case (byte) 0x5e:
                LOG.debug("SIGNATURE required");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void emvStartEnterPIN() {
        try {
            if (wantOnlinePIN) {
                emvProcessOnlinePIN();
            } else {
                processOfflinePIN();
            }
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvCancel() {
    }

    @Override
    public TransactionDecision emvMakeTransactionDecision() {
        pinpadUtil.showBusy();
        try {
            boolean transactionSuccess = applicationTransactionDecision();
            if (!transactionSuccess) {
                pinpadUtil.showTransactionDenied();
            }
            return transactionSuccess ? TransactionDecision.ONLINE : TransactionDecision.DECLINED;
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public EMVAuthorizationData emvGetAuthorizationData() {
        try {
            getAndSaveTag(0x82); // AIP
            getAndSaveTag(0x9C); // transaction type
            getAndSaveTag(0x9F37); // unpredictable number
            getAndSaveTag(0x5F34); // PAN sequence number
            getAndSaveTag(0x50); // application label
            getAndSaveTag(0x5F2A); // transaction currency code

            // terminal type, terminal capabilities
            int[] tags = {0x9F35, 0x9F33};
            for (int tag : tags) {
                saveTag(tag, getEmvTags().get(tag));
            }

            getAndSaveTag(0x9F1A); // terminal country code

            getEMVAuthorizationData().setMaskedPAN("000000000000");

            getEMVAuthorizationData().setAuthorizationMode(AuthorizationMode.ONLINE);
            return null;
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public boolean emvApproveTransaction(OnlineAuthorizationResult onlineAuthorizationResult) {
        try {
            onlineProcessing(onlineAuthorizationResult);
            return transactionCardDecision(onlineAuthorizationResult, false);
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvDeclineTransaction(OnlineAuthorizationResult onlineAuthorizationResult) {
        try {
            if (onlineAuthorizationResult == null) {
                defaultProcessing();
            } else {
                onlineProcessing(onlineAuthorizationResult);
                transactionCardDecision(onlineAuthorizationResult, true);
            }
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    // ================================================================================================================

    private CardValidationResult selectEMVApplication() throws PinpadException, IOException {
        EMVApplication[] emvApps = buildEMVApps();

        LOG.debug("pinpad.emvLoadAppList()");
        pinpad.emvLoadAppList(
                0,
                false,
                emvApps);
        int result = pinpad.emvGetLastStatus();
        if (result == 59) {
            return CardValidationResult.BLOCKED;
        } else if (result != 0) {
            throw new MPED400EMVProcessingError(result);
        }

        EMVCommonApplications emvCommonApps;
        APPSELECT:
        do {
            LOG.debug("pinpad.emvGetCommonAppList()");
            emvCommonApps = pinpad.emvGetCommonAppList();

            EMVApplication emvApplication;
            result = pinpad.emvGetLastStatus();
            LOG.debug("app choice status: {}", result);
            // The label lets the two selection cases leave the switch and fall through to setup,
            // while case 3 returns and the default throws.
            result:
            switch (result) {
                case 1:
                    LOG.debug("EMV_LIST_AVAILABLE");
                    // Labels are collected in the pinpad's list order, so the index returned by
                    // pinpadUtil.select points into the same array.
                    String[] items = new String[emvCommonApps.getApplications().length];
                    for (int i = 0; i < emvCommonApps.getApplications().length; i++) {
                        EMVApplication app = emvCommonApps.getApplications()[i];
                        LOG.debug("  -> " + app.getLabelString() + "\n");
                        LOG.debug("  AID: " + HexUtil.byteArrayToHexString(app.getAID()) + "\n");
                        items[i] = app.getLabelString();
                    }
                    int index = pinpadUtil.select("   SELECT APP   ", items);
                    emvApplication = emvCommonApps.getApplications()[index];
                    break result;
                case 2:
                    LOG.debug("EMV_APPLICATION_AVAILABLE");
                    // A single candidate is used directly and needs the cardholder's confirmation
                    // only when the card asks for it. A refusal cancels the whole transaction.
                    emvApplication = emvCommonApps.getApplications()[0];
                    boolean confirmationRequired = emvCommonApps.isConfirmationRequired();
                    if (confirmationRequired) {
                        if (!pinpadUtil.confirm(emvApplication.getLabelString() + "?")) {
                            throw new EMVCancelledError(EMVErrorStatus.CANCELLED,
                                    "Cancelled application confirmation");
                        }
                    }
                    break result;
                case 3:
                    LOG.debug("EMV_NO_COMMON_APPLICATION");
                    return CardValidationResult.ICC_UNUSABLE;
                default:
                    throw new MPED400EMVProcessingError(result);
            }
            LOG.info("Selected app: {}", emvApplication.getLabelString());
            String aid = HexUtil.byteArrayToHexString(emvApplication.getAID());
            LOG.info("AID: {}", aid);

            // The application's tags and the amount, date and currency are written before
            // emvInitialAppProcessing, so they are already on the pinpad when it runs.
            setupEMVApplication(emvApplication.getAID());
            setInitialTags();
            LOG.debug("pinpad.emvInitialAppProcessing()");
            pinpad.emvInitialAppProcessing(emvApplication.getAID());
            result = pinpad.emvGetLastStatus();
            switch (result) {
                case 12:
                    return CardValidationResult.BLOCKED;
                case 56:
                case 57:
                    LOG.debug("App {} not found/invalid", emvApplication.getLabelString());
                    // Only this case reaches the end of the loop body and repeats selection. The
                    // other cases return, throw or leave the loop.
                    break;
                default:
                    if (result != 0) {
                        throw new MPED400EMVProcessingError(result);
                    }
                    break APPSELECT;
            }
        } while (true);

        // Reached only through break APPSELECT, that is after initial processing returned 0.
        String prefName = pinpadUtil.getEMVTagAsString(0x9F12);
        LOG.info("Application preferred name: {}", prefName);
        pinpadUtil.showText(prefName);
        return CardValidationResult.VALID;
    }

    /**
     * Finds and binds the POS EMV application to selected card application.
     * If there are multiple POS applications matching the card AID,
     * then the one with AID with maximum length is selected.
     * POS application tags override the tags defined for all applications.
     *
     * @param byteAid AID of the card application selected for processing.
     */
    private void setupEMVApplication(byte[] byteAid) {
        saveTag(TAG_AID, byteAid);
        // Encoded as uppercase hex so it can be compared with the configured AIDs, which are
        // uppercased too.
        String aid = new String(Hex.encodeHex(byteAid)).toUpperCase();
        selectedApp = null;
        POSEMVParametrization emvParameters = getEmvParameters();
        Map<String, POSEMVApplication> apps = emvParameters.getEmvApplications();
        for (POSEMVApplication app : apps.values()) {
            // Prefix match: the configured AID must be the start of the card AID.
            if (!aid.startsWith(app.getAID().toUpperCase())) {
                continue;
            }
            // Keeps the longest match; with card AID A0000000041010 and configured A000000004 and
            // A0000000041010, the 14-character entry wins over the 10-character one. Of
            // equal-length matches, the first one in map order stays.
            if (selectedApp != null && selectedApp.getAID().length() >= app.getAID().length()) {
                continue;
            }
            selectedApp = app;
        }

        if (selectedApp == null) {
            throw new CardReaderError("Unable to match an application with aid=" + aid);
        }

        // merge tags
        LOG.debug("Matched app AID: {} (emv app: {})", selectedApp.getAID(), aid);
        // Application tags are written into a copy of the common tag set from getEmvParameters(),
        // replacing any value with the same tag, so the common set stays as configured.
        EMVTags inTags = selectedApp.getEmvTags();
        EMVTags outTags = new EMVTags();
        for (Map.Entry<Integer, byte[]> e : emvParameters.getEmvTags()) {
            outTags.set(e.getKey(), e.getValue());
        }
        for (Map.Entry<Integer, byte[]> e : inTags) {
            LOG.debug(String.format("%s: Overriding tag %04X", selectedApp.getName(), e.getKey()));
            outTags.set(e.getKey(), e.getValue());
        }
        selectedAppTags = outTags;
    }

    /**
     * Builds one pinpad application entry per configured application, with the AID decoded from
     * hex and the name as label. Array order follows the map's iteration order.
     */
    private EMVApplication[] buildEMVApps() {
        POSEMVParametrization attrs = getEmvParameters();
        Map<String, POSEMVApplication> apps = attrs.getEmvApplications();
        EMVApplication[] ret = new EMVApplication[apps.size()];
        int idx = 0;
        for (Map.Entry<String, POSEMVApplication> e : apps.entrySet()) {
            POSEMVApplication app = e.getValue();
            LOG.debug(String.format("aid=%s, name=%s",
                    app.getAID(), app.getName()
            ));
            ret[idx++] = new EMVApplication(PinpadUtil.hexDecode(app.getAID()), app.getName(), 2);
        }
        return ret;
    }

    /**
     * Writes the transaction time, date, type, amount and currency code to the pinpad. Date, type,
     * amount and currency are also saved into the authorization data, while time and tag 0x81 are
     * only set on the pinpad.
     */
    private void setInitialTags() {
        pinpadUtil.setEMVTag(0x9F21, pinpadUtil.transactionTime());
        try {
            setAndSaveTagAsHex(0x9A, pinpadUtil.transactionDate());
            setAndSaveTagAsHex(0x9C, "00");
            // Amount as twelve decimal digits: 1234 gives 000000001234, which decodes to six
            // bytes.
            setAndSaveTagAsHex(0x9F02, String.format("%012d", getAmount()));
            // The same amount in eight hex digits: 1234 gives 000004D2.
            pinpadUtil.setEMVTag(0x81,
                    String.format("%08X", getAmount()));

            // The currency code is parsed as a number and padded to four digits, so "985" becomes
            // 0985. A code that is not numeric throws NumberFormatException from Integer.parseInt.
            setAndSaveTagAsHex(0x5F2A, String.format("%04d", Integer.parseInt(getCurrency().getCode())));
        } catch (DecoderException ex) {
            throw new CardReaderError(ex); // should not happen
        }
    }

    /**
     * Reads application data, then pushes parameter tags, then runs bypass mode, authentication,
     * restrictions and terminal risk in that order. Each pinpad step is followed by
     * throwOnEMVError, so a failure stops the sequence there.
     */
    private void processEMVApplication() throws PinpadException, IOException {
        pinpadUtil.getEMVTagAsString(0x5F2D);
        pinpadUtil.getEMVTagAsString(0x9F11);
        LOG.debug("pinpad.emvReadAppData()");
        pinpad.emvReadAppData(new int[0]);

        pinpadUtil.throwOnEMVError();

        pinpadUtil.getEMVTagAsString(0x5F25);
        pinpadUtil.getEMVTagAsString(0x5F24);
        pinpadUtil.getEMVTagAsString(0x5F28);
        pinpadUtil.getEMVTagAsString(0x9F07);

        // required tags from the parameters
        int[] tags = {
                0xDF03,
                0xDF04,
                0xDF05,
                0xDF18,
                0x9F1B,
                0x9F09,
        };

        // Each of these tags must be present in the merged tag set, so an application can override
        // the common value; a missing one stops processing with a CardReaderError.
        for (int emvTag : tags) {

            byte[] tag = getEmvTags().get(emvTag);
            if (tag == null) {
                throw new CardReaderError(String.format("Missing tag %04X in params", emvTag));
            }

            pinpadUtil.setEMVTag(emvTag, tag);
        }

        // optional tag from the parameters
        byte[] tag = getEmvTags().get(0xDF15);
        if (tag != null) {
            pinpadUtil.setEMVTag(0xDF15, tag);
        }

        LOG.debug("pinpad.emvSetBypassMode(Pinpad.EMV_BYPASS_CURRENT_METHOD_MODE)");
        pinpad.emvSetBypassMode(0);
        pinpadUtil.throwOnEMVError();

        LOG.debug("pinpad.emvAuthentication(false)");
        pinpad.emvAuthentication(false);
        pinpadUtil.throwOnEMVError();

        LOG.debug("pinpad.emvProcessRestrictions()");
        pinpad.emvProcessRestrictions();
        pinpadUtil.throwOnEMVError();

        LOG.debug("pinpad.emvTerminalRisk(true)");
        pinpad.emvTerminalRisk(true);
        pinpadUtil.throwOnEMVError();

        String tvr = pinpadUtil.getEMVTagAsString(0x95);
        LOG.debug("TVR: {}", tvr);
    }

    /**
     * Used when a decline has no online result. It writes response code Z3 to tag 0x8A and
     * requests an AAC in the second certificate request. Statuses 16, 55, 67 and 68 show the
     * denied screen and return without reading the certificate tags.
     */
    private void defaultProcessing() throws PinpadException, IOException {
        LOG.debug("defaultProcessing()");

        pinpadUtil.setEMVTag(0x8A, "Z3");

        LOG.debug("pinpad.emvGenerateCertificate(Pinpad.EMV_CERTIFICATE_AAC, Pinpad.EMV_RISK_CDOL_2)");

        pinpad.emvGenerateCertificate(0, 2);
        int status = pinpad.emvGetLastStatus();
        LOG.debug("status={} ({})", status, PinpadUtil.emvStatusToString(status));
        if (status == 16 ||
                status == 55 ||
                status == 67 ||
                status == 68) {
            pinpadUtil.showTransactionDenied();
            return;
        }
        if (status != 0) {
            throw new MPED400EMVProcessingError(status);
        }

        pinpadUtil.getEMVTagAsBinary(0x9F36);
        pinpadUtil.getEMVTagAsBinary(0x9F26);
        pinpadUtil.getEMVTagAsBinary(0x9F10);
        pinpadUtil.getEMVTagAsBinary(0x95);
        pinpadUtil.getEMVTagAsBinary(0x9B);

        byte[] cid = pinpadUtil.getEMVTagAsBinary(0x9F27);
        CID cidObject = new CID(cid);
        // Requested type 0 can never satisfy tcdCheckCertificate, which accepts only a TC
        // requested and returned.
        boolean approved = tcdCheckCertificate(0, cidObject);

        if (approved) {
            throw new CardReaderError("Transaction approved in default processing");
        } else {
            pinpadUtil.showTransactionDenied();
        }
    }

    /**
     * Passes the issuer's response to the card. Issuer authentication data in 0x91 is
     * authenticated first, and a 0x71 script is run now. A 0x72 script is kept for after the
     * second certificate. The response code is written to tag 0x8A last, after script processing.
     */
    private void onlineProcessing(OnlineAuthorizationResult onlineAuthorizationResult)
            throws PinpadException, IOException {
        LOG.debug("onlineProcessing()");
        EMVTags tags = onlineAuthorizationResult.getEMVTags();

        byte[] data = tags.get(0x91);
        if (data != null) {
            pinpadUtil.setEMVTag(0x91, data);

            LOG.debug("pinpad.emvAuthenticateIssuer()");
            pinpad.emvAuthenticateIssuer();
            pinpadUtil.throwOnEMVError();
        }

        data = tags.get(SCRIPT_71);
        if (data != null) {
            LOG.debug("SCRIPT 1 received");
            // The pinpad gets the script wrapped in its template and BER length, not the raw
            // issuer bytes.
            pinpadUtil.setEMVTag(0xDF24, adaptScript(SCRIPT_71, data));

            LOG.debug("pinpad.emvScriptProcessing(SCRIPT_71)");
            pinpad.emvScriptProcessing(SCRIPT_71);
            pinpadUtil.throwOnEMVError();

            pinpadUtil.getEMVTagAsBinary(0xDF25);
        }

        // 72 after second GENAC
        data = tags.get(SCRIPT_72);
        if (data != null) {
            LOG.debug("SCRIPT 2 received");
            script2 = adaptScript(SCRIPT_72, data);
        }

        pinpadUtil.setEMVTag(0x8A, onlineAuthorizationResult.getResponseCode());
    }

    /**
     * Wraps issuer script data as template tag, BER length, then the data. The length is one byte
     * up to 127 and 81 followed by the length byte up to 255; more is rejected. Example: three
     * bytes for 0x72 become 72 03 followed by the three bytes, five bytes in all.
     */
    private byte[] adaptScript(int scriptTemplate, byte[] data) {
        if ((scriptTemplate != SCRIPT_71 && scriptTemplate != SCRIPT_72) || data.length > 255) {
            throw new IllegalArgumentException();
        }
        // Example: 200 bytes need two length bytes, giving 72 81 C8, then the 200 bytes, 203 bytes
        // in all.
        int lengthBytes = data.length > 127 ? 2 : 1;
        byte[] ret = new byte[data.length + 1 + lengthBytes];
        ret[0] = (byte) scriptTemplate;
        ret[1] = (byte) (lengthBytes == 2 ? 0x81 : data.length);
        // In the one-byte form this writes the length into index 1 again; in the two-byte form it
        // writes the length after 81.
        ret[lengthBytes] = (byte) data.length;
        System.arraycopy(data, 0, ret, 1 + lengthBytes, data.length);
        return ret;
    }

    /**
     * Requests a TC to approve or an AAC to decline in the second certificate request. A pending
     * 0x72 script is run before the certificate status is checked, so it reaches the card even
     * when generation failed. Script status 0x3C is tolerated without reading script results, and
     * any other nonzero status throws. The result is true only when a TC was requested and
     * returned with service allowed.
     */
    private boolean transactionCardDecision(OnlineAuthorizationResult onlineAuthorizationResult, boolean declined) throws PinpadException, IOException {
        int certRequested = declined ? 0 : 1; // AAC : TC
        LOG.debug("pinpad.emvGenerateCertificate(certRequested, Pinpad.EMV_RISK_CDOL_2)");
        pinpad.emvGenerateCertificate(certRequested, 2);
        int certStatus = pinpad.emvGetLastStatus();

        if (script2 != null) {
            LOG.debug("pinpadUtil.setEMVTag(EMVTags.TAG_ISSUER_SCRIPTS, ...)");
            pinpadUtil.setEMVTag(0xDF24, script2);
            LOG.debug("script2 set={}", HexUtil.byteArrayToHexString(
                    pinpadUtil.getEMVTagAsBinary(0xDF24)));

            LOG.debug("pinpad.emvScriptProcessing(SCRIPT_72)");
            pinpad.emvScriptProcessing(SCRIPT_72);
            int status = pinpad.emvGetLastStatus();
            LOG.debug("script 2 status={}", status);

            if (status != 0 && status != 0x3c) {
                throw new MPED400EMVProcessingError("Error processing script_72", status);
            }
            if (status != 0x3c) {
                byte[] scResult = pinpadUtil.getEMVTagAsBinary(0xDF25);
                LOG.debug("Script results: {}", HexUtil.byteArrayToHexString(scResult));
            }
        }

        if (certStatus != 0) {
            throw new MPED400EMVProcessingError("Error generating AC", certStatus);
        }

        pinpadUtil.getEMVTagAsBinary(0x9F36);
        pinpadUtil.getEMVTagAsBinary(0x9F26);
        pinpadUtil.getEMVTagAsBinary(0x9F10);
        pinpadUtil.getEMVTagAsBinary(0x95);
        pinpadUtil.getEMVTagAsBinary(0x9B);

        byte[] cid = pinpadUtil.getEMVTagAsBinary(0x9F27);
        CID cidObject = new CID(cid);
        boolean approved = tcdCheckCertificate(certRequested, cidObject);

        if (approved) {
            pinpadUtil.showTransactionSuccess(getEMVAuthorizationData().isCardholderSignatureRequired());
        } else {
            pinpadUtil.showTransactionDenied();
        }
        return approved;
    }

    /**
     * True only when a TC was both requested (type 1) and returned by the card, and the card does
     * not flag service as not allowed. Every other pairing gives false.
     */
    private boolean tcdCheckCertificate(int certificateRequested, CID cid) {
        int cidCert = cid.getCertificateType();
        LOG.debug("Requested cert: {}, returned by card: {}", CID.certificateTypeToName(certificateRequested),
                cid.getCertificateName());
        // TC requested and returned
        if (cidCert == 1 && certificateRequested == 1) {
            assert (cidCert == 1 && certificateRequested == 1);
            return !cid.isServiceNotAllowed();
        }

        return false;
    }

    /**
     * Runs the terminal decision and the first certificate request. Decision 13 or 14 requests an
     * ARQC, decision 15 requests an AAC with response code Z1, and anything else throws. After
     * that only status 0 or 16 continue. With 16, a card that did not return an ARQC declines at
     * once, and otherwise an AAC is requested in the second certificate request. Status 55 from
     * that request aborts, other nonzero values throw, and success still declines. With status 0,
     * true is returned only for an ARQC that was requested and allowed.
     */
    private boolean applicationTransactionDecision() throws PinpadException, IOException {
        int certRequested;

        LOG.debug("pinpad.emvMakeTransactionDecision()");
        pinpad.emvMakeTransactionDecision();
        int status = pinpad.emvGetLastStatus();
        LOG.debug("Transaction decision: {}", status);
        LOG.debug("{}", PinpadUtil.emvStatusToString(status));

        switch (status) {
            case 13:
            case 14:
                certRequested = 2;
                LOG.debug("pinpad.emvGenerateCertificate(Pinpad.EMV_CERTIFICATE_ARQC, Pinpad.EMV_RISK_CDOL_1)");
                pinpad.emvGenerateCertificate(2, 1);
                break;
            case 15:
                certRequested = 0;
                pinpadUtil.setEMVTag(0x8A, "Z1");
                LOG.debug("pinpad.emvGenerateCertificate(Pinpad.EMV_CERTIFICATE_AAC, Pinpad.EMV_RISK_CDOL_1)");
                pinpad.emvGenerateCertificate(0, 1);
                break;
            default:
                throw new MPED400EMVProcessingError("Application decision error", status);
        }
        status = pinpad.emvGetLastStatus();
        switch (status) {
            case 16:
                pinpadUtil.setEMVTag(0x8A, "Z1");
                break;
            case 0:
                break;
            default:
                throw new MPED400EMVProcessingError("Error generating CDOL1 cert", status);
        }

        // Must run before the CID lookup below, which reads 0x9F27 from the saved tags rather than
        // from the pinpad.
        saveCryptoTags();
        byte[] cid = getEMVAuthorizationData().getTags().get(0x9F27);
        CID cidObject = new CID(cid);
        LOG.debug("CID: {}", cidObject);
        LOG.debug("cert requested: {}", CID.certificateTypeToName(certRequested));

        if (status == 16) { // need to generate second cert
            int type = cidObject.getCertificateType();
            if (type != 2) { // DECLINE
                LOG.debug("Cert is not ARQC");
                return false;
            }

            LOG.debug("pinpad.emvGenerateCertificate(Pinpad.EMV_CERTIFICATE_AAC, Pinpad.EMV_RISK_CDOL_2)");
            pinpad.emvGenerateCertificate(0, 2);
            status = pinpad.emvGetLastStatus();
            if (status == 55) {
                throw new EMVProcessingError(EMVErrorStatus.ABORTED, "Abort transaction");
            } else if (status != 0) {
                throw new CardReaderError("Application error");
            } else {
                LOG.debug("Failed to generate AAC CDOL 2");
                return false;
            }
        } else if (status != 0) {
            throw new CardReaderError("Application error");
        }

        // A TC here never means going online: an allowed requested TC throws as an offline
        // approval, and any other TC declines.
        if (cidObject.getCertificateType() == 1) { // TC
            if (certRequested == 1 && !cidObject.isServiceNotAllowed()) {
                throw new CardReaderError("TRANSACTION APPROVED OFFLINE");
            }
            return false;
        } else if (cidObject.getCertificateType() == 2) { // ARQC
            if (certRequested != 2) {
                return false;
            }
            return !cidObject.isServiceNotAllowed();
        } else {
            return false;
        }
    }

    /**
     * Saves the cryptogram tags after the first certificate request so they reach the
     * authorization data.
     */
    private void saveCryptoTags() {
        int[] crTags = {
                0x9F27, // CID
                0x9F36, // ATC
                0x9F26, // application cryptogram
                0x9F10, // issuer application data
                0x95, // TVR
        };
        for (int tag : crTags) {
            getAndSaveTag(tag);
        }
    }

    /**
     * Reports result 1 to the EMV kernel once the online PIN has been handled.
     */
    protected void emvProcessOnlinePIN() throws IOException, PinpadException {
        processOnlinePin();
        emvSetAuthResult(1);
    }

    /**
     * Prompts for an offline PIN until it is verified or attempts run out, then reports the
     * outcome to the kernel. Result 1 is reported on status 0, and 2 is kept otherwise. Status 18
     * marks the last attempt, so 18 followed by 17 ends the loop with 2. A 17 with no 18 before it
     * beeps and prompts again. A declined prompt also prompts again, and any other status throws.
     */
    private void processOfflinePIN() throws IOException, PinpadException {
        LOG.debug("EMV_OFFLINE_PIN_{}", offlinePINEncrypted ? "CIPHERED" : "PLAIN");
        int pinResult = 2;

        pinpadUtil.beepOnce(); // ride the wave (alert)
        boolean lastAttempt = false;
        try {
            do {
                if (!pinpadUtil.requestPIN(getAmount())) {
                    pinpadUtil.beepTwice(); // ride the wave (alert);
                } else { // PIN entered
                    LOG.debug("pinpad.emvVerifyPinOffline()");

                    pinpad.emvVerifyPinOffline();
                    int status = pinpad.emvGetLastStatus();
                    LOG.debug("pinpad verify offline result: {} {}", status, PinpadUtil.emvStatusToString(status));

                    if (status == 0) { // PIN valid
                        pinResult = 1;
                        break;
                    }
                    if (status == 18) {
                        lastAttempt = true;
                    } else if (status == 17) {
                        if (lastAttempt) {
                            break;
                        }
                    } else {
                        throw new EMVProcessingError(EMVErrorStatus.UNSPECIFIED, "PIN entry error code: " + status);
                    }

                    pinpadUtil.beepTwice(); // ride the wave (alert)
                }

            } while (true);
        } catch (PinpadException e) {
            // A pinpad error ends PIN entry without being rethrown, so the kernel is still told
            // result 2.
            int err = e.getErrorCode();
            LOG.debug("PinpadError: err={}", err);
        }

        emvSetAuthResult(pinResult);
    }

    /**
     * Reports the verification result to the kernel and throws if the kernel then shows an error.
     */
    private void emvSetAuthResult(int pinResult) throws PinpadException, IOException {
        LOG.debug("pinpad.emvSetAuthenticationResult({})", pinResult);
        pinpad.emvSetAuthenticationResult(pinResult);
        pinpadUtil.throwOnEMVError();
    }

    /**
     * Decodes hex before saving: "000000001234" is saved as six bytes.
     */
    void saveTagAsHex(int tag, String data) throws DecoderException {
        byte[] value = Hex.decodeHex(data.toCharArray());
        saveTag(tag, value);
    }

    void setAndSaveTag(int tag, byte[] data) {
        pinpadUtil.setEMVTag(tag, data);
        saveTag(tag, data);
    }

    /**
     * The pinpad is given the hex string, while the authorization data gets the decoded bytes.
     */
    void setAndSaveTagAsHex(int tag, String data) throws DecoderException {
        pinpadUtil.setEMVTag(tag, data);
        saveTagAsHex(tag, data);
    }

    /**
     * Looks up the chip entry in the reader's EMV parameterization map.
     */
    private POSEMVParametrization getEmvParameters() {
        Map<Interface, POSEMVParametrization> params = getCardReader().getParams().getEmvParameterization();
        return params.get(USED_INTERFACE);
    }

    /**
     * Before an application is set up this falls back to the common parameter tags; afterwards it
     * returns the merged set.
     */
    private EMVTags getEmvTags() {
        return selectedAppTags != null ? selectedAppTags : getEmvParameters().getEmvTags();
    }

    @Override
    public void emvChangeAmount(long newAmount, POSCurrency posCurrency) {
        super.emvChangeAmount(newAmount, posCurrency);
        setInitialTags();
    }
}
