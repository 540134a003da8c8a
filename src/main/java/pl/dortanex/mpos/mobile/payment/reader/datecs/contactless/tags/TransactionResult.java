/*
 * Maps the reader's one-byte transaction result code to an outcome; codes other than 0, 1, 4, 5, 8
 * and 16 give UNKNOWN.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

public enum TransactionResult {
  APPROVED,
  DECLINED,
  TRY_ANOTHER_INTERFACE,
  END_APPLICATION,
  CONTACTLESS_ERROR,
  DCC_REQUEST,
  UNKNOWN;

  public static TransactionResult getByCode(byte transactionResult) {
    switch(transactionResult) {
      case 0: return END_APPLICATION;

      case 1: return TRY_ANOTHER_INTERFACE;

      case 4: return DECLINED;

      case 5: return DCC_REQUEST;

      case 8: return APPROVED;

      case 16: return CONTACTLESS_ERROR;

      default: return UNKNOWN;
    }
  }

}
