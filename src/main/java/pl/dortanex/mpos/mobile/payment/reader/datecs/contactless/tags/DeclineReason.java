package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

public enum DeclineReason {
  FAILED(0),
  TIMEOUT( 1),
  CANCELED(2),
  CARD_BLOCKED(3),
  DOUBLE_TAP(4),
  INVALID_CARD(99),
  NONE(255);

  /**
   * Reason code
   * 0 - Internal error (Contactless subsystem internal error);
   * 1 - Timeout;
   * 2 - Canceled / Reset;
   * 3 - Card locked;
   * 4 - Double tap;
   * 99 - Error (Transaction closed by card - card/terminal interface
   * expired);
   * 255 - Not specified.
   */
  private final int datecsValue;

  public int getDatecsValue() {
    return datecsValue;
  }

  private DeclineReason(int _datecsValue) {
    this.datecsValue = _datecsValue;

  }

  /**
   * Java bytes are signed, so 255 arrives as -1 and never matches NONE's 255 directly. It still
   * falls back to NONE, as every unmatched code does. For example, 0x63 maps to INVALID_CARD.
   */
  static DeclineReason findByDatecsValue(byte datecsValue){
    return FluentIterable.from(DeclineReason.values()).filter(new Predicate<DeclineReason>(){
      @Override
      public boolean apply(DeclineReason input) {
        return input.getDatecsValue() == datecsValue;
      }
    }).first().or(NONE);
  }





}
