/*
 * Shows a list of text lines on the reader's display as a scrollable page and runs a key loop
 * until a button handler ends it or the timeout passes. The constructor picks per-line character
 * and line limits from the font size, trims lines to that width and builds a ScrollView over the
 * line count. showScrollableText then resets to the first line, prepares the text screen and
 * redraws the visible slice and the scrollbar whenever they change. The two scroll keys move
 * actualIndex and the ScrollView position together, while any other key goes to the
 * TerminalButtonHandler, whose true result stops the loop.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.scrollable;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import pl.dortanex.mpos.mobile.payment.reader.EMVErrorStatus;
import pl.dortanex.mpos.mobile.payment.reader.EMVProcessingError;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.ContactlessCardReaderUtil;

@SuppressWarnings({"checkstyle:DesignForExtension", "PMD.DataflowAnomalyAnalysis"})
public class ScrollableTextManager {

    // Set whenever the visible slice changes and cleared after drawing, so the loop repaints only
    // after a scroll; starting true makes the first pass draw.
    private boolean redraw = true;

    private final ContactlessCardReaderUtil contactlessCardReaderUtil;
    private final ContactlessCardReaderUtil.FontSize fontSize;
    private final DisplayedLinesSettings displayedLinesSettings;
    private final ScrollView scrollView;
    private final int timeout;

    private final TerminalButtonHandler terminalButtonHandler;

    // Index of the first visible line, bounded by 0 and lines.size() minus the visible line count.
    private int actualIndex;
    private List<String> lines;

    public ScrollableTextManager(ContactlessCardReaderUtil contactlessCardReaderUtil,
                                 List<String> lines,
                                 TerminalButtonHandler terminalButtonHandler,
                                 ContactlessCardReaderUtil.FontSize fontSize,
                                 int timeout) {
        // A non-empty list also keeps ScrollView's 1 / linesCount ratio finite; a timeout of 0
        // passes this check and disables checkTimeout.
        Preconditions.checkArgument(lines.size() >= 1, "At least one line must be specified");
        Preconditions.checkArgument(timeout >= 0, "Timeout must be positive");

        this.contactlessCardReaderUtil = contactlessCardReaderUtil;
        this.lines = lines;
        this.terminalButtonHandler = terminalButtonHandler;
        this.fontSize = fontSize;
        this.timeout = timeout;
        // The settings must exist before trimming, because trimming reads the per-line width from
        // them.
        this.displayedLinesSettings = calculateViewSettings();
        cutLinesToSupportedLength();

        this.scrollView = new ScrollView(displayedLinesSettings.getMaxLines(), contactlessCardReaderUtil, lines.size());
    }

    public void showScrollableText() throws IOException {
        setUp();

        long startedTime = System.currentTimeMillis();
        boolean process = true;
        while (process) {
            // Checked once per loop pass, before drawing and reading a key.
            checkTimeout(startedTime, timeout);
            if (redraw) {
                draw();
            }

            //on click
            process = !handleClick(contactlessCardReaderUtil.readKey());
        }
    }

    private DisplayedLinesSettings calculateViewSettings() {
        // The width is fixed per font size here, while the visible line count comes from the font
        // size itself.
        switch (fontSize) {
            case SMALL:
                return new DisplayedLinesSettings(30, fontSize.getMaxLines());
            case MIDDLE:
                return new DisplayedLinesSettings(20, fontSize.getMaxLines());
            case BIG:
                return new DisplayedLinesSettings(15, fontSize.getMaxLines());
            default:
                throw new IllegalArgumentException("Specified font size is unsupported");
        }
    }

    private void cutLinesToSupportedLength() {
        List<String> supportedLines = new ArrayList<>();
        for (String line : lines) {
            // Longer lines are cut, not wrapped: with SMALL font, a 35-character line keeps its
            // first 30 characters.
            supportedLines.add(line.length() <= displayedLinesSettings.getMaxCharactersInLines() ?
                    line :
                    line.substring(0, displayedLinesSettings.getMaxCharactersInLines()));
        }
        // Replaces the list with a new one, leaving the caller's list unmodified; the line count
        // stays the same.
        lines = supportedLines;
    }

    private void setUp() throws IOException {
        // Each showing starts again at the first line.
        actualIndex = 0;
        contactlessCardReaderUtil.clearScreen();
        contactlessCardReaderUtil.showTextScreen(
                fontSize,
                displayedLinesSettings.getMaxCharactersInLines(),
                displayedLinesSettings.getMaxLines());
    }

    private static void checkTimeout(long startedTime, int timeout)
            throws EMVProcessingError {
        if (timeout > 0) {
            // Counts whole seconds elapsed, rounded down, so the timeout argument is in seconds.
            long elapsed = (System.currentTimeMillis() - startedTime) / 1000;
            if (elapsed >= timeout) {
                throw new EMVProcessingError(EMVErrorStatus.DCC_DECISION_TIMEOUT, "DCC decision timeout");
            }
        }
    }

    private String calculateMessage() {
        int messageEndIndex = actualIndex + displayedLinesSettings.getMaxLines();
        if (actualIndex + displayedLinesSettings.getMaxLines() > lines.size()) {
            messageEndIndex = lines.size();
        }
        return StringUtils.join(lines.subList(actualIndex, messageEndIndex), "\n");
    }

    private void draw() throws IOException {
        contactlessCardReaderUtil.showText(calculateMessage());
        scrollView.show();
        redraw = false;
    }

    // Returns true to end the loop in showScrollableText; the scroll keys never do.
    private boolean handleClick(int key) {
        switch (key) {
            case 97: // scroll up
                handlePreviousLineClick();
                return false;
            case 98: // scroll down
                handleNextLineClick();
                return false;
            default:
                return terminalButtonHandler.onButtonClicked(key);
        }
    }

    private void handlePreviousLineClick() {
        // ScrollView.up is called only when the index moves, keeping the thumb aligned with the
        // text.
        if (actualIndex > 0) {
            actualIndex--;
            scrollView.up();
            redraw = true;
        }
    }

    private void handleNextLineClick() {
        // Same bound as ScrollView's maxPosition, so both stay in step: 10 lines with 4 visible
        // allows offsets up to 6, and when all lines fit the bound is zero or negative and nothing
        // moves.
        if (actualIndex < lines.size() - displayedLinesSettings.getMaxLines()) {
            actualIndex++;
            scrollView.down();
            redraw = true;
        }
    }

}
