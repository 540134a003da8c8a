/*
 * Immutable limits for the text screen: characters kept per line and lines visible at once.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.scrollable;

import lombok.Value;

@Value
public class DisplayedLinesSettings {

    int maxCharactersInLines;
    int maxLines;
}
