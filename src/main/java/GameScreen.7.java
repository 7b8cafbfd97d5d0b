/*
 * Draws and runs a MIDP game canvas whose state lives entirely in static fields shared by every
 * method. Text is wrapped once by layoutText into parallel line arrays. setupTextBox sizes a box
 * around those lines, drawTextLines paints them a page at a time, and scrollText moves the first
 * visible line. High scores are kept in one flat int array and a name array, and are turned into
 * styled text for that same layout path. Floating scores and particles are fixed-size ring
 * buffers: spawn methods write them, updateParticles advances them each frame from gameTime and
 * frameDelta, and they are painted onto the shared Graphics g.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static boolean bufferReady = false;
    private static byte[] imageBuffer = new byte[35020];
    private static boolean dataFlag;
    private static int bufferPos;
    private static int bufferEnd;
    private static byte[] workBuffer = new byte[35020];
    private static int workPos;
    private static int workEnd;
    private static int chunkLength;
    private static PlayerListener playerListener = new SoundPlayerListener();
    private static Player player;
    /**
     * Font.getFont(64, 1, 8) asks for the proportional face, bold style and small size, going by
     * the MIDP Font constants.
     */
    private static Font font = Font.getFont(64, 1, 8);
    private static int textOutlineColor;
    private static int currentTrack = -1;
    private static int queuedTrack = -1;
    private static int keyState;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static boolean layoutBusy;
    private static boolean repaintPending;
    private static Graphics g;
    private static boolean paintDone;
    private static boolean backgroundActive;
    private static boolean backgroundAnimated;
    public static boolean suspended;
    private static boolean firstFrame;
    private static boolean redrawBackground;
    public static Thread thread;
    private static GameScreen screen;
    private static int scoreTableId;
    /**
     * Holds blocks of ten per table: scores at 0 to 9 and rank numbers at 10 to 19, with three
     * more blocks at 20, 30 and 40. When defaults are written, 30 to 39 hold seconds since the
     * epoch; scoreNames holds names at 0 to 9 and a second string per rank at 10 to 19.
     */
    private static int[] scoreData;
    private static String[] scoreNames;
    private static int linesPerPage;
    private static int lineCount;
    private static int pageCount;
    private static int maxScroll;
    /**
     * Parallel arrays filled by layoutText, one entry per wrapped line, for at most 150 lines; a
     * style of -65535 marks a row whose text is a label and whose lineValues entry is the value
     * beside it.
     */
    private static int[] lineStyles = new int[150];
    private static String[] lineTexts = new String[150];
    private static String[] lineValues = new String[150];
    private static boolean textReady;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int textFont;
    private static int scrollLine;
    private static int wrapWidth;
    private static int layoutFont;
    private static int layoutWidth;
    private static int layoutHeight;
    private static String layoutString;
    private static String inputText;
    private static boolean textInputActive;
    private static int inputMaxLength;
    private static int pendingKey;
    private static int pendingKeyState;
    private static int cursorPos;
    private static boolean inputCharPending;
    private static byte[] keyTable;
    private static byte[] charTable;
    private static boolean inputDone;
    private static boolean inputCleared;
    private static Random random;
    /**
     * Twelve entries of four ints each, written round-robin by addFloatingScore.
     */
    private static int[] floatingScores;
    private static int floatingScoreIndex;
    private static String floatingLabel;
    private static int labelledScore;
    /**
     * Forty entries of seven ints each; an expiry of -1 marks a free slot, which updateParticles
     * and drawParticles skip.
     */
    private static int[] particles;
    private static int particleIndex;
    private static int particleLifetime;
    private static int bonusStartTime;
    private static int bonusPage;
    private static int bonusSlot;
    private static byte[] bonusIcons;
    private static int bonusStage;
    private static int gameTime;
    private static int frameDelta;

    // Fills the high score table with its default entries and stores it.
    private static void initHighScores(int table) {
        // The arrays are allocated once and shared by every table, so filling another table
        // overwrites the previous one.
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = table;
        for (int rank = 0; rank < 10; rank++) {
            // Each rank gets rank number rank + 1, a descending default score from the switch and
            // the current time in seconds; for example rank 3 gets number 4 and score 5000.
            scoreData[rank + 10] = rank + 1;
            int[] scores = scoreData;
            int index = rank;
            int position = rank;
            int score;
            switch (rank) {
                case 0:
                    score = 20000;
                    break;
                case 1:
                    score = 15000;
                    break;
                case 2:
                    score = 10000;
                    break;
                case 3:
                    score = 5000;
                    break;
                case 4:
                    score = 4000;
                    break;
                case 5:
                    score = 3000;
                    break;
                case 6:
                    score = 2500;
                    break;
                case 7:
                    score = 2000;
                    break;
                case 8:
                    score = 1500;
                    break;
                case 9:
                    score = 1000;
                    break;
                default:
                    score = 0;
                    break;
            }
            scores[index] = score;
            scoreData[rank + 20] = 0;
            scoreNames[rank] = "Jill";
            scoreData[rank + 40] = 0;
            scoreData[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[rank + 10] = "";
        }
        // The freshly filled arrays go to saveHighScores before any caller reads them.
        saveHighScores();
    }

    // Builds the styled text of a high score table (rank, name, score per line).
    private static String getHighScoreText(int table) {
        // scoreTableId records which table the arrays hold, so repeated calls for the same table
        // skip loadHighScores.
        if (scoreTableId != table) {
            loadHighScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        // Each rank yields 0x14, rank, space, name, 0x15, score. In layoutText the 0x14 selects
        // style 20, and the 0x15 then splits the row into a label such as "1 name" and a value
        // such as 20000, giving one label/value row per rank.
        for (int rank = 0; rank < 10; rank++) {
            buffer.append('\u0014');
            buffer.append(scoreData[rank + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[rank]);
            buffer.append('\u0015');
            buffer.append(scoreData[rank]);
        }
        return buffer.toString();
    }

    // Wraps the text into lines that fit the given width; control characters switch the line style.
    private static void layoutText(int fontId, String text, int width, int height, boolean store) {
        // With store true the arguments are kept in the layout fields; with false only the line
        // arrays and counters change.
        if (store) {
            layoutFont = fontId;
            layoutString = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        // lineStart is the index just before the current line, so each line is
        // text.substring(lineStart + 1, end); style 17 applies to text with no marker.
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int style = 17;
        // Old lines are cleared before the collector is asked to run, so their strings can be
        // reclaimed first.
        for (int index = 0; index < 150; index++) {
            lineTexts[index] = null;
            lineValues[index] = null;
        }
        System.gc();
        wrapWidth = width;
        // Example: a height of 100 with a font 14 pixels high gives 7 lines per page; a height
        // below one line still gives 1.
        if ((linesPerPage = height / getFontHeight(fontId)) < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String label = null;
        int valueStart = -1;
        int hasText = 0;
        int lastRefresh = (int) System.currentTimeMillis();
        textReady = false;
        for (; pos < text.length(); pos++) {
            // During long layouts the screen is refreshed every 250 ms with layoutBusy set, but
            // only while no animated background is running.
            if ((!backgroundActive || !backgroundAnimated && backgroundActive) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                layoutBusy = true;
                refreshScreen();
                lastRefresh = (int) System.currentTimeMillis();
            }
            int breakLine = 1;
            int splitWord = 0;
            int lineEnd = pos;
            int nextStyle = -1;
            char c;
            // A newline keeps breakLine at 1 and ends the line at pos. 0x14 selects style 20, 0x16
            // style 17, and 0x15 style 24 unless it separates a label from its value; any other
            // character counts as text.
            if ((c = text.charAt(pos)) != '\n') {
                if (c == '\u0014') {
                    nextStyle = 20;
                } else if (c == '\u0016') {
                    nextStyle = 17;
                } else if (c == '\u0015') {
                    // Only the first 0x15 on a style-20 line acts as the separator: the text so
                    // far becomes the label, and the separator is treated as a space so it can
                    // serve as a wrap point.
                    if (style == 20 && valueStart < 0) {
                        label = text.substring(lineStart + 1, pos);
                        valueStart = pos;
                        breakLine = 0;
                        c = ' ';
                    } else {
                        nextStyle = 24;
                    }
                } else {
                    hasText = 1;
                    breakLine = 0;
                }
            }
            // A style marker before any text on the line takes effect at once and is skipped by
            // moving lineStart past it; the same marker after text instead forces a break and
            // applies to the next line.
            if (hasText == 0 && nextStyle != -1) {
                style = nextStyle;
                breakLine = 0;
                nextStyle = -1;
                lineStart++;
            } else if (breakLine == 0 && textWidth(fontId, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = 1;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextStyle = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    splitWord = 1;
                }
            }
            if (c == ' ') {
                lastSpace = pos;
            }
            // The last character closes the final line even when no newline follows it.
            if (breakLine == 0 && pos == text.length() - 1) {
                breakLine = 1;
                lineEnd = text.length();
            }
            if (breakLine != 0) {
                // Label/value rows keep the text after the separator in lineValues; lineStart and
                // pos then jump to lineEnd, so the for loop resumes just past it.
                if (valueStart >= 0) {
                    lineTexts[lineCount] = label;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    lineStyles[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineStyles[lineCount] = style;
                }
                lineStart = lineEnd;
                pos = lineEnd;
                // Stepping lineStart back one carries the character at lineEnd over to the next
                // line, since the cut line stopped before it.
                if (splitWord != 0) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = 0;
                if (nextStyle != -1) {
                    style = nextStyle;
                }
                int lineWidth;
                // maxLineWidth only ever grows here, so setupTextBox resets it before laying out;
                // for label rows only the label is measured.
                if ((lineWidth = textWidth(fontId, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        // pageCount is lineCount divided by linesPerPage, rounded up: 23 lines at 7 per page give
        // 4 pages.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        // maxScroll is the last first line that still fills a page; it is zero or negative when
        // everything fits on one page.
        maxScroll = lineCount - linesPerPage;
        textReady = true;
        layoutBusy = false;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from firstLine, one font height apart, and draws nothing
     * until a layout has finished.
     */
    private static void drawTextLines(int fontId, int x, int y, int firstLine) {
        if (!textReady) {
            return;
        }
        int line = firstLine;
        while (line < firstLine + linesPerPage && line < lineCount) {
            // Indexes outside the 150-entry arrays are skipped without moving y.
            if (line >= 0 && line < 150) {
                int style = lineStyles[line];
                int lineX = x;
                int hasValue = 0;
                // label/value line: the value is drawn in a second column
                if (style == -65535) {
                    style = 20;
                    hasValue = 1;
                }
                // The style values match the MIDP Graphics anchor bits (17 is TOP|HCENTER, 20
                // TOP|LEFT, 24 TOP|RIGHT), so bit 1 moves x to the middle of wrapWidth and bit 8
                // to its right edge.
                if ((style & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((style & 8) != 0) {
                    lineX = x + wrapWidth;
                }
                drawText(fontId, lineTexts[line], lineX, y, style);
                // The value is drawn at lineX + wrapWidth, which for a style-20 row is the right
                // edge, using the right-anchored style 24.
                if (hasValue != 0) {
                    drawText(fontId, lineValues[line], lineX + wrapWidth, y, 24);
                }
                y += getFontHeight(fontId);
                line++;
                continue;
            }
            line++;
        }
    }

    /**
     * Lays out the text inside the padding and works out the box and the first text position;
     * alignment flags then shrink the box toward the text.
     */
    private static void setupTextBox(int fontId, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean flag) {
        maxLineWidth = 0;
        layoutText(fontId, text, width - (padX << 1), height - (padY << 1), true);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        // Text shorter than the inner box is centred vertically: an inner height of 100 with 3
        // lines of 14 pixels gives textY = boxY + 50 - 21.
        if ((textHeight = lineCount * getFontHeight(fontId)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        // Vertical shrinking happens only when the text fits on one page. Bits 4 and 8 together
        // centre the box on the text, bit 4 alone puts the text at the bottom of the area and bit
        // 8 alone at the top.
        if (align != 0) {
            if (pageCount == 1) {
                int spare = height - (padY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((align & 4) != 0) {
                    boxY = textY = boxY + boxHeight - textHeight;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            // Horizontal shrinking uses the widest line. With an inner width of 180 and a
            // maxLineWidth of 120 the spare is 60. Bits 1 and 2 together give boxX + 30 and width
            // 120; bit 1 alone moves only the left edge in by 30, and bit 2 alone only the right
            // edge.
            int spare = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare;
            } else if ((align & 1) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= spare >> 1;
            }
        }
        // The padding is added back so the box covers the padded area around the text.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFont = fontId;
        // Every new text box starts scrolled to its first line.
        scrollLine = 0;
    }

    /**
     * Key 2 moves one line down and key 4 one line up, clamped to 0 through maxScroll. It returns
     * false when a move hit a limit, and true for a move within range or any other key.
     */
    private static boolean scrollText(int key) {
        if (key == 2 && ++scrollLine > maxScroll) {
            scrollLine = maxScroll;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Clears the preset text only on the first call after readTextInput starts, because
     * inputCleared is reset there.
     */
    private static void clearInputText() {
        if (!inputCleared) {
            inputCleared = true;
            inputText = "";
        }
    }

    // Runs the text entry loop until input is finished and returns the entered text.
    private static String readTextInput(String prompt, String initial, int left, int top) {
        inputCharPending = false;
        // The character and key tables are two slices of resource 0 (51 bytes from offset 0, 11
        // bytes from offset 51) and are held only while input runs.
        charTable = loadResource(0, 0, 51, (byte[]) null);
        keyTable = loadResource(0, 51, 11, (byte[]) null);
        inputMaxLength = 8;
        if (initial == null) {
            inputText = "";
        } else {
            inputText = initial;
        }
        cursorPos = 0;
        textInputActive = true;
        inputDone = false;
        pendingKey = -1;
        pendingKeyState = keyState;
        // Background animation is switched off for the whole entry and restored before returning.
        boolean wasAnimated = backgroundAnimated;
        backgroundAnimated = false;
        clearKeys();
        firstFrame = true;
        redrawBackground = true;
        inputCleared = false;
        // The loop ends when input is done or thread becomes null; while suspended it polls every
        // 100 ms and also leaves on null.
        while (!inputDone && thread != null) {
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (thread == null) {
                    break;
                }
            }
            processInput();
            updateTextInput();
            if (thread == null) {
                break;
            }
            screen.requestRepaint();
            // Waits in 10 ms steps until a paint has completed and no new repaint was requested
            // meanwhile, so each input frame is drawn before the next update.
            do {
                repaintPending = false;
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
            } while (!paintDone || repaintPending);
            // firstFrame is true only during the first pass through the loop.
            firstFrame = false;
        }
        charTable = null;
        keyTable = null;
        textInputActive = false;
        backgroundAnimated = wasAnimated;
        // Returns the current text even when the loop ended because thread was cleared.
        return inputText;
    }

    /**
     * Creates the shared Random on first use and flips negative results to their positive value.
     */
    private static int randomPositive() {
        if (random == null) {
            random = new Random();
        }
        int value;
        if ((value = random.nextInt()) < 0) {
            return -value;
        }
        return value;
    }

    // Each floating score uses four slots: x, y, value and expiry time.
    private static void addFloatingScore(int x, int y, int value) {
        // Entry i takes indices 4i to 4i + 3 and stays visible for 900 units of gameTime.
        floatingScores[floatingScoreIndex << 2] = x;
        floatingScores[(floatingScoreIndex << 2) + 1] = y;
        floatingScores[(floatingScoreIndex << 2) + 2] = value;
        floatingScores[(floatingScoreIndex << 2) + 3] = gameTime + 900;
        // After twelve entries the index wraps, so a new score overwrites the oldest one.
        if (++floatingScoreIndex == 12) {
            floatingScoreIndex = 0;
        }
    }

    private static void drawFloatingScores() {
        for (int slot = 0; slot < 12; slot++) {
            // Only unexpired entries are drawn. Each rises 38 pixels over its 900 units: with 450
            // left it is drawn at y - 38 + 19 = y - 19.
            if (floatingScores[(slot << 2) + 3] > gameTime) {
                int x = floatingScores[slot << 2];
                int y = floatingScores[(slot << 2) + 1] - 38 + 38 * (floatingScores[(slot << 2) + 3] - gameTime) / 900;
                drawNumber(floatingScores[(slot << 2) + 2], x, y, 60, 3, 70);
                // The entry whose slot equals labelledScore also gets floatingLabel drawn 6 pixels
                // above its number.
                if (slot == labelledScore) {
                    textOutlineColor = 6048540;
                    g.setColor(16372232);
                    y -= 6;
                    drawText(1024, floatingLabel, x, y, 33);
                }
            }
        }
    }

    // Square root of (value << 8) by Newton iteration.
    private static int fixedSqrt(int value) {
        int guess = value;
        while (true) {
            if (guess == 0) {
                guess = 1;
            }
            // One Newton step, (guess + (value << 8) / guess) / 2; a zero guess is replaced by 1
            // to avoid dividing by zero.
            int next = guess + (value << 8) / guess >> 1;
            // Stops once two estimates differ by less than 256, so the result is approximate.
            // Value 10000, whose true root of 2560000 is 1600, goes 10000, 5128, 2813, 1861, 1618
            // and returns 1618.
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    // Each particle uses seven slots: x, y, velocity x, velocity y, color, expiry time and sprite frame (-1 for a dot).
    private static void spawnSparkle(int x, int y, int velocityX, int velocityY, int color, int duration) {
        int index = particleIndex;
        // Screen positions become fixed point around (120, 138), with 262144 units per 26 pixels.
        // x = 146 becomes 26 * 262144 / 26 = 262144, and drawParticles maps it back to 120 +
        // (262144 * 26 >> 18) = 146.
        int startX = (x - 120) * 262144 / 26;
        int startY = (y - 138) * 262144 / 26;
        particles[index * 7] = startX;
        particles[index * 7 + 1] = startY;
        particles[index * 7 + 5] = gameTime + 3000;
        particles[index * 7 + 2] = velocityX;
        particles[index * 7 + 3] = velocityY;
        // A non-negative frame makes this a sprite particle; it lives 3000 units and falls under
        // the lighter gravity in updateParticles.
        particles[index * 7 + 6] = 8;
        if (++particleIndex >= 40) {
            particleIndex = 0;
        }
        // particleLifetime is one value shared by all particles, so it follows whichever particle
        // was spawned last.
        particleLifetime = 3000;
    }

    private static void spawnParticle(int fromX, int fromY, int toX, int toY, int duration, int color) {
        int index = particleIndex;
        int startX = (fromX - 120) * 262144 / 26;
        int startY = (fromY - 138) * 262144 / 26;
        int endX = (toX - 120) * 262144 / 26;
        int endY = (toY - 138) * 262144 / 26;
        particles[index * 7] = startX;
        particles[index * 7 + 1] = startY;
        particles[index * 7 + 5] = gameTime + duration;
        // Vertical velocity is lowered by 5 * duration / 2 so that, under the gravity of 5 used
        // for dots, the arc ends on the target: duration * vy + 5 * duration * duration / 2 equals
        // endY - startY, up to integer rounding.
        int velocityX = (endX - startX) / duration;
        int velocityY = (endY - startY) / duration - duration * 5 / 2;
        particles[index * 7 + 2] = velocityX;
        particles[index * 7 + 3] = velocityY;
        particles[index * 7 + 4] = color;
        // Frame -1 marks a dot rather than a sprite.
        particles[index * 7 + 6] = -1;
        if (++particleIndex >= 40) {
            particleIndex = 0;
        }
        particleLifetime = duration;
    }

    private static void updateParticles() {
        for (int index = 0; index < 40; index++) {
            if (particles[index * 7 + 5] != -1) {
                // Each step adds frameDelta times the velocity. Vertical motion also adds constant
                // acceleration, 1 for sprites and 5 for dots, and raises the vertical velocity by
                // the same amount per unit of frameDelta.
                particles[index * 7] += frameDelta * particles[index * 7 + 2];
                if (particles[index * 7 + 6] >= 0) {
                    particles[index * 7 + 1] += frameDelta * particles[index * 7 + 3] + (frameDelta * frameDelta >> 1);
                    particles[index * 7 + 3] += frameDelta;
                } else {
                    particles[index * 7 + 1] += frameDelta * particles[index * 7 + 3] + (5 * frameDelta * frameDelta >> 1);
                    particles[index * 7 + 3] += frameDelta * 5;
                }
                // A particle past its expiry is freed by setting the expiry to -1, after its final
                // move has been applied.
                if (gameTime > particles[index * 7 + 5]) {
                    particles[index * 7 + 5] = -1;
                }
            }
        }
    }

    private static void drawParticles() {
        for (int index = 0; index < 40; index++) {
            if (particles[index * 7 + 5] != -1) {
                // Converts the fixed-point position back to screen pixels around (120, 138).
                int x = 120 + (particles[index * 7] * 26 >> 18);
                int y = 138 + (particles[index * 7 + 1] * 26 >> 18);
                g.setColor(particles[index * 7 + 4]);
                int remaining = particles[index * 7 + 5] - gameTime;
                if (particles[index * 7 + 6] >= 0) {
                    int frame;
                    // Sprites cycle through 12 frames every 2000 units, starting at their stored
                    // frame: at gameTime % 2000 = 1000 the frame is base + 6.
                    drawSprite(frame = particles[index * 7 + 6] + 12 * (gameTime % 2000) / 2000, x, y, 3, 0);
                } else if (remaining < particleLifetime >> 2) {
                    g.fillRect(x, y, 1, 1);
                } else if (remaining < particleLifetime >> 1) {
                    g.fillRect(x, y, 2, 2);
                } else {
                    g.fillRect(x, y, 3, 3);
                }
            }
        }
    }

    /**
     * Gives the x centre of a slot in a four-column grid. The panel height is 233, or less when
     * 306 minus the font-1024 height minus 9 is smaller. W is three quarters of that height,
     * raised to at least 176 and capped. x = 120 - W/2 + 4 + (slot % 4) * cell + cell / 2, where
     * cell = (W - 8) / 4. At height 233, W is 176 and cell is 42, so slot 5 lands at 57 + 42 = 99.
     */
    private static int getSlotX(int slot) {
        return 120 - (((233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4
                > 233 ? 306 - getFontHeight(1024) - 9
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4)
                < 176 ? 176
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4
                > 233 ? 306 - getFontHeight(1024) - 9
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4) / 2
                + 4 + slot % 4 * (((((233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2
                : 233) * 3 / 4 > 233 ? 306 - getFontHeight(1024) - 9
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4)
                < 176 ? 176
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4
                > 233 ? 306 - getFontHeight(1024) - 9
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4) - 8)
                / 4) + (((((233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3
                / 4 > 233 ? 306 - getFontHeight(1024) - 9
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4)
                < 176 ? 176
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4
                > 233 ? 306 - getFontHeight(1024) - 9
                : (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) * 3 / 4) - 8)
                / 4 >> 1);
    }

    /**
     * Gives the y of a slot's row, with rows at slot / 4 and 42 pixels apart, measured from the
     * same panel height as getSlotX. Within its row, each slot sits the font-0 height plus half of
     * what that font leaves of the 42 pixels.
     */
    private static int getSlotY(int slot) {
        return (306 - getFontHeight(1024)
                - (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) >> 1) - 4
                + (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) - 126 - 2
                + slot / 4 * 42 + getFontHeight(0) + (42 - getFontHeight(0) >> 1);
    }

    private static void drawBonusIcon(int scroll) {
        // Nothing shows before bonus stage 2 or during the first 1800 units after bonusStartTime;
        // after that, particles are drawn beneath the icon.
        if (bonusStage < 2) {
            return;
        }
        if (gameTime < bonusStartTime + 1800) {
            return;
        }
        drawParticles();
        int visible = 1;
        // blinks for a short while after appearing
        if (gameTime < bonusStartTime + 1800 + 400) {
            int hidden = 0;
            int blinkOn = 0;
            // Visible during the first 200 units of each 400-unit period, for 400 units in all.
            if (gameTime % 400 < 200) {
                blinkOn = 1;
            }
            visible = blinkOn;
        }
        if (visible != 0) {
            int slotX = getSlotX(bonusSlot);
            int slotY = getSlotY(bonusSlot);
            // Pages are 240 pixels wide and the icon moves with the scroll offset: page 1 at
            // scroll 100 adds 140.
            int x = slotX + (bonusPage * 240 - scroll);
            // The sprite index is 321 plus the icon byte for this stage, where stage 2 reads the
            // first byte.
            drawSprite(321 + bonusIcons[bonusStage - 2], x, slotY, 3, 0);
        }
    }

    private static void drawFloor(int offset) {
        int top;
        // The floor top sits 10 pixels below the panel used by getSlotY. It is kept no lower than
        // one pixel above the font-1024 text and no higher than 267.
        if ((top = (306 - getFontHeight(1024)
                - (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) >> 1) - 4
                + (233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233) + 6 + 4)
                > 306 - getFontHeight(1024) - 1) {
            top = 306 - getFontHeight(1024) - 1;
        }
        if (top < 267) {
            top = 267;
        }
        fillGradient(0, top, 240, 307 - top, 13994805, 16494159, 8);
        g.setColor(10172930);
        g.drawLine(0, top, 240, top);
        g.setColor(13994805);
        // Lines every 24 pixels from offset fan out from x 120: one starting at 216 ends at 216 +
        // 48 = 264 at the bottom, giving a slanted grid that shifts with offset.
        for (int x = offset; x < 240; x += 24) {
            g.drawLine(x, top + 1, x + (x - 120 >> 1), 307);
        }
        int step = 2;
        // Fade lines follow with gaps that double (2, 4, 8 and so on), so they bunch up near the
        // top edge.
        while (top < 307) {
            top += step;
            drawFadeLine(0, top, 240);
            step <<= 1;
        }
    }
}
