/*
 * Parses a BER-TLV list of candidate EMV applications and finds the list position of the one whose
 * AID matches a selected value.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

import lombok.ToString;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.reader.mped400.tag.BerTlv;
import pl.dortanex.mpos.mobile.payment.reader.mped400.tag.Tag;

@ToString(of = "emvApplications")
public class EMVApplications {

  private static final Logger log = LoggerFactory.getLogger(EMVApplications.class);

  private static final Tag TAG_APPLICATION_AID = new Tag(DatecsTag.CL_TAG_0084_DF_NAME.getTagCode());

  private final List<BerTlv> emvApplications;

  public EMVApplications(byte[] emvApplicationsBerTlvData) {
    // Each parsed element's value holds nested TLVs, which are searched for tag 84 during lookup.
    this.emvApplications = BerTlv.createList(emvApplicationsBerTlvData);
  }

  public int getSelectedApplicationIndex(final String selectedEMVApplicationAID) throws IllegalArgumentException {
    log.info("getSelectedApplicationIndex(): {}", selectedEMVApplicationAID);
    // Iterables.indexOf returns the first match, so with duplicate AIDs the lower index wins.
    int index = Iterables.indexOf(emvApplications, new Predicate<BerTlv>() {
      @Override
      public boolean apply(BerTlv berTlv) {
        BerTlv tlv = BerTlv.find(berTlv.getValue(), EMVApplications.TAG_APPLICATION_AID);
        // Encoding is lowercase hex, so the argument must be lowercase to match; an uppercase AID
        // never matches.
        String applicationAID = new String(Hex.encodeHex(tlv.getValue()));
        return applicationAID.equals(selectedEMVApplicationAID);
      }
    });
    if(index == -1){
      throw new IllegalArgumentException("Selected application not found");
    }
    return index;
  }




}
