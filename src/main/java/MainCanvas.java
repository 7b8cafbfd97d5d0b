/*
 * Draws the menu screens, lays text out into wrapped, aligned lines and pages, keeps a ten-row
 * high-score table saved as a record, adjusts the master volume and runs a modal multi-tap text
 * entry loop. Everything lives in static fields shared by these methods. layoutText fills lines,
 * lineValues, lineAnchors, lineCount, linesPerPage, pageCount and maxScrollLine, and
 * drawTextLines, drawMenu and the scroll helpers only read them, so a layout must run before
 * drawing. The score methods share scoreValues, scoreNames and loadedScoreTable. readTextInput
 * loops until handleTextInputKey sets inputDone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] valueTable;
    public static int stateCounter;
    public static int stateIndex;
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static byte[] imageData = new byte[18749];
    public static int baseX;
    public static int baseY;
    public static byte[] imageBuffer = new byte[18749];
    public static int dataLength;
    public static Image[] images = new Image[423];
    private static Player player;
    private static VolumeControl volumeControl;
    public static int textStyle;
    public static int screenWidth = 208;
    public static int mode;
    public static int now;
    public static int subMode;
    public static int timer;
    public static boolean repaintNeeded;
    public static boolean activeFlag;
    public static int gameTime;
    public static byte[] settings;
    public static short[] resourceTable;
    public static boolean optionFlag;
    public static boolean stateFlag;
    public static boolean layoutPending;
    public static long lastPeriodicTime = 0L;
    public static String[] strings = new String[324];
    public static boolean[] flags = new boolean[20];
    public static boolean repaintRequested;
    public static Graphics graphics;
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inGame;
    public static boolean backgroundActive;
    public static boolean suspended;
    public static boolean firstFrame;
    public static boolean fullRedraw;
    public static Thread gameThread;
    public static MainCanvas instance;
    public static boolean menuShown;
    public static boolean altScreen;
    public static boolean pagedTextMode;
    /**
     * Stack of menu page ids indexed by menuDepth; a menu of type 2 draws the entry at the current
     * depth.
     */
    public static int[] menuHistory = new int[5];
    public static int[] menuItems = new int[9];
    public static int menuDepth;
    public static int selectedItem;
    public static int itemCount;
    public static int menuType;
    public static int menuParam;
    public static int firstVisibleItem;
    public static int menuOffset;
    public static int scrollLine;
    public static int visibleItemCount;
    public static int textPage;
    /**
     * Number of the table held in scoreValues and scoreNames; saveHighScores writes nothing while
     * it is negative.
     */
    public static int loadedScoreTable;
    /**
     * Five columns of ten rows, addressed as row + 10 * column: score, rank, extra value, save
     * time in seconds, and id (0 for default rows).
     */
    public static int[] scoreValues;
    /**
     * Two columns of ten rows: player name, then the info text.
     */
    public static String[] scoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    /**
     * lineCount minus linesPerPage, so it is negative when every line fits on one page.
     */
    public static int maxScrollLine;
    /**
     * Graphics anchor for each laid-out line, or -65535 for a label/value pair whose value sits in
     * lineValues.
     */
    public static int[] lineAnchors = new int[150];
    public static String[] lines = new String[150];
    public static String[] lineValues = new String[150];
    public static boolean textReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int textFont;
    public static int textScroll;
    public static int wrapWidth;
    public static int lastFont;
    public static int lastWidth;
    public static int lastHeight;
    public static String lastText;
    public static String inputText;
    public static boolean textInputActive;
    public static int maxInputLength;
    /**
     * Digit of the last key pressed, or -1 when the next press must start a new character instead
     * of cycling the last one.
     */
    public static int lastKeyIndex;
    public static int lastKeyTime;
    public static int charCycleIndex;
    /**
     * Offsets into keyChars: the characters for digit d run from keyCharOffsets[d] up to, but not
     * including, keyCharOffsets[d + 1].
     */
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    /**
     * False until the first edit, which clears the initial text (see beginInputEdit).
     */
    public static boolean inputEdited;
    public static int counterValue;
    public static int indexValue;

    /**
     * Draws whichever screen is active: a page of wrapped text, the alternate screen, or the
     * current menu selected by menuType, including scroll arrows and soft key ids.
     */
    private static void drawMenu() {
        setClipArea(0, 0, 208, 208);
        if (pagedTextMode) {
            drawMenuFrame();
            graphics.setColor(540784);
            drawTextLines(0, 6, 65, textPage * linesPerPage);
            boolean canScrollUp = false;
            if (textPage > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (textPage < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(3, 4);
            return;
        }
        if (altScreen) {
            drawAltScreen();
            drawSoftKeys(58, -1);
            return;
        }
        menuShown = true;
        drawMenuFrame();
        int y = 65;
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // The right soft key id is 7 inside a submenu, 10 at top level during a game and 9 at top
        // level otherwise.
        if (menuDepth > 0) {
            rightKey = 7;
        } else if (inGame) {
            rightKey = 10;
        } else {
            rightKey = 9;
        }
        switch (menuType) {
            case 0:
                // Each menuItems value selects a record of four shorts in resourceTable starting
                // at 554: kind, parameter, state and label string id. Item 3, for example, reads
                // entries 566 to 569. At most visibleItemCount rows are drawn, starting at
                // firstVisibleItem.
                for (int item = firstVisibleItem; item < itemCount && item - firstVisibleItem < visibleItemCount; item++) {
                    int entry = menuItems[item] * 4;
                    short kind = resourceTable[554 + entry];
                    short param = resourceTable[554 + (entry + 1)];
                    short state = resourceTable[554 + (entry + 2)];
                    short labelId = resourceTable[554 + (entry + 3)];
                    String label = strings[labelId];
                    int color = 540784;
                    if (kind == 4) {
                        // on/off option
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        if (settings[param] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[11]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[12]).toString();
                        }
                    }
                    int labelX = 104;
                    if (kind == 5) {
                        // option shown with a level bar
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int labelWidth;
                        int barX;
                        // Centres label plus bar as a pair around x = 104. With a label 60 wide
                        // and a bar 52 wide, barX = 104 - 56 + 60 = 108 and the centred label x is
                        // 78, so the label covers 48 to 108 and the bar 108 to 160.
                        labelX = (barX = 104 - ((labelWidth = stringWidth(0, label)) + getVolumeBarWidth() >> 1) + labelWidth) - (labelWidth >> 1);
                        // Parameter 0 stands for the master volume, which is stored in settings[3]
                        // rather than settings[0].
                        if (param == 0) {
                            drawVolumeBar(barX, y, getVolumeBarWidth(), fontHeight(0), settings[3]);
                        } else {
                            drawVolumeBar(barX, y, getVolumeBarWidth(), fontHeight(0), settings[param]);
                        }
                    }
                    // State 1 greys the item out, and the left soft key stays unset even when the
                    // item is selected.
                    if (state == 1) {
                        color = 11184810;
                    } else if (item == selectedItem) {
                        color = 540784;
                        if (kind == 4) {
                            leftKey = 8;
                        } else if (kind == 5) {
                            if (param == 0) {
                                int active = 0;
                                if (settings[3] != 0) {
                                    active = 1;
                                }
                                // The left key id becomes 12 when the level is nonzero and 11 when
                                // it is zero.
                                leftKey = active + 11;
                            } else {
                                int active = 0;
                                if (settings[param] != 0) {
                                    active = 1;
                                }
                                leftKey = active + 11;
                            }
                        } else {
                            leftKey = 6;
                        }
                    }
                    textStyle = 0;
                    graphics.setColor(color);
                    drawString(0, label, labelX, y, Graphics.TOP | Graphics.HCENTER);
                    // Arrows surround only the selected level or kind-6 item. Their span is
                    // recomputed from the plain label ((entry >> 2) * 4 + 3 equals entry + 3),
                    // plus the bar width for level items or 1 otherwise, plus 5.
                    if ((kind == 5 || kind == 6) && item == selectedItem) {
                        int labelWidth = stringWidth(0,
                                new StringBuffer().append(strings[resourceTable[554 + ((entry >> 2) * 4 + 3)]])
                                .append(kind == 5 ? " : " : "").toString());
                        int extraWidth = 1;
                        if (kind == 5) {
                            extraWidth = getVolumeBarWidth();
                        }
                        drawSelectionArrows(true, true, labelWidth + extraWidth + 2 + 3, y);
                    }
                    y += fontHeight(0);
                }
                if (firstVisibleItem > 0) {
                    canScrollUp = true;
                }
                // Down is possible while items remain below the visible window.
                if (firstVisibleItem < itemCount - visibleItemCount) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            // Type 1 shows scrollable text starting at scrollLine, without a left soft key.
            case 1:
                graphics.setColor(540784);
                drawTextLines(0, 6, 65, scrollLine);
                if (scrollLine > 0) {
                    canScrollUp = true;
                }
                if (scrollLine < maxScrollLine) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawMenuPage(menuHistory[menuDepth]);
                break;
            default:
                break;
        }
    }

    /**
     * Only option 0, the master volume in settings[3], is handled; any other option changes
     * nothing. Step 100 toggles between 0 and 64. Other positive steps add 8 and wrap from above
     * 64 to 0 (64 + 8 = 72 becomes 0). Negative steps subtract 8 and wrap from below 0 to 64.
     * settings[0] records whether sound is on, and onSettingChanged(3) runs only when the level
     * crosses zero, but the new level is always applied.
     */
    private static void changeVolume(int option, int step) {
        if (option == 0) {
            byte previous = settings[3];
            if (step == 100) {
                // toggle between off and full volume
                if (settings[3] > 0) {
                    settings[3] = 0;
                } else {
                    settings[3] = 64;
                }
            } else if (step > 0) {
                if ((settings[3] += 8) > 64) {
                    settings[3] = 0;
                }
            } else if ((settings[3] -= 8) < 0) {
                settings[3] = 64;
            }
            if (settings[3] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            if (settings[3] == 0 && previous != 0 || settings[3] != 0 && previous == 0) {
                onSettingChanged(3);
            }
            applyVolume(settings[3]);
            return;
        }
    }

    private static int getVolumeBarWidth() {
        return 52;
    }

    /**
     * Draws eight segments, lit when level * 8 >> 6 exceeds the segment index, so level 64 lights
     * all 8, 32 lights 4 and 8 lights 1. The segment width is kept in 8-bit fixed point: width 52
     * gives 1664, or 6 pixels a step, and each segment is filled 5 wide.
     */
    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        int segmentWidth = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            if (level * 8 >> 6 > segment) {
                graphics.setColor(540784);
            } else {
                graphics.setColor(15054650);
            }
            graphics.fillRect(x + segment * (segmentWidth >> 8), y + 1 + (height >> 4) - 1, (segmentWidth >> 8) - 1, height - 2 - (height >> 3));
        }
    }

    /**
     * Puts the score into the first row whose score it strictly beats, so ties rank below existing
     * entries. Lower rows shift down one across all five int columns and both string columns, and
     * row 9 drops off. Returns the row used, or -1 when the score beats none. The table is saved
     * after each insertion.
     */
    private static int insertHighScore(int table, String name, int score, int extra, int id, String info) {
        if (loadedScoreTable != table || scoreValues == null) {
            loadHighScores(table);
        }
        int position = -1;
        int slot = 0;
        while (slot < 10) {
            if (score <= scoreValues[slot]) {
                slot++;
                continue;
            }
            if (id == 0) {
                for (int row = 8; row >= slot; row--) {
                    for (int column = 0; column < 5; column++) {
                        scoreValues[row + 1 + 10 * column] = scoreValues[row + 10 * column];
                    }
                    for (int column = 0; column < 2; column++) {
                        scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                    }
                }
            } else {
                // an entry with the same id is moved instead of duplicated
                int existing = -1;
                // When several rows carry the id, the last match is the one used.
                for (int row = 0; row < 10; row++) {
                    if (scoreValues[row + 40] == id) {
                        existing = row;
                    }
                }
                if (existing == -1) {
                    for (int row = 8; row >= slot; row--) {
                        for (int column = 0; column < 5; column++) {
                            scoreValues[row + 1 + 10 * column] = scoreValues[row + 10 * column];
                        }
                        for (int column = 0; column < 2; column++) {
                            scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                        }
                    }
                } else {
                    // An entry with this id already ranks higher, so the loop ends with position
                    // still -1 and nothing changes.
                    if (existing < slot) {
                        break;
                    }
                    // Only the rows between the new slot and the old entry move, which overwrites
                    // the old entry; when existing equals slot it is overwritten in place.
                    if (existing > slot) {
                        for (int row = existing - 1; row >= slot; row--) {
                            for (int column = 0; column < 5; column++) {
                                scoreValues[row + 1 + 10 * column] = scoreValues[row + 10 * column];
                            }
                            for (int column = 0; column < 2; column++) {
                                scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                            }
                        }
                    }
                }
            }
            scoreValues[slot] = score;
            // The rank written here is temporary; the pass below recomputes every rank.
            scoreValues[slot + 10] = slot;
            scoreValues[slot + 20] = extra;
            // Time of saving in whole seconds, truncated to int.
            scoreValues[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreValues[slot + 40] = id;
            scoreNames[slot] = name;
            scoreNames[slot + 10] = info == null ? "" : info;
            position = slot;
            break;
        }
        if (position < 0) {
            return -1;
        }
        // equal scores share the same rank
        int rank = 1;
        int previousScore = -1;
        for (int row = 0; row < 10; row++) {
            if (scoreValues[row] == previousScore && scoreValues[row + 40] != 0) {
                scoreValues[row + 10] = rank;
            } else {
                scoreValues[row + 10] = row + 1;
                rank = row + 1;
                previousScore = scoreValues[row];
            }
        }
        saveHighScores();
        return position;
    }

    /**
     * Reads table number table from the record named "420" plus that number: 50 ints, then 20 UTF
     * strings, the same order saveHighScores writes. Returns true whenever the record exists, even
     * if a read exception is caught partway. A missing record causes the table to be reset to
     * defaults and saved, and false is returned.
     */
    private static boolean loadHighScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = table;
        byte[] record;
        if ((record = readRecord(new StringBuffer("420").append(loadedScoreTable).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                for (int index = 0; index < scoreValues.length; index++) {
                    scoreValues[index] = dataIn.readInt();
                }
                for (int index = 0; index < scoreNames.length; index++) {
                    scoreNames[index] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        resetHighScores(table);
        return false;
    }

    /**
     * Serialises the loaded table as 50 ints followed by 20 UTF strings and returns the result of
     * writeRecord. It returns false when no table is loaded or an exception occurs.
     */
    private static boolean saveHighScores() {
        if (loadedScoreTable < 0) {
            return false;
        }
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int index = 0; index < scoreValues.length; index++) {
                dataOut.writeInt(scoreValues[index]);
            }
            for (int index = 0; index < scoreNames.length; index++) {
                dataOut.writeUTF(scoreNames[index]);
            }
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return writeRecord(new StringBuffer("420").append(loadedScoreTable).toString(), record);
        } catch (Exception e) {}
        return false;
    }

    /**
     * The loop covers table 0 only. loadedScoreTable is restored afterwards, but the arrays keep
     * the reset contents.
     */
    private static void resetAllHighScores() {
        int savedTable = loadedScoreTable;
        for (int table = 0; table < 1; table++) {
            resetHighScores(table);
        }
        loadedScoreTable = savedTable;
    }

    /**
     * Fills all ten rows with default scores and names, ranks 1 to 10, id 0, empty info and the
     * current time, then saves the result.
     */
    private static void resetHighScores(int table) {
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = table;
        for (int row = 0; row < 10; row++) {
            scoreValues[row + 10] = row + 1;
            scoreValues[row] = defaultScore(row);
            scoreValues[row + 20] = defaultScoreExtra();
            scoreNames[row] = defaultScoreName();
            scoreValues[row + 40] = 0;
            scoreValues[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[row + 10] = "";
        }
        saveHighScores();
    }

    private static String formatHighScores(int table) {
        if (loadedScoreTable != table) {
            loadHighScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int row = 0; row < 10; row++) {
            buffer.append('\u0014');
            buffer.append(scoreValues[row + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[row]);
            buffer.append('\u0015');
            buffer.append(scoreValues[row]);
        }
        return buffer.toString();
    }

    /**
     * Word-wraps text to width and fills the line arrays. lineStart is the index just before the
     * current line, and lastSpace is the last break candidate. Control characters at the start of
     * a line only change the anchor and are skipped. Any later control character or \n ends the
     * line, and its anchor applies to the lines that follow. remember saves the arguments in the
     * last* fields. maxLineWidth only grows here; setupTextBox clears it first.
     */
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            lastFont = font;
            lastText = text;
            lastWidth = width;
            lastHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        for (int line = 0; line < 150; line++) {
            lines[line] = null;
            lineValues[line] = null;
        }
        System.gc();
        wrapWidth = width;
        // A font taller than height still gets one line per page.
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String pairLabel = null;
        int pairSeparator = -1;
        int hasText = 0;
        int lastService = (int) System.currentTimeMillis();
        textReady = false;
        for (; pos < text.length(); pos++) {
            // Reduces to !inGame || !backgroundActive; during long layouts keepAlive runs at most
            // every 250 ms in those cases.
            if ((!inGame || !backgroundActive && inGame) && (int) (System.currentTimeMillis() - lastService) > 250) {
                keepAlive();
                lastService = (int) System.currentTimeMillis();
            }
            int breakLine = 1;
            int backStep = 0;
            int lineEnd = pos;
            int nextAnchor = -1;
            char ch;
            // control characters: \u0014 left, \u0016 centred, \u0015 right or label/value separator
            if ((ch = text.charAt(pos)) != '\n') {
                if (ch == '\u0014') {
                    nextAnchor = Graphics.TOP | Graphics.LEFT;
                } else if (ch == '\u0016') {
                    nextAnchor = Graphics.TOP | Graphics.HCENTER;
                } else if (ch == '\u0015') {
                    if (anchor == (Graphics.TOP | Graphics.LEFT) && pairSeparator < 0) {
                        pairLabel = text.substring(lineStart + 1, pos);
                        pairSeparator = pos;
                        breakLine = 0;
                        ch = ' ';
                    } else {
                        nextAnchor = Graphics.TOP | Graphics.RIGHT;
                    }
                } else {
                    hasText = 1;
                    breakLine = 0;
                }
            }
            // A control character before any text just sets the anchor and moves lineStart past
            // itself.
            if (hasText == 0 && nextAnchor != -1) {
                anchor = nextAnchor;
                breakLine = 0;
                nextAnchor = -1;
                lineStart++;
            } else if (breakLine == 0 && stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = 1;
                if (pairSeparator >= 0) {
                    lineEnd = pairSeparator;
                    pairSeparator = -1;
                    nextAnchor = Graphics.TOP | Graphics.RIGHT;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the line keeps characters up to pos - 2. backStep
                    // moves lineStart back so that the character at pos - 1 starts the next line.
                    lineEnd = pos - 1;
                    backStep = 1;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The last character ends the final line, even without a trailing newline.
            if (breakLine == 0 && pos == text.length() - 1) {
                breakLine = 1;
                lineEnd = text.length();
            }
            if (breakLine != 0) {
                if (pairSeparator >= 0) {
                    lines[lineCount] = pairLabel;
                    lineValues[lineCount] = text.substring(pairSeparator + 1, lineEnd);
                    lineAnchors[lineCount] = -65535;
                    pairSeparator = -1;
                } else {
                    lines[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                lineStart = lineEnd;
                // The loop's pos++ resumes just after the break character, so a space, newline or
                // control character at lineEnd is consumed.
                pos = lineEnd;
                if (backStep != 0) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = 0;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
                int lineWidth;
                if ((lineWidth = stringWidth(font, lines[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        // Rounds up: 7 lines at 3 per page give 3 pages.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        maxScrollLine = lineCount - linesPerPage;
        textReady = true;
        layoutPending = false;
        System.gc();
    }

    /**
     * Draws up to linesPerPage lines from firstLine, one font height apart. A pair line draws its
     * label left-aligned at x and its value right-aligned at x + wrapWidth. Indexes outside 0 to
     * 149 are skipped but still use up a row of the page. Nothing is drawn until a layout has
     * finished.
     */
    private static void drawTextLines(int font, int x, int y, int firstLine) {
        if (!textReady) {
            return;
        }
        int line = firstLine;
        while (line < firstLine + linesPerPage && line < lineCount) {
            if (line >= 0 && line < 150) {
                int anchor = lineAnchors[line];
                int lineX = x;
                int isPair = 0;
                if (anchor == -65535) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                    isPair = 1;
                }
                if ((anchor & Graphics.HCENTER) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((anchor & Graphics.RIGHT) != 0) {
                    lineX = x + wrapWidth;
                }
                drawString(font, lines[line], lineX, y, anchor);
                if (isPair != 0) {
                    drawString(font, lineValues[line], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
                }
                y += fontHeight(font);
                line++;
                continue;
            }
            line++;
        }
    }

    /**
     * Lays text out inside the margins and sets both the text origin and the frame. Text shorter
     * than the box is centred vertically. When the text fits on one page, align bits 4 and 8 trim
     * the box vertically: both centre it on the text, 4 alone puts it at the bottom and 8 alone at
     * the top. Bits 1 and 2 trim the width to the widest line. Finally the margins are added back.
     */
    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int marginX, int marginY, int align, boolean remember) {
        maxLineWidth = 0;
        layoutText(font, text, width - (marginX << 1), height - (marginY << 1), remember);
        boxX = x + marginX;
        boxY = y + marginY;
        boxWidth = width - (marginX << 1);
        boxHeight = height - (marginY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        if ((textHeight = lineCount * fontHeight(font)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            if (pageCount == 1) {
                int spare = height - (marginY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((align & 4) != 0) {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            int spare = width - (marginX << 1) - maxLineWidth;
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
        boxX -= marginX;
        boxY -= marginY;
        boxWidth += marginX << 1;
        boxHeight += marginY << 1;
        textFont = font;
        textScroll = 0;
    }

    /**
     * Key 2 moves down one line and key 4 moves up one line. A move past either end is clamped and
     * returns false; other keys return true without scrolling.
     */
    private static boolean scrollTextLine(int key) {
        if (key == 2 && ++textScroll > maxScrollLine) {
            textScroll = maxScrollLine;
            return false;
        }
        if (key == 4 && --textScroll < 0) {
            textScroll = 0;
            return false;
        }
        return true;
    }

    /**
     * Key 1 moves a page forward while the new offset stays within maxScrollLine + linesPerPage -
     * 1, so the last page may be partial. Key 3 moves a page back but not below 0. With
     * maxScrollLine 4 and 3 lines per page, 3 goes to 6, but 6 to 9 is undone and returns false.
     */
    private static boolean scrollTextPage(int key) {
        if (key == 1 && (textScroll += linesPerPage) > maxScrollLine + linesPerPage - 1) {
            textScroll -= linesPerPage;
            return false;
        }
        if (key == 3 && (textScroll -= linesPerPage) < 0) {
            textScroll += linesPerPage;
            return false;
        }
        return true;
    }

    private static void beginInputEdit() {
        // the first edit replaces the initial text
        if (!inputEdited) {
            inputEdited = true;
            inputText = "";
        }
    }

    /**
     * Runs its own frame loop until the input is confirmed or gameThread becomes null, then
     * returns the text. The 51 key characters and 11 offsets are loaded for the loop and released
     * afterwards. backgroundActive is off during input and restored afterwards.
     */
    private static String readTextInput(String title, String initial, int inputMode, int maxLength) {
        keyChars = loadResourceBytes(0, 0, 51, (byte[]) null);
        keyCharOffsets = loadResourceBytes(0, 51, 11, (byte[]) null);
        maxInputLength = maxLength;
        if (initial == null) {
            inputText = "";
        } else {
            inputText = initial;
        }
        charCycleIndex = 0;
        textInputActive = true;
        inputDone = false;
        lastKeyIndex = -1;
        lastKeyTime = now;
        boolean savedBackgroundActive = backgroundActive;
        backgroundActive = false;
        clearInput();
        firstFrame = true;
        fullRedraw = true;
        inputEdited = false;
        while (!inputDone && gameThread != null) {
            // While suspended the loop sleeps in 100 ms steps, and leaves if the game thread ends.
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            if (gameTime - lastPeriodicTime >= 3000L) {
                onTimer();
                lastPeriodicTime = gameTime;
            }
            processFrame();
            renderFrame();
            if (gameThread == null) {
                break;
            }
            instance.requestPaint();
            // Each frame waits until the paint has finished and no new repaint was asked for
            // during it.
            do {
                repaintRequested = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!paintDone || repaintRequested);
            firstFrame = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        textInputActive = false;
        backgroundActive = savedBackgroundActive;
        return inputText;
    }

    /**
     * Multi-tap entry: pressing the same digit again within 1000 ticks of now replaces the last
     * character with the key's next one, and any other press adds a new character. Key 16 commits
     * the pending character, so the same digit then starts a new one. Key 262162 confirms and key
     * 131105 deletes.
     */
    private static void handleTextInputKey(int keyState) {
        if (isKey(keyState, 16)) {
            lastKeyIndex = -1;
            return;
        }
        int digit;
        if ((digit = keyToDigit(keyState)) != -1) {
            beginInputEdit();
            if (lastKeyIndex == digit && now - lastKeyTime < 1000) {
                // same key again within a second: cycle to its next character
                if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    charCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
            } else if (lastKeyIndex != digit || now - lastKeyTime >= 1000) {
                charCycleIndex = 0;
                // At full length the new character replaces the last one, so the text never grows
                // past maxInputLength.
                if (inputText.length() == maxInputLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
            }
            lastKeyTime = now;
            lastKeyIndex = digit;
            return;
        }
        if (isKey(keyState, 262162)) {
            inputDone = true;
            return;
        }
        if (isKey(keyState, 131105)) {
            beginInputEdit();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycleIndex = 0;
                repaintNeeded = true;
            }
            lastKeyTime = now;
            lastKeyIndex = -1;
        }
    }

    /**
     * Negating Integer.MIN_VALUE overflows, so that value comes back unchanged and negative.
     */
    private static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }
}
