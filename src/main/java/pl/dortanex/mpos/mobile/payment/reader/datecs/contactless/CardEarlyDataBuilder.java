/*
 * Turns a finished contactless transaction result into card early data: the terminal serial
 * number, a key serial number from the pinpad's point-to-point key generation, the pinpad's
 * encrypted track 2, the entry mode and, when present, the application currency code tag. A
 * missing result gives an absent value without any pinpad call.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import com.google.common.base.Optional;

import java.io.IOException;

import lombok.NonNull;
import lombok.Value;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTag;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTlvTags;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardEntryMode;

/**
 * Lombok generates a static of(pinpadAdapter, serialNumber, transactionResult) factory and
 * getters; a null pinpadAdapter is rejected with a NullPointerException, while the other two may
 * be null.
 */
@Value(staticConstructor = "of")
final class CardEarlyDataBuilder {
    @NonNull
    private final PinpadAdapter pinpadAdapter;
    private final String serialNumber;
    private final DatecsTlvTags transactionResult;

    Optional<CardEarlyData> buildCardEarlyData() throws IOException {
        if (transactionResult == null) {
            return Optional.absent();
        }
        CardEarlyData cardEarlyData = new CardEarlyData();
        final byte[] ksn = pinpadAdapter.generateP2PKey();
        final byte[] encryptedTrack2 = pinpadAdapter.getEncryptedTrack2();
        cardEarlyData.setTerminalSerialNumber(serialNumber);
        cardEarlyData.setP2pKSN(ksn);
        cardEarlyData.setTrack2Data(encryptedTrack2);
        cardEarlyData.setCardEntryMode(transactionResult.getUsedInterface());
        final byte[] applicationCurrencyCode = transactionResult.getTag(DatecsTag.CL_TAG_9F42_APPLICATION_CURRENCY_CODE.getTagCode());
        // The currency tag is copied only for non-magstripe entry with the tag present; a
        // magstripe read drops it even when the result carries it.
        if (transactionResult.getUsedInterface() != CardEntryMode.MAGSTRIPE && applicationCurrencyCode != null) {
            cardEarlyData.getTags().set(DatecsTag.CL_TAG_9F42_APPLICATION_CURRENCY_CODE.getTagCode(), applicationCurrencyCode);
        }
        return Optional.of(cardEarlyData);
    }
}
