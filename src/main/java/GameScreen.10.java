/*
 * Draws the playing field of a MIDP GameCanvas kitchen game: a cursor frame around a grid cell,
 * customer lanes with order bubbles, a counter, two cookers, a thrown dish, progress bars and
 * gradient fills. Every position comes from one cell formula, where x is 23 + row*6 + row*col/2 +
 * col*39 and y is 88 + row*26. All methods read shared static state: gameTime, cursorRow and
 * cursorCol, the per-slot arrays and graphics. Station drawers draw the top of the cursor before
 * an object's contents and the bottom after them, and set cursorTopDrawn and cursorBottomDrawn to
 * record this. isVisible changes state as well as answering: once the blink ends, it clears the
 * slot's appearing flag and spawns particles.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] rgbData;
    private static int rgbWidth;
    private static int rgbHeight;
    private static byte[] iendChunk = "IEND".getBytes();
    private static int loadStep;
    private static int loadTotal;
    private static boolean loadDone = false;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Graphics screenGraphics = null;
    private static boolean[] keyPressed = new boolean[20];
    private static int keyRepeat = 0;
    private static Graphics graphics;
    private static boolean paused = false;
    private static boolean soundEnabled;
    private static int level;
    private static int score;
    private static int highScore;
    private static int lives;
    private static int money;
    private static int targetMoney;
    private static int[] levelScores;
    private static String[] texts = new String[150];
    private static byte[] resourceData;
    /**
     * One blink clock shared by every slot whose appearing flag is set; isVisible reads it in
     * 1000-unit phases.
     */
    private static int blinkTime;
    private static int playerSprite;
    /**
     * Entries 10 and 11 give the start offset of a thrown dish relative to 120,138.
     */
    private static short[] playerOffsets;
    /**
     * Value getSlotAt returns when no slot occupies a grid position.
     */
    private static int noSlot;
    private static int[] slotTypes;
    /**
     * True while a slot is still blinking in; isVisible clears it once blinkTime reaches 3000.
     */
    private static boolean[] appearing;
    /**
     * Image a cooker shows during the hidden phases of its blink; -1 means the slot blinks out
     * entirely instead.
     */
    private static int[] previousImage;
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Dish index meaning "nothing"; cookers and the thrown dish compare against it before drawing.
     */
    private static int emptyDish;
    /**
     * Two entries per dish (index dish*2 + layer), -1 ending the stack; dishPartVariants and
     * dishToppings use the same indexing.
     */
    private static int[] dishParts;
    private static int[] dishPartVariants;
    private static int[] dishToppings;
    /**
     * Cookers and lanes are indexed in parallel arrays: two cookers and four lanes.
     */
    private static int[] cookerStates;
    private static int[] cookerDishes;
    private static int[] cookStartTimes;
    private static int[] cookEndTimes;
    private static int throwStartTime;
    private static int thrownDish;
    private static int counterDish;
    private static int[] laneTypes;
    private static int[] laneStates;
    private static int[] laneStartTimes;
    private static int[] laneStateTimes;
    private static int[] laneEndTimes;
    private static int[] laneDishes;
    /**
     * Eight shorts per type; entry 7 is the type's sprite, or -1 when the type borrows another
     * type's sprite.
     */
    private static short[] typeTable;
    /**
     * Pixel amount by which every cursor corner is pushed outward, so a changing value makes the
     * frame pulse.
     */
    private static int cursorBounce;
    /**
     * Sparkle frame counters; frames 0..11 draw sprites 8..19 and larger values hide the sparkle.
     */
    private static int selectFrameA;
    private static int selectFrameB;
    /**
     * Set by the cursor drawers so the caller can tell which parts of the frame have already been
     * drawn.
     */
    private static boolean cursorTopDrawn;
    private static boolean cursorBottomDrawn;
    private static int counterSprite;
    private static int cursorSprite;
    private static int frameCount;
    /**
     * Cursor drawing is skipped only when both this and cursorOff are set.
     */
    private static boolean cursorDisabled;
    private static boolean cursorOff;
    private static int gameTime;
    private static int frameInterval;
    private static String statusText;

    /**
     * Draws the left and right edges of the cursor for the selected cell. Each cell has a style:
     * style 1 covers columns 1..3 in rows 0, 1 and 3, columns 1 and 3 in row 2, and column 2 of
     * row 2 on a narrow call. Every other cell is style 2. A narrow call draws only style 1 with
     * cursorSprite frames, and a wide call only style 2 with sprites 140..143. For example, the
     * counter cell (row 2, col 2) is style 2 on a wide call, which drawCounter uses.
     */
    private static void drawCursorSides(boolean narrow, boolean bottom) {
        if (cursorDisabled && cursorOff) {
            return;
        }
        // Top-left corner of the cell; for row 2, col 2 this is 23+12+2+78 = 115 and 88+52 = 140,
        // which matches the counter image at 119,140.
        int x = 23 + cursorRow * 6 + cursorRow * cursorCol / 2 + cursorCol * 39;
        int y = 88 + cursorRow * 26;
        int style;
        if (cursorCol >= 1 && cursorCol <= 3) {
            if (cursorRow != 3 && cursorRow != 1 && cursorRow != 0) {
                if (cursorRow == 2) {
                    if (cursorCol == 2) {
                        style = 2 - (narrow ? 1 : 0);
                    } else {
                        style = 1;
                    }
                } else {
                    style = 2;
                }
            } else {
                style = 1;
            }
        } else {
            style = 2;
        }
        if (narrow && style != 1) {
            return;
        }
        if (!narrow && style == 1) {
            return;
        }
        int selected = getSelectedSlot();
        int slotType = selected >= 0 ? slotTypes[selected] : -1;
        // Selected slots of types 2, 3 and 4 get no side edges; with no selection slotType is -1,
        // so the edges are drawn.
        if (slotType != 2 && slotType != 4 && slotType != 3) {
            // Style 2 edges sit 2 px down and 1 px left; style 1 edges sit 17 px down. In both
            // styles the right edge is 42 px to the right, anchored on its right side.
            int offsetY = style == 2 ? 2 : 17;
            int shift = 0;
            if (style == 2) {
                shift = 1;
            }
            int offsetX = 0 - shift;
            if (!bottom) {
                // Row 1, column 4 gets no top side edges, but a bottom call still draws them
                // there.
                if (cursorRow != 1 || cursorCol != 4) {
                    if (style == 1) {
                        drawImage(cursorSprite, x + offsetX - cursorBounce, y + offsetY - cursorBounce, 20, 0);
                        drawImage(cursorSprite + 1, x + offsetX + cursorBounce + 42, y + offsetY - cursorBounce, 24, 0);
                        return;
                    }
                    drawImage(140, x + offsetX - cursorBounce, y + offsetY - cursorBounce, 20, 0);
                    drawImage(141, x + offsetX + cursorBounce + 42, y + offsetY - cursorBounce, 24, 0);
                }
                return;
            }
            // The bottom edges use the top-left of the row below, which is this cell's bottom
            // edge, and are anchored at the bottom so they grow upward.
            int belowX = 23 + (cursorRow + 1) * 6 + (cursorRow + 1) * cursorCol / 2 + cursorCol * 39;
            int belowY = 88 + (cursorRow + 1) * 26;
            if (style == 1) {
                drawImage(cursorSprite + 2, belowX + offsetX - cursorBounce - 1, belowY + offsetY + cursorBounce, 36, 0);
                drawImage(cursorSprite + 3, belowX + offsetX + cursorBounce + 42, belowY + offsetY + cursorBounce, 40, 0);
                return;
            }
            drawImage(142, belowX + offsetX - cursorBounce, belowY + offsetY + cursorBounce, 36, 0);
            drawImage(143, belowX + offsetX + cursorBounce + 42, belowY + offsetY + cursorBounce, 40, 0);
        }
    }

    private static void drawCursorTop() {
        if (cursorDisabled && cursorOff) {
            return;
        }
        drawCursorTopCorners(true);
    }

    private static void drawCursorTopCorners(boolean withPointer) {
        if (cursorDisabled && cursorOff) {
            return;
        }
        // The right corner uses the left x of the next column, so the frame spans exactly one
        // cell; the bounce moves both corners outward and up.
        drawImage(136, 23 + cursorRow * 6 + cursorRow * cursorCol / 2 + cursorCol * 39 - cursorBounce, 88 + cursorRow * 26 - cursorBounce, 20, 0);
        drawImage(137, 23 + cursorRow * 6 + cursorRow * (cursorCol + 1) / 2 + (cursorCol + 1) * 39 + cursorBounce, 88 + cursorRow * 26 - cursorBounce, 24, 0);
        if (withPointer) {
            drawPointer();
        }
        cursorTopDrawn = true;
    }

    private static void drawCursorBottom() {
        if (cursorDisabled && cursorOff) {
            return;
        }
        // Same horizontal span as the top corners, but taken at row+1 and moved downward by the
        // bounce.
        drawImage(138, 23 + (cursorRow + 1) * 6 + (cursorRow + 1) * cursorCol / 2 + cursorCol * 39 - cursorBounce, 88 + (cursorRow + 1) * 26 + cursorBounce, 36, 0);
        drawImage(139, 23 + (cursorRow + 1) * 6 + (cursorRow + 1) * (cursorCol + 1) / 2 + (cursorCol + 1) * 39 + cursorBounce, 88 + (cursorRow + 1) * 26 + cursorBounce, 40, 0);
        cursorBottomDrawn = true;
    }

    private static void drawPointer() {
        if (cursorDisabled && cursorOff) {
            return;
        }
        int offsetX = 12;
        int offsetY = 8;
        // In column 0 the pointer moves to 4,-8 from the cell corner instead of 12,8, so it sits
        // above the cell.
        if (cursorCol == 0) {
            offsetX -= 8;
            offsetY -= 16;
        }
        drawImage(125, 23 + cursorRow * 6 + cursorRow * cursorCol / 2 + cursorCol * 39 + offsetX, 88 + cursorRow * 26 + offsetY, 40, 0);
    }

    // Blinks a newly appearing slot; once the blink is over, bursts particles and shows it for good.
    private static boolean isVisible(int slot) {
        if (!appearing[slot]) {
            return true;
        }
        // blinkTime is global, so slots that start appearing at different moments still blink in
        // step.
        int time = blinkTime;
        // When frames are slow (frameInterval above 150), the first two seconds simply alternate
        // on frame parity instead of using the timed windows below.
        if (frameInterval > 150 && blinkTime < 2000) {
            boolean visible = false;
            if (frameCount % 2 == 0) {
                visible = true;
            }
            return visible;
        }
        if (time < 1000) {
            boolean visible = false;
            // First phase: shown only in 250..500 and 750..1000, which is two slow flashes.
            if (time > 250 && time < 500 || time > 750 && time < 1000) {
                visible = true;
            }
            return visible;
        }
        if (blinkTime < 2000) {
            time -= 1000;
            boolean visible = false;
            // Second phase: the period is halved, so the slot shows in the second half of each
            // 250-unit block.
            if (time > 125 && time < 250 || time > 375 && time < 500 || time > 625 && time < 750 || time > 875 && time < 1000) {
                visible = true;
            }
            return visible;
        }
        if (blinkTime < 3000) {
            boolean visible = false;
            // Third phase: toggles every 100 units, so it is shown for 100..199, 300..399 and so
            // on.
            if (blinkTime / 100 % 2 == 1) {
                visible = true;
            }
            return visible;
        }
        // Clearing the flag makes every later call return true at the top, so the particle burst
        // runs only once. isBlinkedOut and showsPrevious call this method, so whichever drawing
        // check runs first after 3000 triggers the burst.
        appearing[slot] = false;
        int centerX = 23 + getSlotRow(slot) * 6 + getSlotRow(slot) * getSlotCol(slot) / 2 + getSlotCol(slot) * 39 + 19;
        int centerY = 88 + getSlotRow(slot) * 26 + 13;
        for (int n = 0; n < 10; n++) {
            // Picks a speed, splits it into an across part and an along part with Pythagoras
            // (along is halved, across is scaled by 8), then picks the two signs from bits 1 and 0
            // of a single random value.
            int speed = 80 + nextRandom() % 60;
            int across = nextRandom() % speed;
            int along = isqrt(speed * speed - across * across) >> 1;
            int vx = across << 3;
            int signs;
            if (((signs = nextRandom()) & 2) == 0) {
                vx = -vx;
            }
            if ((signs & 1) == 0) {
                along = -along;
            }
            spawnParticle(centerX, centerY, vx, along, 3000, 8);
        }
        return true;
    }

    private static boolean isBlinkedOut(int slot) {
        boolean hidden = false;
        // The check short-circuits, so isVisible is reached only for appearing slots that have no
        // previous image.
        if (previousImage[slot] == -1 && appearing[slot] && !isVisible(slot)) {
            hidden = true;
        }
        return hidden;
    }

    private static boolean showsPrevious(int slot) {
        boolean previous = false;
        // Here the slot is not hidden during blink-off frames; it shows previousImage instead.
        if (appearing[slot] && previousImage[slot] != -1 && !isVisible(slot)) {
            previous = true;
        }
        return previous;
    }

    private static void drawLanes() {
        int selectedLane = -1;
        // Lane 3 maps to grid row 2 and lane 0 to row 5, so going from 3 down to 0 draws top to
        // bottom and lower customers overlap the ones above them.
        for (int lane = 3; lane >= 0; lane--) {
            int slot;
            if ((slot = getSlotAt(0, lane)) != noSlot) {
                if (laneStates[lane] != 0) {
                    // The customer is placed from the top-left of grid row 5-lane, column 0.
                    int laneX = 23 + (5 - lane) * 6;
                    int laneY = 88 + (5 - lane) * 26;
                    if (laneStates[lane] != 5 && laneStates[lane] != 6) {
                        int baseY = laneY - 12;
                        int baseX = laneX - 8;
                        int sprite;
                        // When the type has no sprite, the search moves to the next type, wraps
                        // after 39 to 0, and skips the swaying types 24..27.
                        if ((sprite = typeTable[(laneTypes[lane] << 3) + 7]) == -1) {
                            int type = laneTypes[lane];
                            // take the next type that has its own sprite, skipping 24..27
                            while (typeTable[(type << 3) + 7] == -1 || type >= 24 && type <= 27) {
                                if (++type > 39) {
                                    type = 0;
                                }
                            }
                            sprite = typeTable[(type << 3) + 7];
                        }
                        int remaining;
                        // A customer whose time has almost run out (remaining below 24) in a state
                        // below 4 uses the sprite two further on; state 2 uses the next sprite.
                        if ((remaining = getLaneRemaining(lane, gameTime)) < 24 && laneStates[lane] < 4) {
                            sprite += 2;
                        } else if (laneStates[lane] == 2) {
                            sprite++;
                        }
                        int drawY = baseY - getImageHeight(sprite) / 2;
                        int drawX;
                        // The sprite is right-aligned to baseX and pushed back to 0 if it would
                        // start off-screen.
                        if ((drawX = baseX - getImageWidth(sprite)) < 0) {
                            drawX = 0;
                        }
                        if (laneTypes[lane] >= 24 && laneTypes[lane] <= 27) {
                            // Types 24..27 bob on a triangle wave over 4000 units: sway is +4 at
                            // phase 0, falls to -4 at 2000, and is back at +4 at 4000.
                            int phase = gameTime % 4000;
                            int sway;
                            if (phase > 2000) {
                                sway = -4 + (phase - 2000 << 2) / 1000;
                            } else {
                                sway = -4 + (2000 - phase << 2) / 1000;
                            }
                            if (sway > 4) {
                                sway = 4;
                            }
                            if (sway < -4) {
                                sway = -4;
                            }
                            drawY += sway;
                        }
                        drawImage(sprite, drawX, drawY, 20, 0);
                    }
                    if (slot == getSelectedSlot()) {
                        // The pointer is left out whenever the bubble is visible, because
                        // drawBubble draws its own pointer.
                        drawCursorTopCorners(!showsBubble(lane));
                    }
                    if (laneStates[lane] != 6) {
                        // Midpoint of the cell one row above the lane row. For lane 0 (row 4):
                        // left is 47 and top is 192, so midX = 47 + (41>>1) = 67 and midY = 205.
                        int left = 23 + (5 - lane - 1) * 6;
                        int top;
                        int midY = (top = 88 + (5 - lane - 1) * 26) + (88 + (5 - lane) * 26 - top >> 1);
                        int midX = left + (23 + (5 - lane - 1) * 6 + (5 - lane - 1) / 2 + 39 - left >> 1);
                        if (laneStates[lane] == 4) {
                            // A served dish is shown until 1000 units before the lane's end time,
                            // then sprite 124 replaces it.
                            if (laneEndTimes[lane] - gameTime > 1000) {
                                drawDish(laneDishes[lane], midX + 5, midY + 15, false, -1, false);
                            } else {
                                drawImage(124, midX + 5, midY, 3, 0);
                            }
                            if (isMarked(slot)) {
                                drawImage(118, midX, midY, 20, 0);
                            }
                        } else if (laneStates[lane] == 5) {
                            drawImage(115, midX + 5, midY, 3, 0);
                            if (isMarked(slot)) {
                                drawImage(118, midX, midY, 20, 0);
                            }
                        }
                    }
                    if (slot == getSelectedSlot()) {
                        drawCursorBottom();
                    }
                }
                // Unselected bubbles are drawn inside the loop; the selected one is only
                // remembered here.
                if (showsBubble(lane)) {
                    if (slot == getSelectedSlot()) {
                        selectedLane = lane;
                    } else {
                        drawBubble(lane, false);
                    }
                }
            }
        }
        // the selected lane's bubble is drawn last so it stays on top
        if (selectedLane >= 0) {
            drawBubble(selectedLane, true);
        }
        // In column 1 the pointer is drawn again after all lanes, so no lane covers it.
        if (cursorCol == 1 && cursorRow > 0) {
            drawPointer();
        }
    }

    private static boolean showsBubble(int lane) {
        int state = laneStates[lane];
        boolean shows = false;
        if (state != 5 && state != 6 && state != 2) {
            shows = true;
        }
        return shows;
    }

    private static void drawBubble(int lane, boolean selected) {
        // A bubble appears for state 3, or for state 1 once 800 units have passed since
        // laneStateTimes; states 0, 2 and 4 fall through and draw nothing.
        if (laneStates[lane] == 3 || laneStates[lane] == 1 && gameTime > laneStateTimes[lane] + 800) {
            int left = 23 + (5 - lane - 1) * 6;
            int top = 88 + (5 - lane - 1) * 26;
            int midY = top + (88 + (5 - lane) * 26 - top >> 1);
            int x = left + (23 + (5 - lane - 1) * 6 + (5 - lane - 1) / 2 + 39 - left >> 1);
            // The bubble is raised 4 px per lane index, so bubbles of neighbouring lanes are
            // staggered.
            int y = midY - (lane << 2);
            int remaining = getLaneRemaining(lane, gameTime);
            int showGauge = 1;
            // Once remaining drops below 24, the gauge blinks with a period of 512 units and is
            // shown during the upper half of each period.
            if (remaining < 24) {
                int blink = 0;
                if (gameTime % 512 > 256) {
                    blink = 1;
                }
                showGauge = blink;
            }
            int slot = getSlotAt(0, lane);
            int pointerX;
            int pointerY;
            int bubbleSprite;
            int markX;
            int markY;
            if (selected) {
                pointerX = x - 13;
                pointerY = y - 22;
                bubbleSprite = 176;
                drawImage(176, x, y, 3, 0);
                if (showGauge != 0) {
                    // The gauge length grows as remaining falls: remaining 0 gives 63*255>>8 = 62
                    // px here and 44*255>>8 = 43 px for the small bubble.
                    drawGauge(x, y + 32, 63 * (255 - remaining) >> 8, 177);
                }
                markX = x + 40 - 4;
                markY = y - 31 + 4;
                x += 8;
            } else {
                pointerX = x - 8;
                pointerY = y - 16;
                bubbleSprite = 174;
                drawImage(174, x, y, 3, 0);
                if (showGauge != 0) {
                    drawGauge(x, y + 22, 44 * (255 - remaining) >> 8, 175);
                }
                markX = x + 27;
                markY = y - 22;
                x += 6;
            }
            // The clip is reset to the full 240x307 area so the bubble contents are not cut by a
            // clip left over from earlier drawing.
            setClip(0, 0, 240, 307);
            if (laneStates[lane] == 3) {
                // The dish sits 5/16 of the bubble height below its centre, and laneStartTimes
                // drives drawDish's layer-by-layer reveal.
                drawDish(laneDishes[lane], x, y + getImageHeight(bubbleSprite) * 5 / 16, selected, laneStartTimes[lane], false);
            } else if (laneStates[lane] == 1) {
                if (selected) {
                    drawImage(179, x, y, 3, 0);
                } else {
                    drawImage(178, x, y, 3, 0);
                }
            }
            if (slot == getSelectedSlot()) {
                drawImage(125, pointerX, pointerY, 40, 0);
                // The bubble's pointer counts as the top of the cursor.
                cursorTopDrawn = true;
            }
            if (isMarked(slot)) {
                drawImage(118, markX, markY, 24, 0);
            }
        }
    }

    // Draws a dish from the bottom up; with a start time its layers appear one per second.
    private static void drawDish(int dish, int x, int y, boolean large, int startTime, boolean withPlate) {
        // Each layer's variant, each topping, and each next layer waits for revealTime, which
        // advances by 1000 at every step. With startTime 0: the bottom layer shows at once, its
        // variant after 1000, its topping after 2000, and the second layer at 3000.
        int revealTime = startTime + 1000;
        if (withPlate) {
            drawImage(117, x, y + 3, 33, 0);
        }
        for (int layer = 0; layer < 2; layer++) {
            int part;
            // -1 ends the stack, so a single-part dish draws one layer and skips the rest.
            if ((part = dishParts[(dish << 1) + layer]) == -1) {
                return;
            }
            int base;
            if (layer == 0) {
                if (large) {
                    base = 222;
                } else {
                    base = 223;
                }
            } else if (layer == 1) {
                if (large) {
                    base = 223;
                } else {
                    base = 224;
                }
            } else {
                base = layer + 224;
            }
            // There are 15 sprites per part and the variants step by 3. For example, part 1 at
            // layer 0 small is 223 + 15 = 238, which is remapped to sprite 24 below.
            int sprite = base + part * 15;
            int variant;
            if ((startTime < 0 || gameTime > revealTime) && (variant = dishPartVariants[(dish << 1) + layer]) != -1) {
                sprite += (variant + 1) * 3;
            }
            revealTime += 1000;
            // These particular computed numbers are redirected to low sprite ids.
            if (sprite == 238) {
                sprite = 24;
            } else if (sprite == 244) {
                sprite = 25;
            } else if (sprite == 222) {
                sprite = 22;
            } else if (sprite == 225) {
                sprite = 23;
            }
            drawImage(sprite, x, y, 33, 0);
            int topping;
            if ((topping = dishToppings[(dish << 1) + layer]) != -1) {
                if (startTime < 0 || gameTime > revealTime) {
                    int toppingBase;
                    if (large) {
                        toppingBase = 303;
                    } else {
                        toppingBase = 299;
                    }
                    int toppingSprite;
                    // The topping is drawn 2/3 of the layer height above the layer's bottom
                    // anchor; large base 303 plus topping 0 becomes sprite 26.
                    if ((toppingSprite = toppingBase + topping) == 303) {
                        toppingSprite = 26;
                    }
                    drawImage(toppingSprite, x, y - (getImageHeight(sprite) << 1) / 3, 33, 0);
                }
                revealTime += 1000;
            }
            // The next layer is raised by half of this layer's height, so the layers overlap.
            y -= getImageHeight(sprite) >> 1;
            // When revealing, the loop stops once the next step's time has not been reached yet; a
            // negative startTime draws everything.
            if (startTime >= 0 && gameTime < revealTime) {
                break;
            }
        }
    }

    private static void drawCounter() {
        drawImage(counterSprite, 119, 140, 20, 0);
        // Row 2, column 2 is the counter cell, so the wide side edges and the top are drawn under
        // the plate.
        if (cursorRow == 2 && cursorCol == 2) {
            drawCursorSides(false, false);
            drawCursorTop();
        }
        int slot;
        // Slot (7,0) is the counter's plate; during a blink-out frame nothing of it is drawn.
        if ((slot = getSlotAt(7, 0)) != noSlot && !isBlinkedOut(slot)) {
            drawImage(122, 126, 134, 20, 0);
            if (hasCounterDish()) {
                drawDish(counterDish, 141, 150, false, -1, false);
            }
            if (isMarked(slot)) {
                drawImage(118, 142, 142, 3, 0);
            }
            if (slot == getSelectedSlot()) {
                // The two sparkles run on separate counters, so each can be at a different frame
                // or hidden.
                if (selectFrameA < 12) {
                    drawImage(8 + selectFrameA, 129, 137, 3, 0);
                }
                if (selectFrameB < 12) {
                    drawImage(8 + selectFrameB, 151, 146, 3, 0);
                }
            }
        }
    }

    private static void drawCookers() {
        for (int cooker = 0; cooker < 2; cooker++) {
            int slot;
            if ((slot = getSlotAt(3, cooker)) != noSlot && !isBlinkedOut(slot)) {
                int x = 212;
                int y = 168;
                // Cooker 0 sits at 203,137, up and left of cooker 1 at 212,168.
                if (cooker == 0) {
                    y -= 31;
                    x -= 9;
                }
                // During a blink, the slot shows the image it had before instead of its current
                // state.
                int sprite = getStationSprite(3, showsPrevious(slot) ? previousImage[slot] : cookerStates[cooker], 4);
                drawImage(sprite, x, y, 20, 0);
                if (slot == getSelectedSlot()) {
                    // Sparkles are shown only on an empty selected cooker.
                    if (cookerDishes[cooker] == emptyDish) {
                        if (selectFrameA < 12) {
                            drawImage(8 + selectFrameA, x + 6, y + 5, 3, 0);
                        }
                        if (selectFrameB < 12) {
                            drawImage(8 + selectFrameB, x + 33, y + 27, 3, 0);
                        }
                    }
                    drawCursorTop();
                }
                if (cookerDishes[cooker] != emptyDish) {
                    drawDish(cookerDishes[cooker], x + 17, y + 20, false, -1, false);
                }
                if (isCooking(cooker)) {
                    // Elapsed time scaled to 0..256. For example, start 1000, end 5000, gameTime
                    // 3000 gives (2000<<8)/4000 = 128, which is a 12 px bar.
                    drawProgressBar(x + 4, y + 24, (gameTime - cookStartTimes[cooker] << 8) / (cookEndTimes[cooker] - cookStartTimes[cooker]));
                }
                if (isCooking(cooker) || cookerDishes[cooker] != emptyDish && gameTime - cookEndTimes[cooker] < 400) {
                    // x and y stay shifted after this block, so the mark drawn below follows the
                    // steam position whenever this block ran.
                    x += getImageWidth(sprite) / 2;
                    y -= getImageHeight(sprite) / 2 - 2;
                    int sinceStart = gameTime - cookStartTimes[cooker];
                    int sinceEnd = gameTime - cookEndTimes[cooker];
                    int frame;
                    // Steam frames 111..114: the first 400 units after start show 0 then 1; the
                    // 400 after the end count down from 2 to 0; between these, frames 2 and 3
                    // alternate every 200.
                    if (sinceStart >= 0 && sinceStart < 400) {
                        frame = sinceStart / 200;
                    } else if (sinceEnd >= 0 && sinceEnd < 400) {
                        frame = (400 - sinceEnd) / 200;
                    } else {
                        frame = 2 + sinceStart % 400 / 200;
                    }
                    drawImage(frame + 111, x, y, 17, 0);
                }
                if (isMarked(slot)) {
                    drawImage(118, x + 19 + 2, y + 15 - 4, 3, 0);
                }
                if (slot == getSelectedSlot()) {
                    drawCursorBottom();
                }
            }
        }
    }

    private static void drawThrow() {
        // A throw lasts 1000 units from throwStartTime; outside that window only the mark and
        // sparkles for slot (5,0) are drawn.
        if (gameTime >= throwStartTime && gameTime < throwStartTime + 1000) {
            int elapsed = gameTime - throwStartTime;
            int startX = 120 + playerOffsets[10];
            int startY = 138 + playerOffsets[11];
            int endX = 240;
            // Player sprites 198..201 start the throw 22 px right and down and land 10 px short of
            // the edge; other sprites start lower and land 6 px past it.
            if (playerSprite >= 198 && playerSprite <= 201) {
                startX += 22;
                startY += 22;
                endX -= 10;
            } else {
                startX -= 3;
                startY += 26;
                endX += 6;
            }
            // arc from the start point towards the right edge
            int dy = elapsed * (121 - startY) / 1000 + (elapsed * elapsed - elapsed * 1000 / 2) / 2000;
            int dx = (endX - startX) * elapsed / 1000;
            // The second term rises first and then falls: at elapsed 250 it is (62500-125000)/2000
            // = -31, it is 0 at 500, and 250 at 1000. The dish stops being drawn once it is more
            // than 20 px below y 121.
            if (dy <= 121 - startY + 20) {
                // A clip height of 137 hides the part of the dish that falls past y 137, and
                // sprite 89 is then drawn on top at the right edge.
                setClip(0, 0, 240, 137);
                if (thrownDish != emptyDish) {
                    drawDish(thrownDish, startX + dx, startY + dy, false, -1, false);
                } else {
                    drawImage(116, startX + dx, startY + dy, 3, 0);
                }
                setClip(0, 0, 240, 307);
                drawImage(89, 195, 137, 36, 0);
            }
        }
        int slot;
        // This runs whether or not a throw is in progress.
        if (isMarked(slot = getSlotAt(5, 0))) {
            drawImage(118, 213, 119, 3, 0);
        }
        if (slot == getSelectedSlot()) {
            if (selectFrameA < 12) {
                drawImage(8 + selectFrameA, 201, 117, 3, 0);
            }
            if (selectFrameB < 12) {
                drawImage(8 + selectFrameB, 221, 123, 3, 0);
            }
        }
    }

    // progress is 0..256
    private static void drawProgressBar(int x, int y, int progress) {
        drawImage(123, x, y, 20, 0);
        graphics.setColor(10482910);
        // A progress of 256 fills 25 px; a progress of 128 fills 12 px.
        graphics.fillRect(x + 1, y + 1, progress * 25 >> 8, 3);
    }

    // Fills a vertical gradient from topColor to bottomColor in the given number of bands.
    private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
        if (height <= 0) {
            return;
        }
        // The band count is clamped to 1..height, so each band is at least 1 px tall.
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > height) {
            steps = height;
        }
        // Integer division leaves a remainder, which the final band absorbs. For example, height
        // 100 with 3 steps gives two 33 px bands at weights 0 and 85, then a 34 px band in
        // bottomColor.
        int bandHeight = height / steps;
        int weightStep = 256 / steps;
        int bottom = y + height;
        int weight = 0;
        int step = 0;
        while (step < steps - 1) {
            // Red and blue are blended together through the 0xff00ff mask, and green is blended
            // separately. Each product is at most 255*256, so the channels never overlap; the
            // masks keep each channel's high byte and the final >>8 puts the channels back in
            // place.
            graphics.setColor(((topColor & 0xff00ff) * (256 - weight) + (bottomColor & 0xff00ff) * weight & ~0xff00ff
                    | (topColor & 0xff00) * (256 - weight) + (bottomColor & 0xff00) * weight & 0xff0000) >> 8);
            graphics.fillRect(x, y, width, bandHeight);
            step++;
            y += bandHeight;
            weight += weightStep;
        }
        // The last band is always exactly bottomColor and fills everything down to y + height.
        graphics.setColor(bottomColor);
        graphics.fillRect(x, y, width, bottom - y);
    }
}
