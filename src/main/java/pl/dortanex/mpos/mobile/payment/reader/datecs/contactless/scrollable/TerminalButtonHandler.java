package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.scrollable;

/**
 * Handles a key pressed on the reader while a scrollable text is shown.
 */
public interface TerminalButtonHandler {

    /**
     * True when the key ends the text.
     */
    boolean onButtonClicked(int keyCode);
}
