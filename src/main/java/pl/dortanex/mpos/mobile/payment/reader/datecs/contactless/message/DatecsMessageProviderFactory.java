/*
 * Static entry point that returns a DatecsMessageParser typed as DatecsMessagesProvider. Each call
 * creates a new parser bound to the given provider.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.message;

import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;

public final class DatecsMessageProviderFactory {

    private DatecsMessageProviderFactory() {
        throw new UnsupportedOperationException("DatecsMessageProviderFactory must not be initialized");
    }

    public static DatecsMessagesProvider datecsMessageProvider(CardReaderMessageProvider messageProvider) {
        return new DatecsMessageParser(messageProvider);
    }
}
