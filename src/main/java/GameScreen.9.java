/*
 * Paints a game screen with static state from a canvas that can also run as a thread. setScene
 * picks one of four scenes: it sets the sprite ids the scene uses and swaps in that scene's frame
 * set. getTransition and getOffset turn a cell's type and index into small numbers. drawScene
 * builds one frame in layers: the scene's background and ground tiles, then its decorations, then
 * the slots of kinds 4, 1 and 6, then the player. The player's depth order depends on overlap
 * tests. After that come the bottom slots and the timed overlays. setScene has to run before
 * drawScene, because drawScene reads the sprite id fields that only setScene assigns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so all instances share one set of scene, cursor, slot and timing values.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Frame id for the check marks beside the kind-4 slot, and for the item carried while
     * f3Cancelled is set.
     */
    private static final int IDX_CHECK = 116;
    /**
     * Frame id drawn on any slot whose index appears in the first actionCount entries of
     * actionTypes.
     */
    private static final int IDX_X = 118;

    private static int[] imageRgb;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean hasTransparency;
    /**
     * The standard PNG chunk type names, held as raw bytes.
     */
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static int chunkOffset;
    private static boolean running = false;
    private static int textColor;
    private static Graphics screenGraphics = null;
    private static int currentTime;
    private static int frameCounter;
    private static boolean repaintNeeded;
    private static int menuSelection;
    /**
     * drawScene only reads entries 67, 318 and 319 of this table.
     */
    private static String[] stringTable = new String[322];
    private static boolean[] latches = new boolean[20];
    private static int interactionTimer = 0;
    private static Graphics graphics;
    private static boolean resourcesLoaded = false;
    private static boolean soundEnabled;
    private static int keyState;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int[] spriteOffsets;
    private static byte[] resourceData;
    private static int[] spriteSizes;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int heldCard;
    private static boolean f3Cancelled;
    private static int cursorFrame;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int currentTile;
    private static boolean tileActive;
    private static int emptySlot;
    private static int[] cellType;
    private static int[] cellIndex;
    private static int[] glyphFlags;
    private static int stackCount;
    private static int stackRow;
    private static int emptyMarker;
    private static int[] altarUnit;
    /**
     * Card shown on each of the three altar stands, or emptyMarker when the stand holds no card.
     */
    private static int[] altarPending;
    private static int[] altarDelay;
    private static int[] altarNextTime;
    private static int[] gateUnit;
    private static int[] gateHeld;
    private static int[] gateType;
    /**
     * Start time of each bottom slot's flame. damageTimers holds the matching end time, on the
     * same scale as gameTime.
     */
    private static int[] damageNumbers;
    private static int[] damageTimers;
    private static boolean active;
    private static int x2;
    private static int markCount;
    /**
     * Start and end of the kind-4 slot's time window. Its progress bar runs across this window,
     * and its check marks are timed from maxTime.
     */
    private static int minTime;
    private static int maxTime;
    private static boolean timerActive;
    private static int[] actionTypes;
    private static int actionCount;
    private static int bonusA2;
    private static int bonusB2;
    private static boolean hasActed;
    private static boolean bottomDrawn;
    /**
     * Index of the current scene. A negative value means no scene has been set yet, so the first
     * call to setScene frees nothing.
     */
    private static int lastMenuItem;
    private static int netTimeout;
    private static int avatarIcon;
    private static int badgeIcon;
    private static int headerIcon;
    private static int backgroundId;
    private static int bodyIcon;
    private static int netSeq;
    private static int bigIcon;
    private static int netWindow;
    private static boolean overlayHidden;
    /**
     * A negative value turns off the two-line prompt. Otherwise the prompt shows for 3000 from
     * this time.
     */
    private static int deadline;
    private static int gameTime;
    private static int sceneStartTime;
    private static String statusText;

    /**
     * Scans only the first actionCount entries, so stale values beyond that count are ignored.
     * With a count of zero the result is always false.
     */
    private static boolean containsId(int id) {
        for (int i = 0; i < actionCount; i++) {
            if (actionTypes[i] == id) {
                return true;
            }
        }
        return false;
    }

    // Switches the scene's sprite ids; frame sets of the old scene are freed on change
    private static void setScene(int newScene) {
        // An int flag: nonzero means the scene really changed, so the frame set for the new scene
        // must be loaded.
        int sceneChanged = 0;
        if (lastMenuItem != newScene) {
            sceneChanged = 1;
            // Any scene-relative timing restarts here, but only on a real change. Calling again
            // with the same scene keeps the old start time.
            sceneStartTime = currentTime;
            if (lastMenuItem >= 0) {
                // All four scene frame sets are released, not just the one that was loaded, and
                // the collector is asked to reclaim them before the new set loads.
                clearFrames(3);
                clearFrames(6);
                clearFrames(4);
                clearFrames(5);
                System.gc();
            }
        }
        // This is stored even for an unknown scene. In that case the default branch leaves the
        // sprite ids as they were and loads no frame set.
        lastMenuItem = newScene;
        switch (newScene) {
            case 0:
                netTimeout    = 330;
                headerIcon    = 331;
                avatarIcon    = 332;
                badgeIcon     = 333;
                backgroundId  = 334;
                bodyIcon      = 336;
                netSeq        = 335;
                bigIcon       = 339;
                netWindow     = 337;
                // Scene 0 uses frame set 3, scene 1 set 6, scene 2 set 5 and scene 3 set 4. The
                // set is loaded only when the scene changed.
                if (sceneChanged != 0) loadFrames(3);
                break;

            case 1:
                netTimeout    = 386;
                headerIcon    = 387;
                avatarIcon    = 388;
                badgeIcon     = 389;
                backgroundId  = 390;
                bodyIcon      = 392;
                netSeq        = 391;
                bigIcon       = 398;
                netWindow     = 402;
                if (sceneChanged != 0) loadFrames(6);
                break;

            case 2:
                netTimeout    = 368;
                headerIcon    = 369;
                avatarIcon    = 370;
                badgeIcon     = 371;
                backgroundId  = 372;
                bodyIcon      = 374;
                netSeq        = 373;
                bigIcon       = 380;
                netWindow     = 384;
                if (sceneChanged != 0) loadFrames(5);
                break;

            case 3:
                netTimeout    = 351;
                headerIcon    = 352;
                avatarIcon    = 353;
                badgeIcon     = 354;
                backgroundId  = 355;
                bodyIcon      = 357;
                netSeq        = 356;
                bigIcon       = 362;
                netWindow     = 366;
                if (sceneChanged != 0) loadFrames(4);
                break;

            default:
                break;
        }
    }

    /**
     * Types 1 and 2 map the same way: index 0 gives 2, index 1 gives 1, and any other index gives
     * 3. Types -1, 8, 9 and any unlisted type give -1.
     */
    private static int getTransition(int cell) {
        int type = cellType[cell];
        switch (type) {
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                if (cellIndex[cell] == 0) return 2;
                if (cellIndex[cell] == 1) return 1;
                return 3;
            case 2:
                if (cellIndex[cell] == 0) return 2;
                if (cellIndex[cell] == 1) return 1;
                return 3;
            case 3:
            case 4:
            case 5:
                return 4;
            case 6:
                return 0;
            case 7:
                return 2;
            case 8:
            case 9:
                return -1;
        }
        return -1;
    }

    /**
     * Type 0 counts down from 4 (index 1 gives 3). Type 3 counts up from 2 (index 1 gives 3).
     * Every other listed type gives a fixed value, and -1, 8, 9 or an unlisted type gives -1.
     */
    private static int getOffset(int cell) {
        int type = cellType[cell];
        switch (type) {
            case -1:
                return -1;
            case 0:
                return 5 - cellIndex[cell] - 1;
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 2 + cellIndex[cell];
            case 4:
                return 0;
            case 5:
                return 1;
            case 6:
                return 0;
            case 7:
                return 2;
            case 8:
            case 9:
                return -1;
        }
        return -1;
    }

    private static void drawScene() {
        // Height handed to drawSpeedGauge: 197 by default, 166 in scene 0.
        int sceneHeight = 276 - 79;
        // -- Sky / background per scene --
        if (lastMenuItem == 0) {
            graphics.setColor(0x85BCC4);
            graphics.fillRect(0, 0, 240, 276);
            sceneHeight = 276 - 110;
        } else if (lastMenuItem != 1) {
            if (lastMenuItem == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 103);
                for (int x = 0; x < 240; x += 26) {
                    drawFrame(377, x, 40, 36, 0);
                }
                drawFrame(379, 120, 58, 40, 0);
                drawFrame(379, 120, 58, 24, 5);
                drawFrame(379, 120, 58, 36, 4);
                drawFrame(379, 120, 58, 20, 2);
                drawFrame(378, 120, 58, 33, 0);
            } else {
                fillGradientBands(0, 0, 240, 103, 0, 262325, 24);
                for (int x = -64; x < 240; x += 84) {
                    drawFrame(360, x, 99, 36, 0);
                }
                for (int x = -88; x < 240; x += 84) {
                    drawFrame(361, x, 59, 36, 0);
                }
            }
        } else {
            fillGradientBands(0, 0, 240, 57, 6086635, 13301240, 8);
            // Sprites drift slowly across a 579px wide strip
            int cycle = 240 * 579;
            // The cycle is 138960 long, so x moves one pixel every 240 units of gameTime. At
            // gameTime 2400, x is 579*2400/138960 = 10. The product stays under 81 million and
            // fits in an int.
            int x = 579 * (gameTime % cycle) / cycle;
            drawFrame(397, x % 579, 46, 40, 0);
            // The gaps 61, 122, 91 and 122 add up to 396, so all five sprites fit inside one 579
            // wide strip. Each one wraps on its own through % 579.
            x += 61;
            drawFrame(397, x % 579, 48, 40, 0);
            x += 122;
            drawFrame(397, x % 579, 46, 40, 0);
            x += 91;
            drawFrame(397, x % 579, 44, 40, 0);
            x += 122;
            drawFrame(397, x % 579, 46, 40, 0);
        }
        // -- Ground tiles, shifted per row (down, then back up) --
        int yPos2   = 59;
        int dy      = 7;
        int sprW    = getFrameWidth(netSeq);
        int sprH    = getFrameHeight(netSeq);
        if (lastMenuItem == 3) dy = 5;
        // Scene 1 starts the first row at the frame width minus 10. Every other scene starts at
        // 59.
        if (lastMenuItem == 1) yPos2 = sprW - 10;
        int y;
        // Each row is filled leftward from yPos2 to 0, and each next row starts dy further right.
        // With a frame height of 20, the rows sit at 103, 123 and on to 263, and the loop ends
        // with y at 283.
        for (y = 103; y < 276; y += sprH) {
            for (int x = yPos2; x >= 0; x -= sprW) {
                drawFrame(netSeq, x, y, 24, 0);
            }
            yPos2 += dy;
        }
        // This undoes the last step so the second pass starts from the last row's start. In the
        // example above, 59 + 9*7 - 7 = 115.
        yPos2 -= dy;
        int yPos3 = 103 + getFrameHeight(netSeq);
        // The second pass walks y back up from where the first pass stopped, to one frame height
        // below 103. It fills rightward to 240 and moves the start back by dy per row.
        for (; y >= yPos3; y -= sprH) {
            for (int x = yPos2; x < 240; x += sprW) {
                drawFrame(netSeq, x, y, 36, 0);
            }
            yPos2 -= dy;
        }
        drawFrame(bodyIcon, 64, 103, 20, 0);
        drawSelector(true, false);
        drawSelector(true, true);
        // -- Scene decorations --
        if (lastMenuItem == 0) {
            drawGradientBox(214, 0, 32, 197, 8764612, 7973553, 8);
            graphics.setColor(7908018);
            graphics.drawLine(208, 0, 208, 103);
            for (int menuX = 208; menuX >= 0; menuX -= 38) {
                drawFrame(345, menuX, 103, 40, 0);
            }
            drawFrame(344, -14, 48, 20, 0);
            int i = -12;
            for (int rowY = 103; rowY < 247; rowY += 23) {
                drawFrame(343, i, rowY, 20, 0);
                i += 6;
            }
            drawFrame(347, 30, 60, 36, 0);
            drawFrame(349, 88, 30, 6, 0);
            drawFrame(349, 125, 34, 6, 0);
            drawFrame(350, 210, 55, 20, 0);
            drawFrame(348, 6, 43, 33, 0);
        } else if (lastMenuItem == 1) {
            drawFrame(394, -14, 103, 36, 0);
            for (int menuX = 27; menuX < 240; menuX += 35) {
                drawFrame(395, menuX, 103, 36, 0);
            }
            int i = -12;
            for (int rowY = 103; rowY < 247; rowY += 23) {
                drawFrame(393, i, rowY, 20, 0);
                i += 6;
            }
        } else if (lastMenuItem == 2) {
            drawFrame(375, 26, 107, 36, 0);
            for (int menuX = 51; menuX < 240; menuX += 40) {
                drawFrame(376, menuX, 107, 36, 0);
            }
        } else {
            drawFrame(358, 20, 107, 36, 0);
            for (int menuX = 37; menuX < 240; menuX += 11) {
                drawFrame(359, menuX, 107, 36, 0);
            }
        }
        drawFrame(avatarIcon, 183, 94, 20, 0);

        // -- Slot of kind 4 --
        int dmgSlot;
        // Drawn only when a kind-4 slot exists and isAvailable reports false. A claimed slot takes
        // its sprite from glyphFlags, an unclaimed one from x2.
        if ((dmgSlot = findSlot(4, 0)) != emptySlot && !isAvailable(dmgSlot)) {
            int dice;
            drawFrame(dice = lookupTileValue(4, isClaimed(dmgSlot) ? glyphFlags[dmgSlot] : x2, 4),
                    186, 78, 20, 0);
            if (timerActive) {
                // Progress is a fraction scaled to 256: halfway through the minTime..maxTime
                // window gives 128.
                drawProgressBar(185, 73, ((gameTime - minTime) << 8) / (maxTime - minTime));
            }
            if (dmgSlot == findCurrentSlot()) {
                // Values of 12 and above mean nothing is drawn for that bonus.
                if (bonusA2 < 12) drawFrame(8 + bonusA2, 189, 80, 3, 0);
                if (bonusB2 < 12) drawFrame(8 + bonusB2, 207, 92, 3, 0);
                showTopMarker();
            }
            if (markCount > 0) {
                int elapsed;
                // From 2200 after maxTime, every mark sits in its final place in two columns:
                // (198,98), (183,98), (202,106), (187,106) and so on. Even indexes step left by
                // 15, and odd indexes start a new row 8 lower.
                if ((elapsed = gameTime - maxTime) >= 2200) {
                    int markX = 198;
                    int markY = 98;
                    for (int i = 0; i < markCount; i++) {
                        drawFrame(IDX_CHECK, markX, markY, 20, 0);
                        if ((i & 1) == 0) {
                            markX -= 15;
                        } else {
                            markX = 202;
                            markY += 8;
                        }
                    }
                } else {
                    drawFrame(83 + x2, 186 + getFrameWidth(dice), 83, 24, 0);
                    if (elapsed > 1000) {
                        // Marks fly one by one to their place, 300ms each
                        elapsed -= 1000;
                        // The number of marks comes from the time, not from markCount: one more
                        // every 300, up to four before 2200. At elapsed 1450 the remainder is 450,
                        // so two marks show.
                        int shown = 1 + elapsed / 300;
                        int markX = 198;
                        int markY = 98;
                        for (int i = 0; i < shown; i++) {
                            if (i == shown - 1) {
                                elapsed %= 300;
                                // The newest mark slides from (190,94) to its slot over 300. For
                                // the second mark at remainder 150: x = 190 + (-7*150/300) = 187,
                                // y = 94 + 4*150/300 = 96.
                                markX = 190 + (markX - 190) * elapsed / 300;
                                markY = 94 + (markY - 94) * elapsed / 300;
                            }
                            drawFrame(IDX_CHECK, markX, markY, 20, 0);
                            if ((i & 1) == 0) {
                                markX -= 15;
                            } else {
                                markX = 202;
                                markY += 8;
                            }
                        }
                    }
                }
            }
            if (containsId(dmgSlot)) drawFrame(IDX_X, 200, 85, 3, 0);
            if (dmgSlot == findCurrentSlot()) showBottomMarker();
        }
        // The frame 90 beside the avatar and the badge use per-scene offsets: scene 2 shifts right
        // by 1, and scene 3 shifts left by 2 with the badge at 188.
        if (lastMenuItem == 2) {
            drawFrame(90, 183 + getFrameWidth(avatarIcon) + 1, 94 + getFrameHeight(avatarIcon), 40, 0);
            drawFrame(badgeIcon, 189, 137, 20, 0);
        } else if (lastMenuItem == 3) {
            drawFrame(90, 183 + getFrameWidth(avatarIcon) - 2, 94 + getFrameHeight(avatarIcon), 40, 0);
            drawFrame(badgeIcon, 188, 137, 20, 0);
        } else {
            drawFrame(90, 183 + getFrameWidth(avatarIcon), 94 + getFrameHeight(avatarIcon), 40, 0);
            drawFrame(badgeIcon, 195, 137, 20, 0);
        }

        // -- Altar slots (kind 1): stands and units --
        for (int i = 0; i < 3; i++) {
            int t2ix;
            if ((t2ix = findSlot(1, i)) != emptySlot && !isAvailable(t2ix)) {
                int unit = isClaimed(t2ix) ? glyphFlags[t2ix] : altarUnit[i];
                int tx = 64;
                if (i == 0) {
                    tx += 39;
                } else if (i == 2) {
                    tx += 78;
                }
                int unitSprite = lookupTileValue(1, unit, 4);
                drawFrame(netWindow, tx + 1, 119, 36, 0);
                drawFrame(netWindow + 1, tx + 10, 131, 36, 0);
                drawFrame(unitSprite, tx, 131, 36, 0);
                // The bar runs from altarDelay to altarNextTime, with the same 0 to 256 scale as
                // the kind-4 bar.
                if (isStateSet(i))
                    drawProgressBar(tx + 6, 67,
                            ((gameTime - altarDelay[i]) << 8)
                                    / (altarNextTime[i] - altarDelay[i]));
            }
        }
        // -- Altar slots: markers and pending cards --
        for (int i = 0; i < 3; i++) {
            int t2ix;
            if ((t2ix = findSlot(1, i)) != emptySlot && !isAvailable(t2ix)) {
                int tx = 64;
                if (i == 0) {
                    tx += 39;
                } else if (i == 2) {
                    tx += 78;
                }

                if (t2ix == findCurrentSlot()) {
                    if (bonusA2 < 12) drawFrame(8 + bonusA2, tx + 4, 68, 3, 0);
                    if (bonusB2 < 12) drawFrame(8 + bonusB2, tx + 37, 95, 3, 0);

                    showTopMarker();
                }

                if (altarPending[i] != emptyMarker) {
                    // Lift animation for 500ms after the item is ready
                    if (gameTime >= altarNextTime[i]
                            && gameTime < altarNextTime[i] + 500) {
                        // Over the 500 after the card is ready, it drops from 8 above its rest
                        // spot and 2 to the left of it. At 250 in, liftY = -4 and liftX = -1.
                        int liftY = -8 + 8 * (gameTime - altarNextTime[i]) / 500;
                        int liftX = -2 + 2 * (gameTime - altarNextTime[i]) / 500;
                        drawCardWithFrames(altarPending[i], tx + 22 + liftX, liftY + 110,
                                false, -1, false);
                        drawFrame(74 + altarUnit[i], tx + 4, 75, 20, 0);
                    } else {
                        drawCardWithFrames(altarPending[i], tx + 22, 110, false, -1, false);
                    }
                }

                if (containsId(t2ix)) drawFrame(IDX_X, tx + 18 + 2 + 1, 91, 3, 0);

                if (t2ix == findCurrentSlot()) showBottomMarker();
            }
        }

        // Scene 2 places this sprite 4 pixels further right than the other scenes.
        if (lastMenuItem == 2)
            drawFrame(netTimeout, 34, 94, 20, 0);
        else drawFrame(netTimeout, 30, 94, 20, 0);
        // -- Slot of kind 6 --
        if ((dmgSlot = findSlot(6, 0)) != emptySlot && !isAvailable(dmgSlot)) {
            if (dmgSlot == findCurrentSlot()) showTopMarker();

            drawFrame(91, 34, 74, 20, 0);
            if (active) {
                // Cycles through four frames, 92 to 95, changing every 200.
                drawFrame(92 + gameTime % 800 / 200, 40, 86, 20, 0);
            }

            if (containsId(dmgSlot)) {
                drawFrame(IDX_X, 48, 84, 3, 0);
            }

            if (dmgSlot == findCurrentSlot()) {
                if (bonusA2 < 12) drawFrame(8 + bonusA2, 37, 81, 3, 0);
                if (bonusB2 < 12) drawFrame(8 + bonusB2, 55, 98, 3, 0);
            }
        }

        // -- Player: drawn behind or in front of the background sprite --
        boolean overlap = false;
        // Fixed-point cursor to pixels: a value of 1<<18 gives 26 pixels right of 120.
        int checkX = 120 + (cursorPixelX * 26 >> 18);
        // The test needs the player's 23 pixel span to meet the background sprite's columns from
        // 119 on, and the player's point at cy+69 to sit above 140 plus half the sprite's height.
        // Only then is drawBannerFromTop moved after the player.
        if (checkX + 23 >= 119 && checkX < 119 + getFrameWidth(backgroundId)
                && 138 + (cursorPixelY * 26 >> 18) + 69 < 140 + (getFrameHeight(backgroundId) >> 1)) {
            overlap = true;
        }
        boolean cursorOnTexture = false;
        // On tile 5 while the tile is inactive, the player cards and banner are drawn after the
        // player rather than before.
        if (currentTile == 5 && !tileActive) cursorOnTexture = true;
        if (!cursorOnTexture) {
            drawPlayerCards();
            drawBanner();
        }
        if (!overlap) drawBannerFromTop();

        int cx = 120 + (cursorPixelX * 26 >> 18);
        int cy = 138 + (cursorPixelY * 26 >> 18);
        // If the stack's row top is above the player's foot line (cy+34), the selectors are drawn
        // now, behind the player. The same hasActed and bottomDrawn flags are checked again after
        // the player is drawn.
        if (stackRow < 4 && stackCount >= 1) {
            int rowTop = 88 + stackRow * 26;
            if (rowTop < cy + 34) {
                if (!hasActed) {
                    drawSelector(false, false);
                    showTopMarker();
                }
                if (rowTop + 26 < cy + 34 && !bottomDrawn) {
                    drawSelector(false, true);
                    showBottomMarker();
                }
            }
        }

        int frame = cursorFrame;
        // Frames facing away: the held item is drawn behind the body
        boolean flipped = false;
        if (frame >= 190 && frame <= 193 || frame >= 198 && frame <= 201) {
            flipped = true;
        }
        int cursorX = cx + 11 - (getFrameWidth(frame) >> 1);
        int cx1;
        int cy1;
        // Where the held item sits relative to the body frame: (22,22) for 198-201, (20,26) for
        // 194-197, and (-3,26) for all others.
        if (frame >= 198 && frame <= 201) {
            cx1 = 22;
            cy1 = 22;
        } else if (frame >= 194 && frame <= 197) {
            cx1 = 20;
            cy1 = 26;
        } else {
            cx1 = -3;
            cy1 = 26;
        }

        if (f3Cancelled) {
            // The carried check mark moves 2 pixels toward the body on either side.
            if (cx1 < 0) {
                cx1 += 2;
            } else {
                cx1 -= 2;
            }
            if (flipped) drawFrame(IDX_CHECK, cursorX + cx1, cy + cy1, 33, 0);
            // Carrying frames are the walking frame plus 16, for example 182 becomes 198. Frame
            // 180 maps to 189 instead. flipped was set from the frame before this change.
            if (frame == 180) {
                frame = 189;
            } else {
                frame += 16;
            }
            drawFrame(frame, cursorX, cy, 20, 0);
            if (!flipped) drawFrame(IDX_CHECK, cursorX + cx1, cy + cy1, 33, 0);
        } else if (heldCard != emptyMarker) {
            if (flipped) drawCardWithFrames(heldCard, cursorX + cx1, cy + cy1, false, -1, true);
            if (frame == 180) {
                frame = 189;
            } else {
                frame += 16;
            }
            drawFrame(frame, cursorX, cy, 20, 0);
            if (!flipped) drawCardWithFrames(heldCard, cursorX + cx1, cy + cy1, false, -1, true);
        } else {
            drawFrame(frame, cursorX, cy, 20, 0);
        }
        if (cursorOnTexture) {
            drawPlayerCards();
            drawBanner();
        }
        if (overlap) {
            drawBannerFromTop();
        }

        // The bottom slots come after the player, so they always cover it.
        drawFrame(headerIcon, 49, 197, 20, 0);
        // -- Bottom slots (kind 2) --
        for (int i = 0; i < 3; i++) {
            int t2ix;
            if ((t2ix = findSlot(2, i)) != emptySlot
                    && !isAvailable(t2ix)) {
                int unit = isClaimed(t2ix) ? glyphFlags[t2ix] : gateUnit[i];
                // Bottom slot i=1 sits at 87, i=0 at 131 and i=2 at 175.
                int tx = 87;
                if (i == 0) {
                    tx += 44;
                } else if (i == 2) {
                    tx += 88;
                }

                int dice;
                drawFrame(dice = lookupTileValue(2, unit, 4), tx, 198, 20, 0);

                if (t2ix == findCurrentSlot()) {
                    // The bonus frames show only when the slot holds no card.
                    if (gateHeld[i] == emptyMarker) {
                        if (bonusA2 < 12) drawFrame(8 + bonusA2, tx + 5, 210, 3, 0);
                        if (bonusB2 < 12) drawFrame(8 + bonusB2, tx + 30, 218, 3, 0);
                    }

                    showTopMarker();
                }

                if (gateHeld[i] != emptyMarker) {
                    drawCardWithFrames(gateHeld[i], tx + 23, 219, false, -1, false);
                }

                if (isActiveKind(i)) {
                    drawProgressBar(tx + 10, 222,
                            ((gameTime - damageNumbers[i]) << 8)
                                    / (damageTimers[i] - damageNumbers[i]));
                }

                // Flames: ramp up, steady loop, then die out after the end time
                if (isActiveKind(i)
                        || (gateHeld[i] != emptyMarker
                                && gameTime - damageTimers[i] < 500)) {
                    int dmgType = gateType[i];
                    int foeX = tx + getFrameWidth(dice) - 1;
                    int foeY = 198 + (getFrameHeight(dice) << 1) / 3;

                    int elapsed = gameTime - damageNumbers[i];
                    int elapsed2 = gameTime - damageTimers[i];
                    int foeIdx;
                    // The ramp is checked first: frames 0 to 4 over the first 500. After the end
                    // time it falls back, for example elapsed2 120 gives (500-120)/100 = 3.
                    // Between the two it alternates frames 5 and 6 every 200.
                    if (elapsed >= 0 && elapsed < 500) {
                        foeIdx = elapsed / 100;
                    } else if (elapsed2 >= 0 && elapsed2 < 500) {
                        foeIdx = (500 - elapsed2) / 100;
                    } else {
                        foeIdx = 5 + (elapsed + 100) % 400 / 200;
                    }

                    drawFrame(96 + foeIdx, foeX, foeY, 40, 0);

                    // The extra effect shows only after the ramp and before the end time. Each
                    // gateType owns two blinking frames, for example type 1 gives 105 and 106.
                    if (elapsed > 500 && elapsed2 <= 0) {
                        drawFrame(103 + dmgType * 2 + elapsed % 400 / 200, foeX - 23,
                                foeY - 26, 17, 0);
                    }
                }

                if (containsId(t2ix))
                    drawFrame(IDX_X, tx + 22 + 2, 206, 3, 0);

                if (t2ix == findCurrentSlot()) showBottomMarker();
            }
        }

        if (!hasActed) {
            boolean playerTurn = false;
            int tslot;
            // The top selector is held back when the current slot is a type-0 cell whose row
            // isRowActive reports as active.
            if ((tslot = findCurrentSlot()) != emptySlot
                    && cellType[tslot] == 0
                    && isRowActive(cellIndex[tslot])) playerTurn = true;
            if (!playerTurn) {
                drawSelector(false, false);
                showTopMarker();
            }
        }

        if (!bottomDrawn) {
            drawSelector(false, true);
            showBottomMarker();
        }

        // -- Overlays: title banner, gauge and timed prompt --
        if (!overlayHidden) {
            boolean summoned = false;
            if (deadline >= 0 && gameTime < deadline + 3000) {
                summoned = true;
            }

            // When cameraTargetY >= cameraTargetX, the difference X-Y is zero or negative. Above
            // -1000 it moves the gauge up to 39 pixels, for example -500 gives -20.
            if (cameraTargetY >= cameraTargetX) {
                int bannerOffset = 0;
                if (cameraTargetX - cameraTargetY > -1000) {
                    drawSpeedGauge(sceneHeight, (cameraTargetX - cameraTargetY) * 40 / 1000);
                } else if (!summoned) {
                    int h = getFontHeight(1024) + 8;
                    // The banner for string 67 slides down as the difference runs from -1000 to
                    // -2000. At -1000 it is hidden by its full height h, at -1500 with h 20 it is
                    // hidden by 10, and from -2000 on it shows in full.
                    if (cameraTargetX - cameraTargetY > -2000) {
                        bannerOffset = (2000 + (cameraTargetX - cameraTargetY)) * h / 1000;
                    }
                    int w = textWidth(1024, stringTable[67]);
                    int rx = 120 - (w >> 1);
                    int ry = 4 - bannerOffset;

                    graphics.setColor(16767557);
                    graphics.fillRect(rx - 3, -bannerOffset, w + 6, h);
                    graphics.setColor(8388608);
                    graphics.drawRect(rx - 3, -bannerOffset, w + 6, h - 1);

                    textColor = 16764960;
                    graphics.setColor(8388608);
                    drawText(1024, stringTable[67], rx, ry, 20);
                }
            } else {
                int gaugeOffset = 0;
                // Below 1000 the gauge is pulled up: cameraTargetY 250 gives -(750*40)/1000 = -30.
                // From 1000 on the offset is zero.
                if (cameraTargetY < 1000) {
                    gaugeOffset = -((1000 - cameraTargetY) * 40) / 1000;
                }
                drawSpeedGauge(sceneHeight, gaugeOffset);
            }

            if (summoned) {
                int backceil = textWidth(1024, stringTable[318]);
                int nextfr9 = textWidth(1024, stringTable[319]);
                // The box is 5/4 the width of the wider of strings 318 and 319, and two font lines
                // tall.
                int boxW = backceil >= nextfr9 ? backceil : nextfr9;

                int off = 2 * getFontHeight(1024);
                drawDialogBox(120, off >> 1, boxW * 5 / 4, off);

                textColor = 16776192;
                graphics.setColor(1014754);
                drawText(1024, stringTable[318], 120, 0, 17);
                drawText(1024, stringTable[319], 120, getFontHeight(1024), 17);

                int w = textWidth(1024, stringTable[319]);
                // Frame 120 is drawn on both sides of the second line, 4 pixels beyond its half
                // width from x 120.
                drawFrame(120, 120 - w / 2 - 4, getFontHeight(0), 24, 0);
                drawFrame(120, 120 + w / 2 + 4, getFontHeight(0), 20, 0);
            }
        }
    }
}
