/*
 * Keeps the game's saved progress, its high-score table and stored player name, and draws the
 * loading, HUD and name-entry screens on a full-screen canvas. A save is a fixed sequence of ints
 * and bytes written to the "savegame" record. Byte 6 of optionsRecord marks whether that save is
 * valid, and updateSaveFlag copies this mark into frameIndexTable. enterStage applies the side
 * effects of each stage number and then remembers that number in contrast. All state is static,
 * and the stream fields bytesOut, dataOut, bytesIn and dataInput are scratch objects that are
 * nulled again after each use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Main game canvas: saving and loading progress, the high-score table, player-name handling,
// stage changes and the drawing of the loading, HUD and name-entry screens.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;
    private static boolean started;
    private static byte[] idatChunk = "IDAT".getBytes();
    private static boolean decoding = false;
    private static byte[] buffer = new byte[4096];
    private static byte[] rowBuffer = new byte[35020];
    private static int bufferLength;
    private static byte[] decodeBuffer = new byte[35020];
    private static PlayerListener playerListener = new SoundListener();
    private static boolean soundPlaying = false;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int textColor;
    private static int currentTrack = -1;
    private static int soundState = 0;
    private static int screenWidth = 240;
    private static int screenHeight = 307;
    private static int lastTime;
    private static int currentTime;
    private static boolean paused;
    private static int inputState;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Byte 6 is 1 while a valid save exists. Byte 3 holds the chapter last reached.
     */
    private static byte[] optionsRecord;
    private static short[] frameIndexTable;
    private static int[] frameData;
    private static boolean resourcesLoaded;
    private static boolean demoMode;
    private static DataInputStream resourceIn;
    /**
     * Text entries looked up by fixed index, such as 19 for the loading text, 31 for the name
     * prompt and 51 for the score-line template.
     */
    private static String[] stringTable = new String[322];
    private static boolean stringsLoaded;
    private static Graphics graphics;
    private static ByteArrayOutputStream bytesOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bytesIn;
    private static DataInputStream dataInput;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static boolean needsRefresh;
    private static boolean dialogOpen2;
    private static int[] keyRepeatCounts = new int[5];
    private static int cellWidth;
    private static int cursorX2;
    private static int highlight;
    private static int edgeCount;
    private static int battleResult;
    /**
     * Used as a ten-row, column-major score table where column c of row r is at r + c*10. It holds
     * the score, then the displayed rank, a zero, the entry time in seconds, and a value that lets
     * a row share the rank above it.
     */
    private static int[] enemyIds;
    /**
     * Two string columns with the same r + c*10 layout: the player name and an empty second
     * column.
     */
    private static String[] enemyNames;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuX;
    private static int menuY;
    private static int menuHeight;
    private static String messageText;
    private static int lastBlink;
    private static boolean clearOnNextKey;
    private static int cameraX2;
    private static int cameraY;
    private static boolean bossActive;
    private static int budget;
    private static int emptyMarker;
    private static int[] animX;
    private static int[] animY;
    private static int[] animFrame;
    private static int[] gateUnit;
    private static int[] altarUnit;
    private static int[] cardIcons;
    private static int[] counterTable;
    private static boolean active;
    private static int counterA;
    private static int bestSlot;
    private static int comboIndex;
    private static boolean exitPending;
    private static int alertCount;
    private static int alertIndex;
    private static int entryCount;
    private static boolean exitRequested;
    private static int moveStartTime;
    private static int moveEndTime;
    private static int countdown;
    private static int animStartTime;
    private static int hintCount;
    private static int checkpoint;
    /**
     * Four shorts per chapter, starting at 4*(chapter-1). Entry 0 picks the scene and entry 1 the
     * message shown when the chapter begins.
     */
    private static short[] effectBuffer;
    private static boolean creditsStarted;
    private static int extraScore;
    private static int chapter;
    private static int brightness;
    /**
     * Holds the stage number last passed to enterStage.
     */
    private static int contrast;
    private static int gameTime;
    private static int animTick2;
    private static int blinkStart;
    private static int langId;
    private static String statusText;
    private static boolean langLoaded;
    private static boolean cheatActive;

    // Serialises the current run into the "savegame" record.
    private static void saveGame(int chapter, int extraScore, int brightness) {
        // The flag is cleared first, so a failed write leaves no valid save marked in memory. The
        // flag goes back to 1 only after writeRecord returns.
        optionsRecord[6] = 0;
        try {
            // Record layout, 27 bytes in all: three ints (chapter, score, budget), brightness,
            // three gateUnit bytes, three altarUnit bytes, two card/counter pairs, counterA, two
            // presence flags and comboIndex. loadSavedGame must read them in exactly this order.
            bytesOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(bytesOut)).writeInt(chapter);
            dataOut.writeInt(extraScore);
            dataOut.writeInt(budget);
            dataOut.writeByte(brightness);

            for(int i = 0; i < 3; ++i) {
                dataOut.writeByte(gateUnit[i]);
            }

            for(int i = 0; i < 3; ++i) {
                dataOut.writeByte(altarUnit[i]);
            }

            for(int i = 0; i < 2; ++i) {
                dataOut.writeByte(cardIcons[i]);
                dataOut.writeByte(counterTable[i]);
            }

            dataOut.writeByte(counterA);
            // Writes 1 when findSlot finds slot type 6 and 0 when it returns -1. For example, a
            // result of 2 gives 1 - 0 = 1.
            dataOut.writeByte(1 - (findSlot(6, 0) == -1 ? 1 : 0));
            dataOut.writeByte(1 - (findSlot(7, 0) == -1 ? 1 : 0));
            dataOut.writeByte(comboIndex);
            byte[] data = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            writeRecord("savegame", data);
            optionsRecord[6] = 1;
            // The chapter passed in is also kept in the options record, so the options show the
            // chapter that was saved.
            optionsRecord[3] = (byte)chapter;
            saveOptions();
        } catch (Exception ignored) {
        }

        // This runs outside the try block, so frameIndexTable follows the flag even when the write
        // fails.
        updateSaveFlag();
    }

    private static void loadSavedGame() {
        // Defaults (chapter 1, score 0, brightness 4) are set first. They stay in place when there
        // is no save, and also for any field the read does not reach before it fails.
        resetProgress();
        if (optionsRecord[6] == 1) {
            byte[] data;
            if ((data = readRecord("savegame")) != null) {
                try {
                    bytesIn = new ByteArrayInputStream(data);
                    dataInput = new DataInputStream(bytesIn);
                    chapter = dataInput.readInt();
                    extraScore = dataInput.readInt();
                    budget = dataInput.readInt();
                    brightness = dataInput.readByte();

                    // All 18 slots are emptied before being rebuilt from the record, so slots left
                    // over from an earlier run do not remain.
                    for(int i = 0; i < 18; ++i) {
                        clearSlot(i);
                    }

                    allocSlot(5, resetBlink());

                    byte value;
                    for(int i = 0; i < 3; ++i) {
                        // A negative stored byte means no unit was saved, so only values of zero
                        // or more recreate a slot.
                        if ((value = dataInput.readByte()) >= 0) {
                            allocSlot(1, allocStateA(i, value));
                        }
                    }

                    for(int i = 0; i < 3; ++i) {
                        if ((value = dataInput.readByte()) >= 0) {
                            allocSlot(2, allocValueA(i, value));
                        }
                    }

                    for(int i = 0; i < 2; ++i) {
                        if ((value = dataInput.readByte()) >= 0) {
                            allocSlot(3, allocTimerA(i, value));
                        }

                        if ((value = dataInput.readByte()) >= 0) {
                            counterTable[i] = value;
                            allocSlot(9, i);
                        }
                    }

                    if ((value = dataInput.readByte()) >= 0) {
                        allocSlot(4, setPendingAction(value));
                    }

                    // These two bytes are the presence flags that saveGame wrote from its findSlot
                    // checks.
                    if (dataInput.readByte() == 1) {
                        active = false;
                        allocSlot(6, 0);
                    }

                    if (dataInput.readByte() == 1) {
                        bestSlot = emptyMarker;
                        allocSlot(7, 0);
                    }

                    // comboIndex is always restored and slot 8 is always allocated, whatever the
                    // earlier bytes held.
                    comboIndex = dataInput.readByte();
                    allocSlot(8, 0);
                    bytesIn = null;
                    dataInput = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void clearSavedGame() {
        // Only the flag is cleared. The "savegame" bytes remain but are ignored, because
        // loadSavedGame reads them only when the flag is 1.
        optionsRecord[6] = 0;
        updateSaveFlag();
        saveOptions();
    }

    private static void recordHighScore() {
        // The score is taken before anything else runs, because resetProgress at the end sets
        // extraScore to 0.
        int score = extraScore;
        loadData(0);
        langLoaded = false;
        // Row 9 holds the lowest listed score. A new score must be strictly greater, so tying last
        // place does not enter the table.
        if (score > enemyIds[9]) {
            statusText = readPlayerName();
            String name = runDialog(stringTable[31], statusText, 35, 8);

            int slot;
            insertEntry:
            {
                if (battleResult != 0 || enemyIds == null) {
                    loadData(0);
                }

                slot = -1;

                int i;
                // The new score takes the first row whose score is lower, so equal scores already
                // listed stay above it. With 900, 800, 800, 500, a new 800 lands in row 3.
                for(i = 0; i < 10; ++i) {
                    if (score > enemyIds[i]) {
                        slot = i;
                        break;
                    }
                }

                if (slot < 0) {
                    break insertEntry;
                }

                // Shift lower entries (all five int columns and both string columns) down one row.
                for(int row = 8; row >= slot; --row) {
                    // Going from row 8 upwards, the old row 9 is overwritten first and so dropped,
                    // and no row is copied twice. For slot 3, rows 8..3 move to 9..4.
                    for(i = 0; i < 5; ++i) {
                        enemyIds[row + 1 + i * 10] = enemyIds[row + i * 10];
                    }

                    for(i = 0; i < 2; ++i) {
                        enemyNames[row + 1 + i * 10] = enemyNames[row + i * 10];
                    }
                }

                enemyIds[slot] = score;
                enemyIds[slot + 10] = slot;
                enemyIds[slot + 20] = 0;
                // The entry time is stored in whole seconds since the epoch, which fits in an int.
                enemyIds[slot + 30] = (int)(System.currentTimeMillis() / 1000L);
                enemyIds[slot + 40] = 0;
                enemyNames[slot] = name;
                enemyNames[slot + 10] = "";
            }

            if (slot >= 0) {
                int nextRank = 1;
                int lastRank = -1;

                // Ranks are rebuilt from the top. lastRank holds the score that started the
                // current rank. A row keeps that rank only if its score is equal and its column 40
                // is non-zero, and new rows have column 40 set to 0. So scores 900, 800, 800 with
                // column 40 set on the third row give ranks 1, 2, 2.
                for(int row = 0; row < 10; ++row) {
                    if (enemyIds[row] == lastRank && enemyIds[row + 40] != 0) {
                        enemyIds[row + 10] = nextRank;
                    } else {
                        enemyIds[row + 10] = row + 1;
                        nextRank = row + 1;
                        lastRank = enemyIds[row];
                    }
                }

                saveData();
            }

            // The name is stored as the default for next time and the table is saved again after
            // langLoaded is set. Both happen whenever the score passed the first check.
            writePlayerName(name);
            highlight = 5;
            langLoaded = true;
            saveData();
        }

        // Progress is reset whether or not the score reached the table.
        resetProgress();
        creditsStarted = true;
    }

    private static void resetProgress() {
        extraScore = 0;
        chapter = 1;
        brightness = 4;
        contrast = 0;
        initGameState();
    }

    private static void enterStage(int stage) {
        // Each case performs the work of entering one stage. Stages not listed here do nothing
        // beyond being stored in contrast after the switch.
        switch(stage) {
        case 1:
            if (!exitPending) {
                bossActive = true;
            }
            break;
        case 2:
            clearSavedGame();
            recordHighScore();
            break;
        case 3:
            enterScreen(4, -1);
            // The chapter adds budget minus alertCount to the score.
            extraScore += budget - alertCount;
            // From chapter 48 on, the save is cleared instead of storing a chapter beyond it.
            // Otherwise chapter + 1 is saved, so resuming starts at the next chapter.
            if (chapter >= 48) {
                clearSavedGame();
            } else {
                saveGame(chapter + 1, extraScore, brightness);
            }
            break;
        case 5:
            // Only the first chapter of each group of 12 changes the scene group. Chapter 13 calls
            // setScene2(1), while chapter 14 makes no call.
            if ((chapter - 1) % 12 == 0) {
                setScene2((chapter - 1) / 12);
            }

            if (chapter != optionsRecord[3]) {
                optionsRecord[3] = (byte)chapter;
                saveOptions();
            }

            // Chapter 1 reads effectBuffer entries 1 and 0, and chapter 2 reads entries 5 and 4.
            showMessage(effectBuffer[4 * (chapter - 1) + 1], 0);
            setScene(1000 * effectBuffer[4 * (chapter - 1)]);
            break;
        case 6:
            // Menu mode 1 is for chapter 1, mode 2 for the first chapter of each later group of 12
            // (13, 25, 37), and mode 0 for all others.
            if (chapter == 1) {
                initMenuState(1);
            } else if ((chapter - 1) % 12 == 0) {
                initMenuState(2);
            } else {
                initMenuState(0);
            }
            break;
        case 7:
            loadFrames(7);
            String s;
            if (chapter <= 1) {
                cameraX2 = -1;
                s = stringTable[40];
                cameraY = 404;
            } else {
                // From chapter 2 on, cameraX2 is set 3000 ahead of the current gameTime. Chapter 1
                // uses -1 instead.
                cameraX2 = gameTime + 3000;
                s = stringTable[315];
                cameraY = 405;
            }

            // Box height is the number of whole small-font lines that fit between y 145 and the
            // bottom text area less 8 pixels of margin, plus 4. Its y is then set from the
            // midpoint of that space. With bottom-font height 20 and small-font height 16:
            // (306-20-153)/16 = 8 lines, so height 132, and y = 143 - 138 + 146 = 151.
            drawTextBox(0, s, 7, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15, true);
            break;
        case 9:
            enterScreen(5, -1);
            // The budget for the retry is taken from the current alertCount. The save keeps the
            // current chapter, with brightness lowered by one.
            budget = alertCount;
            saveGame(chapter, extraScore, brightness - 1);
            checkpoint = gameTime;
            break;
        case 10:
            buildMenuEntries();
            alertIndex = 0;
            hintCount = 0;
            countdown = budget;
            animStartTime = 0;
            // With no entries built, the stage only sets exitRequested and makes no call to
            // moveSelection.
            if (entryCount <= 0) {
                exitRequested = true;
            } else {
                exitRequested = false;
                moveStartTime = -1;
                moveEndTime = -1;
                moveSelection(0);
            }
            break;
        case 11:
            recordHighScore();
        }

        contrast = stage;
    }

    private static void drawLoading() {
        if (demoMode) {
            // The 26-pixel grid covers the 240x307 screen in 10 columns and 12 rows. The last
            // tiles start at x 234 and y 286.
            for(int y = 0; y < 307; y += 26) {
                for(int x = 0; x < 240; x += 26) {
                    drawFrame(20, x, y, 20, 0);
                }
            }
        } else {
            graphics.setColor(7446955);
            graphics.fillRect(0, 0, 240, 307);
        }

        String text = stringTable[19];

        int i;
        // The loop adds animTick2 % 3 + 1 dots, so the text cycles through one, two and three
        // dots.
        for(i = animTick2 % 3; i >= 0; --i) {
            text = text + '.';
        }

        graphics.setColor(2775432);
        drawText(0, text, 7, 306 - getFontHeight(1024), 20);
        if (demoMode && cheatActive) {
            // -1 marks that the blink sequence has not started. The first frame records the tick
            // it starts on.
            if (blinkStart == -1) {
                blinkStart = animTick2;
            }

            // A seven-step cycle. Steps 1 to 4 set one more field on the pair each, and step 6
            // skips drawing, so the card is hidden one tick in seven.
            i = (animTick2 - blinkStart) % 7;
            // The pair is allocated and freed again within this one call. Its two entries sit at
            // slot*2 and slot*2 + 1 in the anim arrays.
            int slot = allocPair(0);
            if (i > 0) {
                animY[slot << 1] = 0;
            }

            if (i > 1) {
                animX[1 + (slot << 1)] = 1;
            }

            if (i > 2) {
                animY[1 + (slot << 1)] = 1;
            }

            if (i > 3) {
                animFrame[1 + (slot << 1)] = 0;
            }

            if (i != 6) {
                drawCardWithFrames(slot, 120, 153, true, -1, false);
            }

            clearPair(slot);
        }

    }

    private static void updateSaveFlag() {
        // Entry 541 becomes 0 and bit 0 of entry 544 is set when a save exists. Otherwise entry
        // 541 becomes 2 and AND with -2 clears only bit 0.
        if (optionsRecord[6] == 1) {
            frameIndexTable[541] = 0;
            frameIndexTable[544] = (short)(frameIndexTable[544] | 1);
        } else {
            frameIndexTable[541] = 2;
            frameIndexTable[544] = (short)(frameIndexTable[544] & -2);
        }

    }

    private static void startLevel(int chapter, int extraScore) {
        // resetProgress must run before the assignments below, since it would set chapter back to
        // 1 and the score to 0.
        clearSavedGame();
        resetProgress();
        GameScreen.chapter = chapter;
        GameScreen.extraScore = extraScore;
        // The starting score also becomes the budget.
        budget = extraScore;
        brightness = 4;
        needsRefresh = true;
    }

    private static void drawHud() {
        for(int y = 0; y < 307; y += 26) {
            for(int x = 0; x < 240; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }

        // Set when the framed panel (with title) is drawn instead of the scenery.
        boolean framed;
        if (cheatActive) {
            // Modes 9, 7, 8, 5, 3 and -1 get the framed panel. Any other mode gets the animated
            // scenery.
            int mode = keyRepeatCounts[cellWidth];
            if (mode != 9 && mode != 7 && mode != 8 && mode != 5 && mode != 3 && mode != -1) {
                drawFrame(0, 120, 1, 17, 0);

                // Each of these loops runs once: the left one steps from 11 to a negative value,
                // and the right one steps from 229 past 240.
                for(int x = 11; x >= 0; x -= 37) {
                    drawFrame(7, 11, 87, 40, 0);
                }

                for(int x = 229; x < 240; x += 37) {
                    drawFrame(7, 229, 87, 36, 0);
                }

                graphics.setColor(16776794);
                graphics.fillRect(0, 87, 240, 191);
                if (!dialogOpen2) {
                    graphics.setColor(16777215);
                    // The height works out to edgeCount + h - edgeCount = h, giving a white strip
                    // one small-font line tall at y edgeCount.
                    graphics.fillRect(0, edgeCount, 240, edgeCount + getFontHeight(0) - edgeCount);
                }

                for(int x = 0; x < 240; x += 37) {
                    drawFrame(6, x, 303, 36, 0);
                }

                // phase runs from 0 to 4 over each 1000 units of currentTime, and the four sprites
                // are offset by one frame each. At 1650 the phase is 3, giving frames 4, 5, 1 and
                // 2.
                int phase = 5 * (currentTime % 1000) / 1000;
                drawFrame(phase + 1, 41, 15, 33, 0);
                drawFrame(1 + (phase + 1) % 5, 61, 18, 33, 0);
                drawFrame(1 + (phase + 2) % 5, 180, 25, 33, 0);
                drawFrame(1 + (phase + 3) % 5, 201, 12, 33, 0);
                if (!dialogOpen2) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, edgeCount, 240, edgeCount + getFontHeight(0) - edgeCount);
                }

                framed = false;
            } else {
                int y = 306 - getFontHeight(1024) - 4;

                // x = 2 draws the shadow offset by 4 pixels, then x = 1 draws one offset by 2 over
                // it, giving a stepped shadow behind the panel.
                for(int x = 2; x > 0; --x) {
                    graphics.setColor(16777215);
                    graphics.fillRect(3 + x * 2, 4 + x * 2, 234, y - 4);
                    graphics.setColor(241130);
                    graphics.drawRect(3 + x * 2, 4 + x * 2, 233, y - 4);
                }

                // A gradient header 86 pixels tall sits above a flat body running from y 90 down
                // to the bottom text area.
                fillGradientBands(3, 4, 234, 86, 16777215, 11459583, 8);
                graphics.setColor(11459583);
                graphics.fillRect(3, 90, 234, y - 90);
                graphics.setColor(241130);
                graphics.drawRect(3, 4, 233, y - 4);
                drawFrame(21, 8, 8, 20, 0);
                drawFrame(21, 232, 8, 24, 0);
                framed = true;
            }
        } else {
            framed = false;
        }

        if (!dialogOpen2 && framed) {
            String text = stringTable[cursorX2];
            // Entry 49 replaces the title given by cursorX2 in modes 0 and 3.
            if (keyRepeatCounts[cellWidth] == 0 || keyRepeatCounts[cellWidth] == 3) {
                text = stringTable[49];
            }

            graphics.setColor(16772710);
            textColor = 3158064;
            drawText(1025, text, 120, 19, 17);
        }

    }

    private static String encodeScores() {
        // Each of the ten rows fills the template's arguments 1, 2 and 3 with rank, name and
        // score. A null name becomes the text "null" through string concatenation.
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 10; ++i) {
            String text = stringTable[51];
            text = replaceArg(text, enemyIds[i + 10] + "", 1);
            text = replaceArg(text, enemyNames[i] + "", 2);
            text = replaceArg(text, enemyIds[i] + "", 3);
            buffer.append(text);
        }

        String record = buffer.toString();
        return record;
    }

    private static String readPlayerName() {
        // Returns the empty string when there is no record or the read fails.
        String name = "";
        byte[] data;
        if ((data = readRecord("hsname")) != null) {
            try {
                bytesIn = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(bytesIn);
                name = dataInput.readUTF();
                bytesIn = null;
                dataInput = null;
            } catch (Exception ignored) {
            }
        }

        return name;
    }

    private static void writePlayerName(String name) {
        try {
            bytesOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(bytesOut)).writeUTF(name);
            byte[] data = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            writeRecord("hsname", data);
        } catch (Exception ignored) {
        }

    }

    private static void drawNameEntry() {
        for(int y = 0; y < 307; y += 26) {
            for(int x = 0; x < 240; x += 26) {
                drawFrame(20, x, y, 20, 0);
            }
        }

        // The box is centred on x 120, and the text starts 3 pixels inside it. A width of 100
        // gives boxX 70 and text x 73. Widths over 238 are capped, so the box starts at 1 and the
        // text at 3.
        int boxWidth = langId;
        int x = 120 - (boxWidth >> 1) + 3;
        if (boxWidth > 238) {
            boxWidth = 238;
            x = 3;
        }

        int listHeight = getFontHeight(0);
        int boxX = 120 - (boxWidth >> 1);
        String labelText = stringTable[31];
        String text = messageText;
        String score = extraScore + "";
        graphics.setColor(540784);
        drawText(0, labelText, 120, 19, 17);
        // The box sits one line plus an eighth of a line below the title at y 19, but never higher
        // than y 140.
        int boxY = listHeight + 19 + (listHeight >> 3);
        if (boxY < 140) {
            boxY = 140;
        }

        // Centres one text line in the 26-pixel box.
        int y = boxY + 13 - (listHeight >> 1);
        graphics.setColor(16777079);
        graphics.fillRect(boxX, boxY, boxWidth - 1, 26);
        graphics.setColor(4737088);
        graphics.drawRect(boxX, boxY, boxWidth - 1, 26);
        graphics.setColor(540784);
        drawText(0, text, x, y, 20);
        String tail = messageText;
        int textLength = tail.length();
        int cursorWidth;
        // Blinking underscore cursor after the name, or underline under the last character.
        if (textLength < 8 && (textLength <= 0 || clearOnNextKey || currentTime - lastBlink > 1000)) {
            cursorWidth = textWidth(0, "_");
        } else {
            // The last character is cut off so that the underline starts at the width of the rest.
            // For "ABC" the line runs under "C", starting at the width of "AB".
            cursorWidth = textWidth(0, tail.substring(textLength - 1, textLength));
            tail = tail.substring(0, textLength - 1);
        }

        int cursorX = x + textWidth(0, tail);
        int cursorY = y + listHeight;
        graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeys(36, 34);
    }

    public GameScreen() {
        // Passing false to GameCanvas keeps key events delivered to the usual key methods.
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created on this Runnable but not started here. instance and midlet are
        // static, so the latest constructed screen replaces any earlier one.
        thread = new Thread(this);
    }
}
