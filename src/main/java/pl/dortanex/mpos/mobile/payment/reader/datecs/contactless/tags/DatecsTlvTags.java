/*
 * Decodes a finished reader transaction from a map of tags to raw value bytes. The interface byte
 * in tag C3, read by getUsedInterface, decides how getCVM, cvmContainsSignature, isMSD and
 * chipFeasible proceed, so those need C3 present. Magstripe paths parse track 2 from tag D4.
 * Optional tags go through getOptional, and several decoders return a fixed default when their tag
 * is absent.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

import com.datecs.tlv.Tag;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

import pl.dortanex.mpos.mobile.payment.util.CryptogramInfoData;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.Track2;

import static pl.dortanex.mpos.payment.model.CardEntryMode.CONTACTLESS;
import static pl.dortanex.mpos.payment.model.CardEntryMode.ICC;
import static pl.dortanex.mpos.payment.model.CardEntryMode.MAGSTRIPE;
import static pl.dortanex.mpos.payment.model.CardEntryMode.MANUAL;

public class DatecsTlvTags {

  /**
   * The constructor keeps the given map without copying it, so later changes to it show in every
   * lookup.
   */
  private final Map<Tag, byte[]> tags;

  public DatecsTlvTags(Map<Tag, byte[]> tags) {
    this.tags = tags;
  }


  public  byte[] getTag(Tag tag) {
    return this.tags.get(tag);
  }

  public byte[] getTag(int tag){
    return getTag(new Tag(tag));
  }

  public boolean containsTag(int tag) {
    return containsTag(new Tag(tag));
  }

  public boolean containsTag(Tag tag) {
    return tags.containsKey(tag);
  }

  public CardEntryMode getUsedInterface() {
    // Only the first byte of tag C3 is read; the tag must be present and non-empty.
    byte usedInterface = tags.get(new Tag(0xc3))[0];
    // Each case is a single bit, so a byte with several bits set, such as 0x03, matches no case
    // and reaches the exception.
    switch (usedInterface) {
      case 0x01:
        return ICC;
      case 0x02:
        return CONTACTLESS;
      case 0x04:
        return MAGSTRIPE;
      case 0x08:
        return MANUAL;
    }
    throw new RuntimeException("Card type not recognized");
  }


  public CardholderVerificationMethod getCVM() {
    Strategy<CardholderVerificationMethod> cvmStrategy;
    // Magstripe takes the method from the track 2 service code in tag D4; chip and contactless
    // read the first byte of tag C2, e.g. 0x01 gives PIN.
    if (getUsedInterface() == MAGSTRIPE) {
      cvmStrategy = new MagstripeCVMStrategy(tags.get(new Tag(0xd4)));
    } else {
      cvmStrategy = new EmvCVMStrategy(tags.get(new Tag(0xC2))[0]);
    }
    return cvmStrategy.getResult();
  }

  public TransactionResult getTransactionResult() {
    // Only the first byte of tag C1 is decoded; an absent C1 yields UNKNOWN instead of an
    // exception.
    return getOptional(0xc1).transform(new Function<byte[],  TransactionResult>() {
      @Override
      public  TransactionResult apply(byte[] input) {
        return  TransactionResult.getByCode(input[0]);
      }
    }).or( TransactionResult.UNKNOWN);
  }

  public TVR getTVR() {
    // The TVR wraps whatever tag 95 holds, including null when the tag is absent.
    return TVR.of(getTag(DatecsTag.CL_TAG_0095_TVR.getTagCode()));
  }




  /**
   * For magstripe, a service-code CVM of NONE counts as needing a signature. For chip and
   * contactless, tag 9F34 is preferred when present, and only its first (method) byte is checked,
   * without its two rule flag bits. getCVM is the fallback.
   */
  public boolean cvmContainsSignature() {
    if (getUsedInterface() ==  MAGSTRIPE) {
      return getCVM() == CardholderVerificationMethod.NONE;
    }
    byte[] cvmRes = getTag( DatecsTag.CL_TAG_9F34_CVM_RESULTS.getTagCode());
    if (ArrayUtils.isEmpty(cvmRes)) {
      return getCVM() == CardholderVerificationMethod.SIGNATURE_ONLY;
    } else {
      // CVM Results method codes that include a signature
      switch (cvmRes[0] & 0x3F) {
        case 3:
        case 5:
        case 30:
          return true;
      }
      return false;
    }
  }

  public DeclineReason getDeclineReason() {
    // The first byte of tag C4 is matched against DeclineReason codes; an absent tag and an
    // unmatched code both give NONE.
    return getOptional(0xc4).transform(new Function<byte[],  DeclineReason>() {
      @Override
      public DeclineReason apply(byte[] input) {
        return DeclineReason.findByDatecsValue(input[0]);
      }
    }).or(DeclineReason.NONE);
  }

  public Optional<String> getApplicationLabel() {
    return getOptional(DatecsTag.CL_TAG_0050_APPLICATION_LABEL).transform(new Function<byte[], String>() {
      @Override
      public String apply(final byte[] input) {
        // Bytes are decoded with the platform default charset.
        return new String(input);
      }
    });
  }

  /**
   *  returns the Cryptogram Information Data (tag 9F27), if present.
   */
  public Optional<CryptogramInfoData> getCryptogramInfoData() {
    return getOptional(DatecsTag.CL_TAG_9F27_CRYPTOGRAM_INFO_DATA).transform(new Function<byte[], CryptogramInfoData>() {
      @Override
      public CryptogramInfoData apply(byte[] input) {
        return CryptogramInfoData.from(input);
      }
    });
  }

  private Optional<byte[]> getOptional(int tag) {
    // A missing key and a key mapped to null both give an absent Optional.
    return Optional.fromNullable(tags.get(new Tag(tag)));
  }

  private Optional<byte[]> getOptional(DatecsTag tag) {
    return getOptional(tag.getTagCode());
  }


  /**
   * Checks whether the card indicates the option to switch interface in the event of offline authenticate failure,
   * i.e. bit 5 in Card Transaction Qualifiers (CTQ - Tag 9F6C) is set to 1.
   */
  public boolean switchInterfaceWhenOfflineAuthenticationFails() {
    return getOptional(DatecsTag.CL_TAG_9F6C_VISA_CARD_TRANSACTION_QUALIFIERS_CTQ).transform(new Function<byte[], Boolean>() {
      static final byte SWITCH_INTERFACE_MASK = 0x10;

      @Override
      public Boolean apply(byte[] input) {
        // e.g. a first byte of 0x30 gives 0x10 and true, 0x20 gives 0 and false; an absent tag
        // gives false.
        return (input[0] & SWITCH_INTERFACE_MASK) == SWITCH_INTERFACE_MASK;
      }
    }).or(Boolean.FALSE);
  }


  /**
   * A contactless transaction completed as MSD does not return the Cryptogram Information Data (tag 9F27).
   */
  public boolean isMSD() {
    // The cryptogram check runs first, so when 9F27 is present the interface tag is never read.
    return !this.getCryptogramInfoData().isPresent() && this.getUsedInterface() == CONTACTLESS;
  }


  public boolean chipFeasible() {
    // Only magstripe reads can report chip as feasible; other interfaces return false before track
    // 2 is parsed.
    if (MAGSTRIPE != getUsedInterface()) {
      return false;
    }
    final Track2 track2 = new Track2(this.getTag(0xd4));
    return track2.getServiceCode().getType() == ICC;
  }


  public String getMaskedCardPAN() {
    // Track 2 is read from tag D4 whatever the interface, so D4 must be present.
    return new Track2(this.getTag(0xd4)).getPAN();
  }

  public Optional<String> getApplicationAID() {
    Optional<byte[]> result = getOptional(DatecsTag.CL_TAG_0084_DF_NAME);
    return result.transform(new Function<byte[], String>() {
      @Override
      public String apply(byte[] input) {
        // Hex.encodeHex yields lowercase digits, the same form
        // EMVApplications.getSelectedApplicationIndex compares AIDs in.
        return new String(Hex.encodeHex(input));
      }
    });
  }


}
