/*
 * Draws a vertical scrollbar on the reader's display as a 7-wide, 32-tall image at the right edge,
 * with a filled thumb whose size and offset reflect how many text lines are visible and which line
 * is at the top. The three-argument constructor derives the thumb height and the highest position
 * from the line counts. down and up move the position within 0..maxPosition, and show converts the
 * position to a row range and sends the rendered image through
 * ContactlessCardReaderUtil.drawImage. Callers move the position in step with their own text
 * offset and call show to repaint.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.scrollable;

import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;

import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.ContactlessCardReaderUtil;

@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public class ScrollView {

    private static final int DISPLAY_WIDTH = 128;
    private static final int SCROLL_WIDTH = 7;

    private static final int DISPLAY_HEIGHT = 32;
    private static final int SCROLL_HEIGHT = 32;

    /**
     * Thumb track height: the 32 image rows minus the two fixed rows at the top and the two at the
     * bottom.
     */
    private static final int INNER_SCROLL_MAX_HEIGHT = SCROLL_HEIGHT - 4;

    private final int linesCount;
    private final int maxDisplayedLines;
    private final ContactlessCardReaderUtil contactlessCardReaderUtil;

    private final int startingX;
    private final int startingY;

    /**
     * Derived in the three-argument constructor: the share of the track one line occupies, the
     * thumb height in rows and the largest top-line offset.
     */
    private final float oneLineRatio;
    private final int innerScrollHeight;
    private final int maxPosition;

    /**
     * Offset of the topmost visible line, starting at 0 and kept between 0 and maxPosition by up
     * and down.
     */
    private int actualPosition;

    /**
     * Takes every geometry value as given, with no derivation or range checks.
     */
    public ScrollView(
            int linesCount,
            int maxDisplayedLines,
            ContactlessCardReaderUtil contactlessCardReaderUtil,
            int startingX,
            int startingY,
            float oneLineRatio,
            int innerScrollHeight,
            int maxPosition
    ) {
        this.linesCount = linesCount;
        this.maxDisplayedLines = maxDisplayedLines;
        this.contactlessCardReaderUtil = contactlessCardReaderUtil;
        this.startingX = startingX;
        this.startingY = startingY;
        this.oneLineRatio = oneLineRatio;
        this.innerScrollHeight = innerScrollHeight;
        this.maxPosition = maxPosition;
    }

    /**
     * Anchors the bar at x 121 (128 - 7) and y 0 and derives the rest; linesCount is expected to
     * be at least one, which ScrollableTextManager guarantees before calling this.
     */
    public ScrollView(int maxDisplayedLines, ContactlessCardReaderUtil contactlessCardReaderUtil, int linesCount) {
        this.linesCount = linesCount;
        this.maxDisplayedLines = maxDisplayedLines;
        this.contactlessCardReaderUtil = contactlessCardReaderUtil;
        this.startingX = DISPLAY_WIDTH - SCROLL_WIDTH;
        this.startingY = 0;

        // Set before the thumb height, which is computed from it.
        this.oneLineRatio = oneLineRatio();
        this.innerScrollHeight = calculateInnerScrollHeight(oneLineRatio);
        this.maxPosition = calculateMaxPosition();
    }

    private float oneLineRatio() {
        return 1.0F / linesCount;
    }

    private int calculateInnerScrollHeight(float oneLineRatio) {
        // The cast truncates: 10 lines with 4 visible gives 28 * 0.1 * 4 = 11.2, so 11 rows; when
        // all lines fit, the product reaches 28 or more and the cap below keeps the thumb at the
        // full track.
        int innerScrollSize = (int) (INNER_SCROLL_MAX_HEIGHT * oneLineRatio * maxDisplayedLines);

        return innerScrollSize < INNER_SCROLL_MAX_HEIGHT ? innerScrollSize : INNER_SCROLL_MAX_HEIGHT;
    }

    private int calculateMaxPosition() {
        // With 10 lines and 4 visible, the top line can move to offset 6; when everything fits
        // there is nothing to scroll and the position stays at 0.
        return linesCount > maxDisplayedLines ? linesCount - maxDisplayedLines : 0;
    }

    private int calculateYPosition() {
        // Thumb top row inside the track, truncated: at offset 6 of 10 lines, 0.1 * 28 * 6 = 16.8
        // gives row 16.
        return (int) (oneLineRatio * INNER_SCROLL_MAX_HEIGHT * actualPosition);
    }

    public void show() throws IOException {
        int yPosition = calculateYPosition();
        // The end row is inclusive, so offset 6 in the example fills rows 16 through 27.
        int[] image = ScrollViewImageCreator.createScrollImage(yPosition, yPosition + innerScrollHeight);

        contactlessCardReaderUtil.drawImage(startingX, startingY, SCROLL_WIDTH, SCROLL_HEIGHT, image);
    }

    private static class ScrollViewImageCreator {

        /**
         * Builds a flat row-major array of 7-wide rows: two fixed rows from beginning, 28 track
         * rows and two fixed rows from end, giving 224 values for the 7 x 32 area drawn by show.
         * Track rows from scrollStart to scrollEnd inclusive get the filled pattern and the rest
         * get the empty one; rows past 27 do not exist, so an end beyond the track simply fills to
         * the bottom.
         */
        public static int[] createScrollImage(int scrollStart, int scrollEnd) {
            int[] beginning = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 255, 255, 255, 0};
            int[] middle = new int[SCROLL_WIDTH * INNER_SCROLL_MAX_HEIGHT];
            for (int i = 0; i < INNER_SCROLL_MAX_HEIGHT; i++) {
                int beginIndex = i * SCROLL_WIDTH;
                if (i < scrollStart || i > scrollEnd) {
                    setImageLineWithoutFilledInnerScroll(middle, beginIndex);
                }
                else {
                    setImageLineWithFilledInnerScroll(middle, beginIndex);
                }
            }

            int[] end = new int[]{0, 255, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 0};

            return ArrayUtils.addAll(ArrayUtils.addAll(beginning, middle), end);
        }

        /**
         * Empty track row: 0 at both edges and 255 in the five inner entries.
         */
        @SuppressWarnings("checkstyle:MagicNumber")
        private static void setImageLineWithoutFilledInnerScroll(int[] image, int beginIndex) {
            image[beginIndex++] = 0;
            image[beginIndex++] = 255;
            image[beginIndex++] = 255;
            image[beginIndex++] = 255;
            image[beginIndex++] = 255;
            image[beginIndex++] = 255;
            image[beginIndex] = 0;
        }

        /**
         * Same frame as the empty row, but the three central entries are 0.
         */
        @SuppressWarnings("checkstyle:MagicNumber")
        private static void setImageLineWithFilledInnerScroll(int[] image, int beginIndex) {
            image[beginIndex++] = 0;
            image[beginIndex++] = 255;
            image[beginIndex++] = 0;
            image[beginIndex++] = 0;
            image[beginIndex++] = 0;
            image[beginIndex++] = 255;
            image[beginIndex] = 0;
        }
    }

    /**
     * Stops at maxPosition, so further presses on the last page are ignored.
     */
    public void down() {
        if (actualPosition < maxPosition) {
            actualPosition++;
        }
    }

    public void up() {
        if (actualPosition > 0) {
            actualPosition--;
        }
    }
}
