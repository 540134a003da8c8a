/*
 * Supplies card-reader prompt texts from the app's Android string resources, looked up by each
 * message's key, and reports ISO8859-2 as their encoding.
 */
package pl.dortanex.mpos.api.android;

import android.content.Context;

import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.PinpadMessage;

public class PinpadMessageFromResourcesProvider implements CardReaderMessageProvider {

    private Context context;

    public PinpadMessageFromResourcesProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getEncoding() {
        return "ISO8859-2";
    }

    @Override
    public String getMessage(PinpadMessage message) {
        // getIdentifier returns 0 when no string has that name, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(message.getKey(), "string", context.getPackageName()));
    }

}
