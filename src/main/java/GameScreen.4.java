/*
 * Draws every view of a game canvas from shared static state. paint does nothing unless
 * paintNeeded was set beforehand; it clears that flag, keeps the Graphics in arc for the drawing
 * helpers, and then picks exactly one view: paused, overlay, main menu, or an in-game screen
 * chosen by screenMode, introPage and dialog. gameTime drives the blinking, oscillating and
 * sliding effects, and scrollOffset shifts the card strip. suspend and paint hand control back and
 * forth through paused, paintDone and softKeysDirty. openUrl hands a URL to the platform and may
 * shut the MIDlet down.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static int chunkOffset;
    private static int chunkLength;
    /**
     * Chunk type names from the PNG format; being ASCII, each becomes four bytes under any default
     * encoding.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int readOffset;
    private static int readLimit;
    private static byte[][] resourceData;
    /**
     * In MIDP constants this is a proportional, bold, small font.
     */
    private static Font font = Font.getFont(64, 1, 8);
    private static int text_TextColor;
    private static int highlight = -1;
    private static int pressedKey = -1;
    private static int keyRepeat = 0;
    private static int cursor;
    private static int cursorMax;
    private static int listTop;
    private static int listSize;
    private static int selectedItem;
    private static boolean showLoadingText;
    private static int loadingDotCount;
    /**
     * Localised strings looked up by fixed index, such as 19 for the loading message and 147 to
     * 158 for level titles.
     */
    private static String[] TEXT = new String[322];
    /**
     * Holds the Graphics of the current paint call, so the draw helpers can only use it while
     * paint is running.
     */
    private static Graphics arc;
    private static boolean paintNeeded = false;
    private static boolean paintDone;
    private static boolean inGame;
    private static boolean paused;
    private static boolean needSetNum;
    private static boolean softKeysDirty;
    private static GameMidlet menu;
    private static GameScreen instance;
    private static int score;
    private static int bestScore;
    private static int moveCount;
    private static int comboCount;
    private static int scrollMax;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int textY;
    private static int textLineCount;
    private static int textIndex;
    private static int textScroll;
    private static boolean overlayShown;
    private static int popupStartTime;
    private static int loadingBlockEnd;
    private static int scrollOffset;
    private static int text_animCounter;
    private static int tileShiftY;
    private static int tileShiftX;
    private static int cardIndex;
    private static byte[] levelResults;
    private static int animateEvery;
    private static int sceneStartTime;
    private static int introNext;
    private static int introPage;
    private static int daylight;
    private static int toggled;
    private static int elementCount;
    private static boolean disableCounter;
    private static boolean disrupted;
    private static int frameStyle;
    private static int menu_defaultColor;
    private static int paintCount;
    private static int deg;
    private static boolean dialog;
    private static int scaleY;
    private static int elementToInfo;
    private static boolean full;
    private static int level;
    private static int screenMode;
    private static int gameTime;

    /**
     * highlight is reset on every call, even when the paintNeeded gate makes the rest of the
     * method return early.
     */
    public final void paint(Graphics g) {
        highlight = -1;
        if (!paintNeeded) {
            return;
        }
        paintNeeded = false;
        arc = g;

        if (paused) {
            if (showLoadingText) {
                // Loading message with one to three trailing dots
                String loadingText = TEXT[19];
                // Cycles through one to three dots: a loadingDotCount of 0 gives one dot, 2 gives
                // three, and 3 wraps back to one.
                for (int dot = 0; dot < 1 + loadingDotCount % 3; dot++) {
                    loadingText = new StringBuffer().append(loadingText).append('.').toString();
                }
                loadingDotCount++;
                // The box is sized from the text with all three dots, so it keeps one width as the
                // dots change; a 100 px text gives a 125 px box.
                int fullWidth = textWidth(0, new StringBuffer().append(TEXT[19]).append("...").toString());
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = font.getHeight();
                // The box is two lines tall and centred near y 153; with a 16 px font boxY is 153
                // - 8 - 16 = 129.
                int boxY = 153 - (height >> 1) - height;
                // The shadow is drawn first, one pixel left and two down, so the filled box then
                // covers all of it except an offset edge.
                arc.setColor(0);
                arc.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                arc.setColor(7446955);
                arc.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                arc.setColor(16777215);
                arc.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                // The x position comes from the full-width text, so the left edge stays put as
                // dots are added; anchor 36 is BOTTOM|LEFT.
                drawText(0, loadingText, 120 - (textWidth(0, new StringBuffer().append(TEXT[19]).append("...").toString()) >> 1), 153, 36);
                // Only one loading frame is drawn per request; later paused paints go to
                // suspended() until the flag is set again.
                showLoadingText = false;
            } else {
                suspended();
            }
        } else if (overlayShown) {
            drawOverlay();
        } else if (!inGame) {
            drawMainMenu();
        } else {
            paintCount++;

            if (screenMode != 0) {
                if (screenMode == 10) {
                    drawResultsScreen();
                } else if (screenMode == 7) {
                    drawOptionsScreen();
                } else if (screenMode == 6) {
                    // Scales scrollOffset down into pixels: 65536 * 26 >> 17 gives 13. The
                    // arithmetic shift rounds negative offsets down.
                    int t = scrollOffset * 26 >> 17;
                    // Once loading has finished in phase 1, all four cards are drawn 240 px apart,
                    // so the strip can scroll across them.
                    if (text_animCounter == 1 && gameTime >= loadingBlockEnd && loadingBlockEnd != -1) {
                        drawTilesFrom(-t);
                        drawCard(0, 120 - t);
                        drawCard(1, 120 - t + 240);
                        drawCard(2, 120 - t + 480);
                        drawCard(3, 120 - t + 720);
                        drawGround(-t);
                    } else if (text_animCounter == 2 && gameTime >= loadingBlockEnd) {
                        if (loadingBlockEnd != -1) {
                            drawTilesFrom(-t);
                            drawGround(-t);
                            drawCard(cardIndex, 120 - t + cardIndex * 240);
                            drawCard(cardIndex + 1, 120 - t + (cardIndex + 1) * 240);
                            drawStreakIcon(t);
                        } else {
                            drawTilesFrom(-t);
                            drawGround(-t);
                            drawCard(cardIndex + 1, 120);
                            drawStreakIcon(t);
                        }
                    } else {
                        drawTilesFrom(-t);
                        drawGround(-t);
                        drawCard(cardIndex, 120);
                        drawStreakIcon(t);
                    }

                    int shiftedY = tileShiftY - t;
                    // Adds an eighth of the distance from centre x 120: a shiftedY of 200 gives
                    // 10, so the frame is drawn at 210. Integer division truncates toward zero.
                    int slideAlpha = (shiftedY - 120) / 8;
                    drawFrame(328, shiftedY + slideAlpha, 306 - getFontHeight(1024) + 1, 33, 0);
                    int shiftedX = tileShiftX - t;
                    int slideAlpha2 = (shiftedX - 120) / 8;
                    drawFrame(329, shiftedX + slideAlpha2, 306 - getFontHeight(1024) + 1, 33, 0);
                    // Same frame drawn a second time, 50 px to the right of the one before.
                    drawFrame(329, shiftedX + slideAlpha2 + 49 + 1, 306 - getFontHeight(1024) + 1, 33, 0);

                    // The result popup for the previous level lasts 1800 ms from popupStartTime
                    // and only appears from level 2 onward.
                    if (level > 1 && gameTime < popupStartTime + 1800) {
                        // Blinks during the first 800 ms, then stays visible
                        boolean popupVisible = gameTime >= popupStartTime + 800 || (gameTime - popupStartTime) % 400 < 200;
                        if (popupVisible) {
                            // levelResults holds one byte per finished level, so level - 2 is the
                            // entry for the level just played; 0 and 1 pick their own texts and
                            // any other value picks TEXT[144].
                            byte popupStatus = levelResults[level - 2];
                            String popupText = popupStatus == 0 ? TEXT[146] : popupStatus == 1 ? TEXT[145] : TEXT[144];
                            int popupW = textWidth(1025, popupText);
                            int envh = getFontHeight(1025);
                            int popupY = getTopY(4);
                            // Rounds the height up to even so envh >> 1 is exact; 15 becomes 16
                            // and the box is 24 px tall.
                            if (envh % 2 == 1) {
                                envh++;
                            }
                            drawDialogBox(120, popupY, popupW * 5 >> 2, envh * 6 >> 2);
                            arc.setColor(1289471);
                            text_TextColor = 17370;
                            drawText(1025, popupText, 120, getTopY(4) - (envh >> 1), 17);
                        }
                    }

                    drawSoftKeys(35, 38);
                } else if (introPage != -1) {
                    // The soft keys and scroll arrows are only drawn once introNext is -1.
                    boolean showControls = introNext == -1;

                    if (introPage == 0) {
                        // The intro background falls into four bands of 12 levels each. The title
                        // index wraps every 12 levels: level 13 gives 147 and level 24 gives 158.
                        if (level > 36) {
                            arc.setColor(13434676);
                            arc.fillRect(0, 0, 240, 100);
                            fillGradientBands(0, 100, 240, 207, 13434676, 8577285, 24);
                            drawFrame(133, 0, 0, 20, 0);
                            arc.setColor(808375);
                            String levelText = TEXT[147 + (level - 1) % 12];
                            int drawTextX = 185;
                            int levelTextW = textWidth(0, levelText);
                            // Centred at 185 with anchor 17 (TOP|HCENTER); a 120 px title would
                            // reach 245, so it moves to x 178 and ends at 238.
                            if (185 + (levelTextW >> 1) > 238) {
                                drawTextX = 240 - (levelTextW >> 1) - 2;
                            }
                            drawText(0, levelText, drawTextX, 25, 17);
                        } else if (level > 24) {
                            fillGradientBands(0, 0, 240, 307, 12254767, 5826304, 24);
                            drawFrame(131, 240, 0, 24, 0);
                            arc.setColor(808375);
                            // Anchor 20 is TOP|LEFT, so this title starts at x 7.
                            drawText(0, TEXT[147 + (level - 1) % 12], 7, 17, 20);
                        } else if (level > 12) {
                            arc.setColor(11926064);
                            arc.fillRect(0, 0, 240, 307);
                            fillGradientBands(0, 69, 240, 238, 11926064, 14415931, 24);
                            drawFrame(132, 240, 0, 24, 0);
                            arc.setColor(808375);
                            drawText(0, TEXT[147 + (level - 1) % 12], 7, 34, 20);
                        } else {
                            arc.setColor(9830185);
                            arc.fillRect(0, 0, 240, 103);
                            fillGradientBands(0, 103, 240, 204, 9830185, 14415931, 24);
                            // Top band
                            arc.setColor(6881244);
                            arc.fillRect(0, 0, 240, 6);
                            arc.setColor(2537522);
                            arc.drawLine(0, 6, 240, 6);
                            drawFrame(134, 0, 0, 20, 0);
                            drawFrame(135, 101, 0, 20, 0);
                            arc.setColor(808375);
                            // Title card
                            String level_text = TEXT[147 + (level - 1) % 12];
                            int drawX_text = 170;
                            int level_textW = textWidth(0, level_text);
                            if (170 + (level_textW >> 1) > 238) {
                                drawX_text = 240 - (level_textW >> 1) - 2;
                            }
                            drawText(0, level_text, drawX_text, 34, 17);
                        }
                    } else {
                        drawBackground();
                    }

                    arc.setColor(808375);
                    drawWrappedLines(textIndex, textY, textLineCount, textScroll);

                    if (showControls) {
                        drawSoftKeys(35, 38);
                        // Each arrow is shown only while the text can still scroll in that
                        // direction.
                        drawScrollArrows(textScroll > 0, textScroll < scrollMax);
                    }
                } else {
                    // These effect flags are reset on every frame, before the scene is drawn.
                    disrupted = false;
                    disableCounter = false;
                    daylight = 0;
                    int elapsed = gameTime - sceneStartTime;
                    // After 10 s daylight steps through -1, 0, 1, 0 over each 1400 ms: phases 0 to
                    // 349 give -1, 350 to 699 give 0, 700 to 1049 give 1 and 1050 to 1399 give 0.
                    if (elapsed >= 10000) {
                        int phase = elapsed % 1400;
                        if (phase >= 700) {
                            daylight = 1 - (phase % 700 << 1) / 700;
                        } else {
                            daylight = (phase << 1) / 700 - 1;
                        }
                    }

                    // Counts from 0 to 23 over a 4000 ms cycle; at gameTime 1000 it is 6, which
                    // makes elementCount 12.
                    toggled = 12 * (gameTime % 4000) / 2000;
                    elementCount = (toggled + 6) % 24;

                    drawScene();
                    drawCards();
                    drawParticles();

                    if (frameStyle == 0) {
                        drawFrame(346, 0, 276, 36, 0);
                    }

                    // v9 is the x where the right margin starts, reduced for frame styles 2 and 3;
                    // v10 is the leftover width filled with gradients on both sides.
                    int v9 = getFrameWidth(menu_defaultColor) + 195;
                    if (frameStyle == 2) v9 -= 6;
                    if (frameStyle == 3) v9 -= 7;
                    int v10 = 240 - v9;

                    if (v10 > 0) {
                        drawGradientBox(v9, 0, v10, 307, 11534304, 1866838, v10);
                        drawGradientBox(0, 0, v10, 307, 1866838, 11534304, v10);
                        // Rounds an eighth of the margin down to an even number: 20 gives 4.
                        int v11 = v10 / 8 << 1;
                        drawGradientBox(v9, 0, v11, 307, 11534304, 1866838, v10);
                        drawGradientBox(v10 - v11, 0, v11, 307, 1866838, 11534304, v10);
                    }

                    drawMenuFrame();
                    drawPopups();

                    // drawScreen is skipped only when a full dialog covers it.
                    if (!dialog || !full) {
                        drawScreen();
                    }

                    if (dialog) {
                        if (full) {
                            drawDialogBox(dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1), dialogWidth, dialogHeight);
                            arc.setColor(344972);
                            drawWrappedLines(textIndex, textY, textLineCount, textScroll);
                        }

                        drawFrame(126, 237, 303, 40, 0);

                        boolean showHint = deg == 1 || deg == 5 || deg == 9 || deg == 10 || deg == 15 || deg == 19 || deg > 24;

                        // The hint waits until gameTime passes scaleY and is not drawn when
                        // elementToInfo equals animateEvery.
                        if (showHint && !full && gameTime > scaleY && elementToInfo != animateEvery) {
                            int row = getTransition(elementToInfo);
                            int col = getOffset(elementToInfo);
                            int hintX = 23 + col * 6 + col * (row + 1) / 2 + (row + 1) * 39;
                            int hintY = 88 + col * 26;
                            // Keeps the 24 px hint on screen by moving it to x 216, so that it
                            // ends at 240.
                            if (hintX + 24 > 240) {
                                hintX = 216;
                            }
                            drawFrame(128, hintX, hintY, 36, 0);
                        }

                        if (full) {
                            drawScrollArrows(textScroll > 0, textScroll < scrollMax);
                            drawSoftKeys(37, -1);
                        }
                    }

                    // Cleared here so the check below does not draw a second right soft key over
                    // this frame.
                    softKeysDirty = false;
                }
            }

            // Other views draw only the right soft key when it is flagged, as happens after
            // suspend returns.
            if (softKeysDirty) {
                softKeysDirty = false;
                drawSoftKeys(-1, 38);
            }
        }
        // Set on every call that gets past the gate, including paused frames, and read by suspend.
        paintDone = true;
    }

    /**
     * Returns at once unless paintDone is already set. Otherwise it switches to the paused view,
     * asks for a repaint and polls every 10 ms until paintDone is true, then clears paused and
     * marks the soft keys for a redraw.
     */
    private static void suspend() {
        if (!paintDone) return;
        needSetNum = false;
        paused = true;
        instance.refreshScreen();
        while (true) {
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
            if (paintDone) {
                paused = false;
                softKeysDirty = true;
                return;
            }
        }
    }

    /**
     * Returns true whenever platformRequest does not throw, and false if it does. The MIDlet is
     * destroyed only when the platform reports that it must exit before handling the request.
     */
    private static boolean openUrl(String url) {
        try {
            if (menu.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }
}
