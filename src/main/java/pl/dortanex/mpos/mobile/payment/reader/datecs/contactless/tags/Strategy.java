package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

/**
 * Works a result out of the reader's tags.
 */
interface Strategy<T> {

    T getResult();
}
