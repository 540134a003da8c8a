/*
 * Bridges a card pinpad's EMV engine to the application's PinpadListener and PinpadDCCListener:
 * of() builds the adapter and registers it for the pinpad's EMV callbacks, and
 * loadParameterization sends contact and contactless BER-TLV configuration before reporting
 * initialized(). A start*Transaction method then begins a transaction, and the pinpad calls back
 * into onApplicationSelection, onDCCRequest, onOnlineAuthorisationRequest, onUpdateUserInterface
 * and onTransactionFinish, each of which parses the TLV data and forwards it to a listener. The
 * host's answer goes back through approveTransaction or declineTransaction. Both listeners are
 * mutable fields read by the callbacks without null checks, so they must be set before the pinpad
 * starts sending events.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import com.datecs.pinpad.Pinpad;
import com.datecs.pinpad.PinpadException;
import com.datecs.tlv.BerTlv;
import com.datecs.tlv.Tag;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.api.ParametrizationError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.message.DatecsMessagesProvider;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.parameterization.EmvParameterization;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTag;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTlvTags;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.EMVApplications;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.StartTransactionInputParametersFactory;
import pl.dortanex.mpos.mobile.payment.util.HexUtil;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.EMVTags;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSEMVApplication;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;

/**
 * Adapter for Pinpad in contact and contactless mode. 
 */
class DatecsContactlessPinpadAdapter implements Pinpad.Emv2Listener, Pinpad.PinpadListener, PinpadAdapter {

	/**
	 * DUKPT key slot indices: slot 0 is used only by generatePinblockKSN; slot 1 is used by
	 * generateP2PKey and getEncryptedTrack2.
	 */
	public static final int DUKPT_KEY_PINBLOCK = 0;
	public static final int DUKPT_KEY_P2PE = 1;
	/**
	 * Passed as the last argument of emv2StartTransaction for every start method.
	 */
	private static final int TRANSACTION_TIMEOUT_SEC = 120;
	private static final Logger log = LoggerFactory.getLogger(DatecsContactlessPinpadAdapter.class);
	/**
	 * Space-separated hex tag codes, parsed with ' ' as separator and sent as the value of tag C1
	 * inside the E5 template built by prepareDatecsParametrization.
	 */
	private static final String TAGS_TO_BE_RETURNED_OFFLINE_STAGE = "D1 D2 D3 D4 50 8A 9B 9F 06 9F 42 9F 6C 9F 6E 9F 34 84 9F 25 07 9F 35 8C 9F 02 9F 03 9F 26 82 9F 36 5F 34 9F 7C 9F 6E 9F 10 9F 1A 95 5F 2A 9A 9C 9F 37 5F 34 9F 66 9F 39 DF 02 9F 33 9F 27 5F 24 5F 2A 5A 56 57 ";
	/**
	 * Parsed the same way and sent as the value of tag C2 in the same E5 template.
	 */
	private static final String TAGS_TO_BE_RETURNED_ONLINE_STAGE = "D1 D2 D3 D4 50 8A 9B 9F 06 9F 42 9F 6C 9F 6E 9F 34 84 9F 25 07 9F 35 8C 9F 02 9F 03 9F 26 82 9F 36 5F 34 9F 7C 9F 6E 9F 10 9F 1A 95 5F 2A 9A 9C 9F 37 5F 34 9F 66 9F 39 DF 02 9F 33 9F 27 5F 24 5F 2A 5A 56 57 ";
	/**
	 * Only host-response EMV tags in this set are copied into the E6 template by
	 * setOnlineAuthorizationResultOnPinpad; every other tag from the host is dropped.
	 */
	private static final HashSet<Integer> ONLINE_EMV_TAGS = Sets.newHashSet(
			DatecsTag.CL_TAG_0091_ISSUER_AUTHENTICATION_DATA.getTagCode(),
			DatecsTag.CL_TAG_0071_ISSUER_SCRIPT_TEMPLATE_1.getTagCode(),
			DatecsTag.CL_TAG_0072_ISSUER_SCRIPT_TEMPLATE_2.getTagCode());
	/**
	 * logTlvMap logs only the length of values under these tags and never their hex or text.
	 */
	private static final HashSet<Integer> CARDHOLDER_DATA_TAGS = Sets.newHashSet(
			0x56, 0x57, 0x5A, 0x5F20, 0x5F24, 0x9F6B);

	private final Pinpad pinpad;
	private final DatecsMessagesProvider messageProvider;
	/**
	 * Not final and set after construction; every EMV callback dereferences it directly, so an
	 * event arriving before setPinpadListener ends in a NullPointerException.
	 */
	private PinpadListener pinpadListener;
	private final ContactlessCardReaderUtil contactlessCardReaderUtil;
	/**
	 * Read by onDCCRequest and presentDCCInfoQuestion, so it must be set before any transaction
	 * that enables the DCC callback.
	 */
	private PinpadDCCListener pinpadDCCListener;

	static {
		// setDebug is a static library switch, so this runs once when the class loads and affects
		// the library as a whole, not one adapter.
		Pinpad.setDebug(false);
	}
	
	/**
	 * Private so construction goes through of(), which also registers the EMV listener; the null
	 * checks fail fast instead of failing later inside a callback.
	 */
	private DatecsContactlessPinpadAdapter(final Pinpad pinpad, ContactlessCardReaderUtil contactlessCardReaderUtil, DatecsMessagesProvider messageProvider) {
		if( pinpad == null ) throw new NullPointerException("pinpad");
		if( contactlessCardReaderUtil == null ) throw new NullPointerException("contactlessCardReaderUtil");
		if( messageProvider == null ) throw new NullPointerException("messageProvider");
		this.pinpad = pinpad;
		this.contactlessCardReaderUtil = contactlessCardReaderUtil;
		this.messageProvider = messageProvider;
	}

	public void setPinpadListener(PinpadListener pinpadListener) {
		this.pinpadListener = pinpadListener;
	}
	
	public void setPinpadDCCListener(PinpadDCCListener pinpadDCCListener) {
		this.pinpadDCCListener = pinpadDCCListener;
	}

	/**
	 * Registers the new adapter only as the pinpad's Emv2Listener; no PinpadListener registration
	 * happens here.
	 */
	public static DatecsContactlessPinpadAdapter of(final Pinpad pinpad, final ContactlessCardReaderUtil contactlessCardReaderUtil, final DatecsMessagesProvider messageProvider) {
		DatecsContactlessPinpadAdapter pinpadAdapter = new DatecsContactlessPinpadAdapter(pinpad, contactlessCardReaderUtil, messageProvider);
		pinpad.setEmv2Listener(pinpadAdapter);
		return pinpadAdapter;
	}

	@Override
	public void onApplicationSelection(byte[] data) {
		log.info("**********************************");
		log.info("**onApplicationSelection()**");
		log.info("**********************************");
		EMVApplications emvApplications = new EMVApplications(data);
		log.info("EMV applications to select: {}", emvApplications.toString());
		pinpadListener.selectEMVApplication(emvApplications);
	}

	@Override
	public void onDCCRequest(byte[] data) {
		log.info("**********************************");
		log.info("**onDCCRequest()**");
		log.info("**********************************");
		Map<Tag, byte[]> dccRequestData = BerTlv.createMap(data);
		DatecsTlvTags datecsTlvTags = new DatecsTlvTags(dccRequestData);
		logTlvMap(dccRequestData);
		pinpadDCCListener.dccRequestReceived(datecsTlvTags);
	}

	@Override
	public synchronized void onOnlineAuthorisationRequest(byte[] data) {
		log.info("**********************************");
		log.info("**onOnlineAuthorisationRequest()**");
		log.info("**********************************");
		Map<Tag, byte[]> tlvMap = BerTlv.createMap(data);
		DatecsTlvTags datecsTlvTags = new DatecsTlvTags(tlvMap);
		logTlvMap(tlvMap);
		pinpadListener.updateOnlineData(datecsTlvTags);
	}

	@Override
	public synchronized void onTransactionFinish(byte[] data) {
		log.info("*************************");
		log.info("**onTransactionFinish()**");
		log.info("*************************");
		Map<Tag, byte[]> tlvMap = BerTlv.createMap(data);
		DatecsTlvTags datecsTags = new DatecsTlvTags(tlvMap);
		logTlvMap(tlvMap);
		log.info("Transaction Result: {}", datecsTags.getTransactionResult());
		pinpadListener.updateTransactionResult(datecsTags);
	}

	@Override
	public synchronized void onUpdateUserInterface(int message, int status, int hold) {
		log.info("*************************");
		log.info("**onUpdateUserInterface**");
		log.info("*************************");
		log.info("message: {}, status: {}, hold: {}", new Object[]{getMessageAsString(message), status, hold});
		log.info("*************************");
		pinpadListener.uiUpdateReceived(PinpadMessage.fromDatecsMessage(message));
	}
	
	/**
	 * Used only for logging; for example 21 gives "PRESENT CARD", 255 gives "N/A", and an unlisted
	 * code such as 40 gives "N/A 40".
	 */
	private String getMessageAsString(int message) {
		switch(message) {
		
			case 3: return "APPROVED";

			case 23: return "CARD READ OK REMOVE";

			case 25: return "CARD COLLISION";

			case 30: return "CLEAR DISPLAY";

			case 7: return "DECLINED";

			case 20: return "IDLE";

			case 29: return "INSERT CARD";
			
			case 0: return "NOT WORKING";
			
			case 27: return "ONLINE AUTHORISATION";
			
			case 9: return "PLEASE ENTER PIN";
			
			case 21: return "PRESENT CARD";
			
			case 33: return "PRESENT CARD AGAIN";
			
			case 22: return "PROCESSING";
			
			case 16: return "REMOVE CARD";
			
			case 32: return "SEE PHONE";
			
			case 26: return "SIGN APPROVED";
			
			case 28: return "TRY OTHER CARD";
			
			case 24: return "TRY OTHER INTERFACE";
			
			case 15: return "ERROR PROCESSING";
			
			case 255: return "N/A";
		}
		return "N/A "+message;
	}

	@Override
	public void loadParameterization(EmvParameterization params, boolean forceOnline) throws IOException, ParametrizationError {
		log.info("Loading pinpad configuration for chip iterface");
		POSEMVParametrization chipParametrization = params.getChipParameterization();
		POSEMVParametrization contactlessParametrization = params.getContactlessParameterization();
		if( isEmpty(chipParametrization) || isEmpty(contactlessParametrization)) {
			throw new ParametrizationError("Parameterization for pinpad with SN: "+getSerialNumber()+" is empty");
		}
		String countryCode = params.getMerchantCountryCode();
		// For chip
		byte[] chipConfiguration = prepareDatecsParametrization(chipParametrization, forceOnline, countryCode);
		pinpad.emv2LoadContactConfiguration(chipConfiguration);
		log.info("Loading pinpad configuration for contactless iterface");
		// For contactless
		byte[] contactlessConfiguration = prepareDatecsParametrization(contactlessParametrization, forceOnline, countryCode);
		pinpad.emv2LoadContactlessConfiguration(contactlessConfiguration);
		// Set up messages
		pinpad.emv2LoadConfiguration(4, this.messageProvider.getMessages());
		pinpadListener.initialized();
	}

	/**
	 * A parameterization counts as empty when it has no applications or its tag iterator yields
	 * nothing; a null argument would throw instead.
	 */
	private boolean isEmpty(POSEMVParametrization parametrization) {
		return parametrization.getEmvApplications().isEmpty() || !parametrization.getEmvTags().iterator().hasNext();
	}

	/**
	 * Prepare parameterization
	 */
	private byte[] prepareDatecsParametrization(POSEMVParametrization parametrization, boolean forceOnline, String countryCode) {
		if(forceOnline) changePOSEMVParametrizationToForeOnlineAuthorization(parametrization);
		List<BerTlv> configuration = new ArrayList<>();
		
		// First TLV contains default configuration values
		EMVTags emvTags = parametrization.getEmvTags();
		// The merchant country code is converted as a hex string; since createTemplate adds this
		// extra TLV after the general tags, it replaces any 9F1A already present there.
		BerTlv countryCodeBerTlv = BerTlv.create(new Tag(DatecsTag.CL_TAG_9F1A_TERMINAL_COUNTRY_CODE.getTagCode()), HexUtil.hexStringToByteArray(countryCode));
		BerTlv emvTagsTemplate = createTemplate(emvTags, new Tag(0xe0), countryCodeBerTlv);
		configuration.add(emvTagsTemplate);
		
		EMVTags defaultTags = new EMVTags();
		defaultTags.set(0x00C1, HexUtil.hexStringToByteArray("00000002"));
		BerTlv defaultTagsTemplate = createTemplate(defaultTags, new Tag(0xe4));
		configuration.add(defaultTagsTemplate);
		
		// Next there can be multiple TLVs. Each TLV is a proprietary for one application id.
		Map<String, POSEMVApplication> applications = parametrization.getEmvApplications();
		for(Map.Entry<String, POSEMVApplication> application : applications.entrySet()) {
			// The map key is converted from hex into tag 9F06 inside that application's E1
			// template, tying the template's tags to that application id; templates follow the
			// map's iteration order.
			BerTlv childTlv = BerTlv.create(new Tag(0x9f06), HexUtil.hexStringToByteArray(application.getKey()));
			BerTlv applicationTemplate = createTemplate(application.getValue().getEmvTags(), new Tag(0xe1), childTlv);
			configuration.add(applicationTemplate);
		}
		
		List<BerTlv> childrenTlv = new ArrayList<BerTlv>();
		BerTlv c1 = BerTlv.create(new Tag(0xc1), HexUtil.hexStringToByteArray(TAGS_TO_BE_RETURNED_OFFLINE_STAGE, ' '));
		BerTlv c2 = BerTlv.create(new Tag(0xc2), HexUtil.hexStringToByteArray(TAGS_TO_BE_RETURNED_ONLINE_STAGE, ' '));
		List<BerTlv> templateChildren = new ArrayList<>(2);
		templateChildren.add(c1);
		templateChildren.add(c2);
		childrenTlv.addAll(templateChildren);
		// E5 wraps C1 (offline-stage list) followed by C2 (online-stage list).
		BerTlv dataTags = BerTlv.create(new Tag(0xe5), childrenTlv);
		
		configuration.add(dataTags);
		
		return BerTlv.listToByteArray(configuration);
	}

	/**
	 * Writes a zero floor limit both into the general tags and into every application's tags, so
	 * no per-application value is left in place.
	 */
	private void changePOSEMVParametrizationToForeOnlineAuthorization(POSEMVParametrization parametrization) {
		forceOnlineAuthorizationInEMVTags(parametrization.getEmvTags());
		for(Map.Entry<String, POSEMVApplication> application : parametrization.getEmvApplications().entrySet()) {
			forceOnlineAuthorizationInEMVTags(application.getValue().getEmvTags());
		}
	}

	private void forceOnlineAuthorizationInEMVTags(EMVTags emvTags) {
		emvTags.set(DatecsTag.CL_TAG_9F1B_TERMINAL_FLOOR_LIMIT.getTagCode(), HexUtil.hexStringToByteArray("00 00 00 00", ' '));
	}

	/**
	 * Creates a template based on TLV tags from EMVTags and additional values
	 */
	private BerTlv createTemplate(EMVTags emvTags, Tag templateTag, BerTlv... additionalValues) {
		// A HashMap keyed by Tag, so additional values put after the EMV tags replace entries with
		// the same tag, and the encoded order of children follows the map's iteration rather than
		// the input order.
		Map<Tag, byte[]> configuration = new HashMap<>();
		for(Map.Entry<Integer, byte[]> emvTag : emvTags) {
			configuration.put(new Tag(emvTag.getKey()), emvTag.getValue());
		}
		for(BerTlv tlv : additionalValues) {
			configuration.put(tlv.getTag(), tlv.getValue());
		}
		byte[] templateValue = BerTlv.mapToByteArray(configuration);
		return BerTlv.create(templateTag, templateValue);
	}

	/**
	 * The EMV engine is initialized before every start; amount and currency TLVs come from the
	 * factory, then fixed proprietary tags are appended, with tags 204 and 200 set to 01 or 00
	 * from the two boolean flags.
	 */
	private void startTransaction(long amount, POSCurrency posCurrency, int enabledInterfaces, boolean useDCCRequestCallback, boolean useApplicationSelectionCallback) throws IOException  {
		log.info(String.format("Start transaction - amount: %d currency code: %s",amount, posCurrency));
		pinpad.emv2Initialize();
		
		List<BerTlv> inputParams = StartTransactionInputParametersFactory.createParameterization(amount, posCurrency);
		inputParams.add(new BerTlv(195, HexUtil.hexStringToByteArray("00000200")));
		inputParams.add(new BerTlv(196, "040407"));
		inputParams.add(new BerTlv(201, "01"));
		inputParams.add(new BerTlv(204, (useDCCRequestCallback ? "01" : "00"))); //	request information if DCC should be used
		inputParams.add(new BerTlv(200, (useApplicationSelectionCallback ? "01" : "00"))); //	if payment card provides more than one applications, let user select an application
		
		pinpad.emv2StartTransaction(enabledInterfaces, 0, BerTlv.listToByteArray(inputParams), TRANSACTION_TIMEOUT_SEC);
	}
	
	@Override
	public void startManualTransaction(long amount, POSCurrency posCurrency) throws IOException {
		// Interface value 8 with both callbacks off; approval of a manual entry always sends
		// result byte 1 in setOnlineAuthorizationResultOnPinpad.
		startTransaction(amount, posCurrency, 8, false, false);
	}

	@Override
	public void startCardPresentTransaction(long amount, POSCurrency posCurrency, boolean dccPossible) throws IOException {
		log.debug("Start card present transaction");
		// Interface value 7; the DCC callback is requested only when dccPossible is true, and
		// application selection is not requested.
		startTransaction(amount, posCurrency, 7, dccPossible, false);
	}

	@Override
	public void startCardPresentTransactionWithoutContactlessInterface(long amount, POSCurrency posCurrency, boolean dccPossible) throws IOException {
		log.debug("Start card present transaction without contactless interface enabled");
		// Same flags as startCardPresentTransaction but with interface value 5.
		startTransaction(amount, posCurrency, 5, dccPossible, false);
	}
	
	@Override
	public void startICCTransactionWithoutDCCRequest(long amount, POSCurrency posCurrency) throws IOException {
		// Interface value 1 with DCC off and the application selection callback on.
		startTransaction(amount, posCurrency, 1, false, true);
	}

	@Override
	public void cancelTransaction() throws IOException {
		pinpad.emv2CancelTransaction();
	}

	@Override
	public byte[] generatePinblockKSN() throws IOException {
		return pinpad.dukptGenerateKeyOnline(DUKPT_KEY_PINBLOCK);
	}

	@Override
	public byte[] generatePinblock() throws IOException {
		return pinpad.uiVerifyPINOnline(2, 4, new byte[16], 1, null);
	}

	@Override
	public byte[] generateP2PKey() throws IOException {
		return pinpad.dukptGenerateKeyOnline(DUKPT_KEY_P2PE);
	}

	@Override
	public byte[] getEncryptedTrack2() throws IOException {
		// The request holds only the encoded tag 57, encrypted under the same key slot that
		// generateP2PKey uses.
		ByteArrayOutputStream encryptedDataTags = new ByteArrayOutputStream();
		encryptedDataTags.write(new Tag(DatecsTag.CL_TAG_0057_TRACK2_EQUIVALENT_DATA.getTagCode()).getBytes());
		return pinpad.emv2GetTagsEncrypted(encryptedDataTags.toByteArray(), DUKPT_KEY_P2PE, 8, 1, -1430532899);
	}
	
	/**
	 * See {@link Pinpad#dukptCalculateMACOnline(byte[] sessionKey, byte[] inputData)}
	 */
	@Override
	public byte[] calculateOnlineMac(byte[] macData) throws IOException  {
		byte[] sessionKey = new byte[8];
		return this.pinpad.dukptCalculateMACOnline(sessionKey, macData);
	}
	
	@Override
	public void approveTransaction(OnlineAuthorizationResult onlineAuthorizationResult, CardEntryMode cardEntryMode) throws IOException {
		setOnlineAuthorizationResultOnPinpad(onlineAuthorizationResult, cardEntryMode);
	}

	@Override
	public void declineTransaction(OnlineAuthorizationResult onlineAuthorizationResult, CardEntryMode cardEntryMode) throws IOException {
	    setOnlineAuthorizationResultOnPinpad(onlineAuthorizationResult, cardEntryMode);
	}
	
	private void setOnlineAuthorizationResultOnPinpad(OnlineAuthorizationResult onlineAuthorizationResult, CardEntryMode cardEntryMode) throws IOException {
		log.info("setOnlineAuthorizationResultOnPinpad");
		List<BerTlv> pinpadResult = new ArrayList<>();
		// MANUAL entry always sends 1; otherwise 1 when a host result exists and 0 when it is
		// null. For example, a null result for a chip card sends C2 = 00 with no E6 template,
		// while a null result for MANUAL sends C2 = 01, again with no E6.
		byte result = cardEntryMode == CardEntryMode.MANUAL ? (byte)1 : (byte)(onlineAuthorizationResult != null ? 1 : 0);
		pinpadResult.add(BerTlv.create(new Tag(194), new byte[]{result}));

		if( onlineAuthorizationResult != null ) {
			// The response code is sent as ASCII bytes under 8A, so "05" becomes 0x30 0x35; a null
			// response code would throw here.
			byte[] isoResponseCode = onlineAuthorizationResult.getResponseCode().getBytes(Charset.forName("ASCII"));
			List<BerTlv> onlineResponseData = new ArrayList<>();
			onlineResponseData.add(BerTlv.create(new Tag(0x8A), isoResponseCode));
			
			EMVTags emvTags = onlineAuthorizationResult.getEMVTags();
			if( emvTags != null ) {
				// Keeps only issuer tags from ONLINE_EMV_TAGS, in the iteration order of the
				// host's EMVTags, and re-encodes each as a BER-TLV.
				List<BerTlv> onlineTags = FluentIterable.from(emvTags).filter(new Predicate<Map.Entry<Integer, byte[]>>() {
							@Override
							public boolean apply(Map.Entry<Integer, byte[]> input) {
								return ONLINE_EMV_TAGS.contains(input.getKey());
							}
						}).transform(
								new Function<Map.Entry<Integer, byte[]>, BerTlv>() {
									@Override
									public BerTlv apply(Map.Entry<Integer, byte[]> input) {
										return BerTlv.create(new Tag(input.getKey()), input.getValue());
									}
								}
						).toList();
				onlineResponseData.addAll(onlineTags);
			}
			
			// E6 carries 8A first, followed by the filtered issuer tags.
			pinpadResult.add(BerTlv.create(new Tag(0xe6), BerTlv.listToByteArray(onlineResponseData)));
		}

		pinpad.emv2SetOnlineResult(BerTlv.listToByteArray(pinpadResult));
	}
	
	@Override
	public void deinitialize() throws PinpadException, IOException {
		pinpad.emv2Deinitialise();
	}

	@Override
	public void onPinpadRelease() {
		// Reports loss of the pinpad connection to the listener.
		pinpadListener.connectionBroken();
	}
	
	@Override
	public String getSerialNumber() throws IOException  {
		return pinpad.getIdentification().getDeviceSerialNumber();
	}

	private void logTlvMap(Map<Tag, byte[]> map) {
		// Each key is shown by its known name or by its raw tag string; cardholder data tags log
		// only their length, and all other values are logged both as hex and as ASCII text.
		for(Tag tagKey : map.keySet()) {
			byte[] valueBytes = map.get(tagKey);
			DatecsTag tag = DatecsTag.find(tagKey.toIntValue());
			String visibleKey = tag != DatecsTag.UNKNOWN ? tag.name() : tagKey.toString();
			if (CARDHOLDER_DATA_TAGS.contains(tagKey.toIntValue())) {
				log.info("Tag: {}, length: {}", visibleKey, valueBytes != null ? valueBytes.length : 0);
				continue;
			}
			String hex = new String(Hex.encodeHex(valueBytes));
			log.info("Tag: {}, hex: {}", visibleKey, hex);
			log.info("Tag: {}, Text: {}", visibleKey, new String(valueBytes, Charset.forName("ASCII")));
		}
	}

	@Override
	public void promptPIN(long amount, POSCurrency currency) throws IOException {
		// Returns right away; the outcome arrives on the library's thread, where status 0 means
		// PIN entered, 18 and 41 both mean cancelled, 9 means timeout, and any other status is
		// reported as an internal error carrying that code.
		pinpad.uiEnterPinAsync(1, 1, 60, '*', messageProvider.getEnterPinMessage(amount, currency), new Pinpad.PINEntryCompleteListener() {
			@Override
			public void onPINEntryComplete(int pinEntryStatus) {
				switch (pinEntryStatus) {
				case 0:
					pinpadListener.pinEnteredByUser();
					break;
				case 18:
					pinpadListener.pinEntryCancelledByUser();
					break;
				case 9:
					pinpadListener.pinEntryTimeoutOccured();
					break;
				case 41:
					pinpadListener.pinEntryCancelledByUser();
					break;
				default:
					pinpadListener.pinEntryInternalErrorOccured(pinEntryStatus);
				}
			}
		});
	}

	@Override
	public void presentDCCInfoQuestion(DCCInfo dccInfo) throws IOException {
		// A new handler is created per question, and its outcome is reported to the DCC listener.
		new DccQuestionHandler(contactlessCardReaderUtil).handle(dccInfo, pinpadDCCListener);
	}

	@Override
	public boolean isCardPresentInSmartCardReader() throws CardReaderError {
		// Delegates card presence detection to the reader utility.
		return this.contactlessCardReaderUtil.isCardPresent();
	}

	@Override
	public void selectEMVApplication(int selectedApplicationIndex) throws IOException {
		// The index refers to the list delivered by onApplicationSelection, so this belongs after
		// that callback within the same transaction.
		pinpad.emv2SelectApplication(selectedApplicationIndex);
	}
}
