/*
 * Draws HUD pieces and modal screens, and drives stage progress, enemy spawning and slot
 * placement, all through static methods that share static state. The drawing helpers paint into
 * the shared graphics object and a sprite-frame layer (drawFrame, getFrameWidth) and restore the
 * full 240 by 307 clip when they change it. enterScreen sets up a modal screen's kind, menu layout
 * and hold deadline. updateScreenTimeout closes timed screens or chains them, and drawScreen
 * renders whichever screen is current. updateStage advances stageIndex while exitPending is set,
 * and startStage resets the slot, altar, gate and card tables, after which spawnWave walks
 * effectBuffer entries on each spawn tick. tryAssignSlot places new cells or upgrades existing
 * ones within per-type capacities.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static void drawGradientBands(int x, int y, int width, int height, int fromColor,
            int toColor,
            int steps)
    {
        // A zero or negative width draws nothing.
        if(width <= 0)
            return;
        // steps is clamped to 1..width, so every band is at least one pixel wide.
        if(steps <= 0)
            steps = 1;
        if(steps > width)
            steps = width;
        // Example: width 100 and steps 8 give bandWidth 12 and blendStep 32. Seven bands cover 84
        // pixels with blend 0, 32 up to 192, and the final fill covers the last 16 pixels.
        int bandWidth = width / steps;
        int blendStep = 256 / steps;
        int right = x + width;
        int blend = 0;
        // The loop stops one band short, because the last band is drawn in toColor and stretched
        // to the right edge to absorb the remainder of the integer division.
        for(int band = 0; band < steps - 1; band++)
        {
            // mix the two colours by blend/256, red and blue in one pass, green in the other
            int color = ((fromColor & 0xff00ff) * (256 - blend) + (toColor & 0xff00ff) * blend & 0xff00ff00 | (fromColor & 0xff00) * (256 - blend) + (toColor & 0xff00) * blend & 0xff0000) >> 8;
            // In the packed mix, red and blue sit in 0xff00ff with an 8-bit gap between them, so
            // each product of up to 256 stays in its own field. Shifting right by 8 then divides
            // by 256.
            graphics.setColor(color);
            graphics.fillRect(x, 0, bandWidth, height);
            x += bandWidth;
            blend += blendStep;
        }

        graphics.setColor(toColor);
        // right - x is whatever width the earlier bands left, which is never less than bandWidth.
        graphics.fillRect(x, 0, right - x, height);
    }

    private static void drawGradientPanel(int x, int y, int width, int height, int fromColor, int toColor, int steps)
    {
        // The whole 240 by 307 area is clipped so the triangles are cut at the screen edges.
        setClipRect(0, 0, 240, 307);
        graphics.setColor(fromColor);
        // The top-left corner triangle is drawn in the pure start colour.
        fillTriangle(0, 0, 41, 0, 0, 52);
        // blend starts at 21 and rises by 21 for each of the ten bands, reaching 231 just before
        // the closing fill in toColor. edgeX and edgeY step by 40 and 51, about a sixth of 240 and
        // 307.
        int blend = 21;
        int edgeX = 40;
        int edgeY = 51;
        for(int band = 0; band < 10; band++)
        {
            int color = ((fromColor & 0xff00ff) * (256 - blend) + (toColor & 0xff00ff) * blend & 0xff00ff00 | (fromColor & 0xff00) * (256 - blend) + (toColor & 0xff00) * blend & 0xff0000) >> 8;
            graphics.setColor(color);
            fillTriangle(240, 0 - (240 - edgeX) * 307 / 240, 0 - (307 - edgeY) * 240 / 307, 307, 240, 307);
            edgeX += 40;
            edgeY += 51;
            blend += 21;
        }

        graphics.setColor(toColor);
        // The bottom-right corner triangle is drawn in the pure end colour.
        fillTriangle(edgeX, 307, 240, edgeY, 240, 307);
        setClipRect(0, 0, 240, 307);
    }

    /**
     * Sums the widths of the digit frames baseFrame+digit. Because of the do-while, 0 still counts
     * as one digit. For example, 305 measures frames for 5, 0 and 3.
     */
    private static int measureNumber(int value, int baseFrame)
    {
        int width = 0;
        do
        {
            width += getFrameWidth(baseFrame + value % 10);
        } while((value /= 10) > 0);
        return width;
    }

    private static void drawNumberLabel(int value, int x, int y, int baseFrame, int anchor, int suffixFrame)
    {
        int width = measureNumber(value, baseFrame);
        if(suffixFrame >= 0)
            width += getFrameWidth(suffixFrame);
        // anchor uses the MIDP Graphics bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
        // BOTTOM 32). Centred anchors move x right by half the width and left anchors by the full
        // width, so x ends at the right edge where drawing starts. Right anchors leave x
        // unchanged.
        if(anchor == 3 || anchor == 33 || anchor == 17)
            x += width >> 1;
        else
        if(anchor == 6 || anchor == 36 || anchor == 20)
            x += width;
        // Vertical-centre and bottom anchors move y up so that it marks the top, using the height
        // of the baseFrame frame.
        if(anchor == 3 || anchor == 6 || anchor == 10)
            y -= getFrameHeight(baseFrame) >> 1;
        else
        if(anchor == 33 || anchor == 36 || anchor == 40)
            y -= getFrameHeight(baseFrame);
        // digits are drawn from right to left
        do
        {
            // Each digit is drawn with anchor 24 (TOP|RIGHT) and x then moves left by its width.
            // With 42, the 2 is drawn first and the 4 goes to its left.
            drawFrame(baseFrame + value % 10, x, y, 24, 0);
            x -= getFrameWidth(baseFrame + value % 10);
        } while((value /= 10) > 0);
        // The suffix lands left of the highest digit, and its width was included in the anchor
        // shift above.
        if(suffixFrame >= 0)
            drawFrame(suffixFrame, x, y, 24, 0);
    }

    /**
     * The hand angle is cameraTargetY as a share of a full turn of cameraTargetX. A zero
     * cameraTargetX leaves the angle at 0.
     */
    private static void drawSpeedGauge(int x, int y)
    {
        drawFrame(313, x, y, 20, 0);
        int angle = 0;
        if(cameraTargetX != 0)
            angle = (cameraTargetY * 360) / cameraTargetX;
        // snap the hand to 15-degree steps
        int direction = 90 - (angle + 8) / 15 * 15;
        // Example: angle 40 gives (48/15)*15 = 45, so direction is 45. Angle 100 gives 105 and
        // then -15, which wraps to 345.
        if(direction < 0)
            direction += 360;
        int frame = -1;
        int transform = 0;
        // transform selects the quadrant: above 270 gives 1, 180 to 270 gives 2, and between 90
        // and 180 gives 3. Up to 90 it stays 0.
        if(direction > 270)
            transform = 1;
        else
        if(direction >= 180)
            transform = 2;
        else
        if(direction > 90)
            transform = 3;
        // The frame is chosen by the direction within its quadrant in 15-degree steps, and 90 and
        // 270 have a frame of their own. With 345, 345 % 90 = 75 gives frame 319.
        if(direction == 90 || direction == 270)
            frame = 320;
        else
        if(direction % 90 == 0)
            frame = 314;
        else
        if(direction % 90 == 15)
            frame = 315;
        else
        if(direction % 90 == 30)
            frame = 316;
        else
        if(direction % 90 == 45)
            frame = 317;
        else
        if(direction % 90 == 60)
            frame = 318;
        else
        if(direction % 90 == 75)
            frame = 319;
        // Per quadrant, the hand is nudged down and/or left by 10 pixels so the mirrored frames
        // stay on the dial.
        if(direction == 0 || direction >= 270)
            y += 10;
        else
        if(direction >= 180)
        {
            y += 10;
            x -= 10;
        } else
        if(direction > 90)
            x -= 10;
        drawFrame(frame, x + 20 - 2, y + 8, 20, transform);
    }

    /**
     * Clips to a full-width strip of the given height ending at y and draws the frame
     * bottom-anchored (33 = HCENTER|BOTTOM), so only its lowest height pixels show. Afterwards the
     * full clip is restored.
     */
    private static void drawBannerFrame(int x, int y, int height, int frame)
    {
        setClipRect(0, y - height, 240, height);
        drawFrame(frame, x, y, 33, 0);
        setClipRect(0, 0, 240, 307);
    }

    /**
     * Every screen resets the selection and records its start time. Text kinds 4 to 7 lay out
     * their message and set screenHold to a deadline, while menu kinds set screenHold to -1.
     */
    private static void enterScreen(int kind, int index)
    {
        screenKind = kind;
        selectedMenuOption = 0;
        screenIndex = index;
        screenTimer = gameTime;
        if(kind == 4)
        {
            drawTextBox(1024, stringTable[321], 0, 0, 240, 307, 15, 15, 15, true);
            screenHold = gameTime + 3000;
        } else
        if(kind == 7)
        {
            drawTextBox(1024, stringTable[66], 0, 0, 240, 307, 15, 15, 15, true);
            screenHold = gameTime + 3000;
        } else
        if(kind == 5)
        {
            drawTextBox(1024, stringTable[320], 0, 0, 240, 307, 15, 15, 15, true);
            screenHold = gameTime + 2500;
        } else
        if(kind == 6)
        {
            String text;
            // Above 2, the template gets savedDifficulty - 1 as its first argument, so 4 gives
            // "3".
            if(savedDifficulty > 2)
            {
                String template = stringTable[141];
                String count = new StringBuffer().append(savedDifficulty - 1).toString();
                text = replaceArg(template, count, 1);
            } else
            {
                text = stringTable[142];
            }
            drawTextBox(1024, text, 0, 0, 240, 307, 15, 15, 15, true);
            screenHold = gameTime + 2500;
        } else
        if(kind == 3)
        {
            // Kind 3 has counter+3 options, or 2 when the counter is -1, centred in a five-cell
            // row. Counter 1 gives 4 options at x = 84 + (22 >> 1) = 95, and -1 gives 2 options at
            // 117.
            int cell = cellIndex[screenIndex];
            menuOptionCount = (counterTable[cell] != -1 ? counterTable[cell] + 2 : 1) + 1;
            menuOptionX = 84 + ((5 - menuOptionCount) * 22 >> 1);
            menuItemHeight = 26;
            screenHold = -1;
        } else
        {
            // Other menus use the full five-cell row starting at 84.
            menuOptionCount = 5;
            menuOptionX = 84;
            menuItemHeight = 22;
            screenHold = -1;
        }
    }

    /**
     * Returns true once gameTime passes screenHold and the screen is closed (screenKind -1). Kind
     * 5 chains instead to kind 7 or kind 6, depending on savedDifficulty, and reports false.
     */
    private static boolean updateScreenTimeout()
    {
        if(gameTime > screenHold)
        {
            if(screenKind == 5)
            {
                if(savedDifficulty <= 1)
                    enterScreen(7, 0);
                else
                    enterScreen(6, 0);
                return false;
            }
            screenKind = -1;
            return true;
        }
        return false;
    }

    private static void drawDialogBox(int centerX, int centerY, int width, int height)
    {
        // round the inner size up to whole 12-pixel border tiles
        width = 12 * ((width - 12 - 12 + 12 - 1) / 12);
        // Example: 120 gives (120 - 13) / 12 = 8, so 96 and then 120 with borders. 50 gives 3, so
        // 36 and then 60.
        height = 12 * ((height - 12 - 12 + 12 - 1) / 12);
        width += 24;
        height += 24;
        // The centre is turned into the top-left corner of the rounded box.
        centerX = centerX - (width >> 1);
        centerY = centerY - (height >> 1);
        graphics.setColor(16645586);
        // The fill is inset by 5 so the border tiles cover its edges.
        graphics.fillRect(centerX + 5, centerY + 5, width - 10, height - 10);
        int pos;
        // Edge tiles are laid every 12 pixels between the corners. Bottom and right tiles are
        // anchored to the far edge (36 is LEFT|BOTTOM, 24 is TOP|RIGHT).
        for(pos = centerX + 12; pos < (centerX + width) - 12; pos += 12)
        {
            drawFrame(286, pos, centerY, 20, 0);
            drawFrame(287, pos, centerY + height, 36, 0);
        }

        for(pos = centerY + 12; pos < (centerY + height) - 12; pos += 12)
        {
            drawFrame(288, centerX, pos, 20, 0);
            drawFrame(289, centerX + width, pos, 24, 0);
        }

        // Corners are drawn last so they overlap the ends of the edge tiles.
        drawFrame(282, centerX, centerY, 20, 0);
        drawFrame(283, centerX + width, centerY, 24, 0);
        drawFrame(284, centerX, centerY + height, 36, 0);
        drawFrame(285, centerX + width, centerY + height, 40, 0);
    }

    private static void drawScreen()
    {
        int frame;
        if(screenKind <= 0)
            return;
        // Kinds 4 and above are text dialogs sized by the panel fields. Their lines come from the
        // banner fields through drawWrappedLines.
        if(screenKind >= 4)
        {
            drawDialogBox(panelX + (panelWidth >> 1), panelY + (panelHeight >> 1), panelWidth, panelHeight);
            graphics.setColor(299230);
            textColor = 16776846;
            drawWrappedLines(bannerWidth, bannerX, bannerY, bannerHeight);
            return;
        }
        // Menu kinds 1 to 3 draw a row of 22-pixel icon cells centred at y 151, and their last
        // cell is always frame 298.
        drawDialogBox(139, 151, 120, 48);
        int option = 0;
        int x = 0;
        frame = 0;
        int left = 0;
        int offset = 0;
        if(screenKind == 1)
        {
            x = 84;
            left = 84;
            for(option = 0; option < menuOptionCount - 1; option++)
            {
                drawFrame(option + 290, x + (22 - getFrameWidth(option + 290)) / 2, 151, 6, 0);
                x += 22;
            }

            drawFrame(298, x + (22 - getFrameWidth(298)) / 2, 151, 6, 0);
        } else
        if(screenKind == 2)
        {
            x = 84;
            left = 84;
            for(option = 0; option < menuOptionCount - 1; option++)
            {
                drawFrame(option + 294, x + (22 - getFrameWidth(option + 293)) / 2, 151, 6, 0);
                x += 22;
            }

            drawFrame(298, x + (22 - getFrameWidth(298)) / 2, 151, 6, 0);
        } else
        if(screenKind == 3)
        {
            // Kind 3 starts at the same centred x that enterScreen stored in menuOptionX.
            left = x = 84 + (((5 - menuOptionCount) * 22) >> 1);
            for(option = 0; option < menuOptionCount - 1; option++)
            {
                // The first option uses frame 26, and later options use 303 + option.
                if(option == 0)
                    frame = 26;
                else
                    frame = 303;
                if(option == 0)
                    drawFrame(frame, x + (22 - getFrameWidth(frame)) / 2, 151, 6, 0);
                else
                    drawFrame(frame + option, x + (22 - getFrameWidth(frame + option)) / 2, 151, 6, 0);
                x += 22;
            }

            drawFrame(298, x + (22 - getFrameWidth(298)) / 2, 151, 6, 0);
        } else
        {
            return;
        }
        // The selection is a pair of nested rectangles, moved 22 pixels per option from the row's
        // left edge and sized by menuItemHeight.
        graphics.setColor(33023);
        int top = 151 - (menuItemHeight >> 1);
        offset = selectedMenuOption * 22;
        graphics.drawRect(left + offset, top, 21, menuItemHeight - 1);
        graphics.setColor(128);
        graphics.drawRect((left + offset) - 1, top - 1, 23, menuItemHeight + 1);
    }

    /**
     * Does nothing unless exitPending is set. Each call advances stageIndex by one and restamps
     * stageStartTick.
     */
    private static void updateStage()
    {
        if(!exitPending)
            return;
        stageIndex++;
        stageStartTick = gameTime;
        // After stage 24, exitPending is cleared and canLevelUp is set. Exactly 25 plays a sound,
        // writes two option bytes, saves, and restarts via startStage and enterStage(1). Beyond 25
        // only finalBoss is set.
        if(stageIndex > 24)
        {
            exitPending = false;
            canLevelUp = true;
            if(stageIndex == 25)
                playSoundEffect(11, 1);
            if(stageIndex != 25)
            {
                if(stageIndex > 25)
                    finalBoss = true;
                return;
            } else
            {
                optionsRecord[4] = 0;
                optionsRecord[5] = 1;
                saveOptions();
                startStage();
                enterStage(1);
                return;
            }
        }
        // The stage title is shown, the marker deadline is cleared, and dialog becomes the first
        // slot of the stage's category.
        showStageTitle();
        marker = -1;
        dialog = findSlot(currentStageCategory(), 0);
        boolean flag = false;
        // Only these stages allow movement, and needsBlockingTutorial checks several of them.
        if(stageIndex == 3 || stageIndex == 11 || stageIndex == 17 || stageIndex == 6 || stageIndex == 22 || stageIndex == 23 || stageIndex == 20)
            flag = true;
        canMove = flag;
        boolean timed = false;
        // Timed stages set marker 3000 ahead of gameTime.
        if(stageIndex == 7 || stageIndex == 8 || stageIndex == 14 || stageIndex == 24)
            timed = true;
        if(timed)
            marker = gameTime + 3000;
    }

    private static void showStageTitle()
    {
        // Stage titles sit at stringTable[88 + stageIndex].
        String title = stringTable[88 + stageIndex];
        getFontHeight(0);
        getFontHeight(0);
        drawTextBox(0, title, 0, 4, 240, (306 - getFontHeight(1024)) - 4, 15, 19, 15, true);
        showTimer = true;
    }

    /**
     * Returns true while the stage's required state is not yet reached. Stages without a case
     * never block.
     */
    private static boolean needsBlockingTutorial()
    {
        switch(stageIndex)
        {
        case 3:
        case 11:
            return altarUnit[0] != -1 && altarPending[0] == -1;

        case 6:
            return cardType[0] != 3;

        // Stage 17 blocks while there is no gate unit, while nothing is held, or while the first
        // damage timer is still running.
        case 17:
            if(gateUnit[0] == -1)
                return true;
            if(gateHeld[0] == -1)
                return true;
            return gameTime < damageTimers[0];

        case 20:
            return cardType[0] != 5;

        case 24:
            return cardType[0] != 0;
        }
        return false;
    }

    /**
     * Stages 1 to 4 and 10 to 14 map to 1, 5 to 8 and 19 to 24 map to 0, 9 maps to 5, 15 to 18 map
     * to 2, and anything else maps to noSlot.
     */
    private static int currentStageCategory()
    {
        if(stageIndex >= 1 && stageIndex <= 4 || stageIndex >= 10 && stageIndex <= 14)
            return 1;
        if(stageIndex >= 5 && stageIndex <= 8 || stageIndex >= 19 && stageIndex <= 24)
            return 0;
        if(stageIndex == 9)
            return 5;
        return stageIndex < 15 || stageIndex > 18 ? noSlot : 2;
    }

    /**
     * noSlot matches only when the category is -1. Otherwise a category of -1 accepts any cell,
     * and other categories must equal cellType.
     */
    private static boolean isSlotOfCategory(int slot)
    {
        if(slot == noSlot)
            return currentStageCategory() == -1;
        int type = cellType[slot];
        int category = currentStageCategory();
        if(category == -1)
            return true;
        else
            return type == category;
    }

    private static boolean isStageRunning()
    {
        return exitPending && stageIndex > 24;
    }

    /**
     * Type-0 cells, the four card slots and the 50 pairs are cleared, and altar, gate and counter
     * entries go back to emptyValue or -1.
     */
    private static void startStage()
    {
        for(int i = 0; i < 18; i++)
            if(cellType[i] == 0)
                clearSlot(i);

        for(int i = 0; i < 4; i++)
            resetSlotData(i);

        for(int i = 0; i < 50; i++)
            clearPair(i);

        for(int i = 0; i < 3; i++)
        {
            altarPending[i] = emptyValue;
            altarQueued[i] = emptyValue;
        }

        for(int i = 0; i < 3; i++)
        {
            gateHeld[i] = emptyValue;
            gateType[i] = -1;
        }

        for(int i = 0; i < 2; i++)
        {
            counterTimeA[i] = -1;
            cardStates[i] = emptyValue;
        }

        slot1 = 0;
        slot2 = false;
        awaitingCard = emptyValue;
        slot3 = false;
        resetDrag = false;
        weaponDatabase = emptyValue;
        // Chapter 1 starts with no cash, and abilityCooldown starts at the cash amount.
        if(chapter == 1)
            cashAmount = 0;
        abilityCooldown = cashAmount;
        gold = 0;
        score = 0;
        killCount = 0;
        spawnBudget = 0;
        enemiesAlive = -1;
        endlessEnding = false;
        uiTimer = 0;
        // effectBuffer keeps four shorts per chapter: offset 0 is the scene time in seconds and
        // offset 3 is the wave length.
        spawnInterval = effectBuffer[4 * (chapter - 1) + 3];
        // skip the spawn entries of the earlier chapters
        enemySetB = 0;
        // Example: chapter 3 with wave lengths 5 and 6 starts at entry 11.
        for(int i = 1; i < chapter; i++)
            enemySetB += effectBuffer[4 * (i - 1) + 3];

        // Spawn entries start at effectBuffer[192], two shorts each: a kind and a delay in
        // seconds. The first spawn is due after the first entry's delay.
        spawnTick = (spawnTimer = gameTime) + 1000 * effectBuffer[192 + 2 * enemySetB + 1];
        if(findSlot(4, 0) != noSlot)
            startTimer();
        // The scene is given the chapter's time scaled by 1000.
        setScene(effectBuffer[4 * (chapter - 1)] * 1000);
        if(!exitPending)
            finalBoss = true;
        specialTime = gameTime + 1000;
    }

    /**
     * Computes score plus spawnBudget, less gold and killCount.
     */
    private static int computeRemainingCount()
    {
        return (score + spawnBudget) - gold - killCount;
    }

    /**
     * The current entry's kind goes into the first free card slot (type 0). Its deadline is
     * glyphMap[kind*8] * 1000 * glyphMap[kind*8+2] past gameTime.
     */
    private static void spawnWave()
    {
        short kind = effectBuffer[192 + 2 * enemySetB];
        int slot = -1;
        for(int i = 0; i < 4; i++)
        {
            if(cardType[i] != 0)
                continue;
            resetSlotData(i);
            cardKind[i] = kind;
            cardTime[i] = gameTime;
            cardDeadline[i] = gameTime + glyphMap[cardKind[i] << 3] * (1000 * glyphMap[(cardKind[i] << 3) + 2]);
            slot = i;
            break;
        }

        // The new card is marked type 1 and registered as a type-0 cell through allocSlot.
        cardType[slot] = 1;
        allocSlot(0, slot);
        spawnInterval--;
        enemySetB++;
        spawnTick = gameTime;
        // after a full wave, wind back to its first entry and add a pause
        if(spawnInterval % effectBuffer[4 * (chapter - 1) + 3] == 0)
        {
            enemySetB -= effectBuffer[4 * (chapter - 1) + 3];
            spawnTick += 20000;
        }
        // Example: with wave length 4 and spawnInterval starting at 4, the fourth spawn leaves 0.
        // enemySetB drops back by 4 and the next spawn waits 20000 plus that entry's delay.
        spawnTick += 1000 * effectBuffer[192 + 2 * enemySetB + 1];
        // Kinds 28 to 31 and 32 to 35 shift every other active card's time by +1 or -1, depending
        // on bit 2 or bit 4 of its glyph word at offset 6. Free cards and types 4 and 5 are
        // skipped.
        for(int i = 0; i < 4; i++)
        {
            if(i == slot || cardType[i] == 0 || cardType[i] == 4 || cardType[i] == 5)
                continue;
            if(kind >= 28 && kind <= 31)
            {
                addSlotTime(i, (glyphMap[(cardKind[i] << 3) + 6] & 2) != 0 ? 1 : -1);
                continue;
            }
            if(kind >= 32 && kind <= 35)
                addSlotTime(i, (glyphMap[(cardKind[i] << 3) + 6] & 4) != 0 ? 1 : -1);
        }

    }

    /**
     * The base cost is 50, plus 25 when the slot's second animX entry is set.
     */
    private static int computeSlotCost(int slot)
    {
        int cost = 50;
        for(int i = 1; i < 2; i++)
            if(animX[(slot << 1) + 1] != emptyValue)
                cost += 25;

        return cost;
    }

    /**
     * Level 0 places a new cell if fewer than capacity cells of that type exist, using the type's
     * allocator and then allocSlot. Higher levels upgrade the first cell sitting at level - 1 and
     * return it. Every other case gives noSlot.
     */
    private static int tryAssignSlot(int type, int level)
    {
        int capacity = 0;
        switch(type)
        {
        case 1:
            capacity = 3;
            break;

        case 2:
            capacity = 3;
            break;

        case 3:
            capacity = 2;
            break;

        case 4:
            capacity = 1;
            break;

        case 6:
            capacity = 1;
            break;

        case 7:
            capacity = 1;
            break;

        case 8:
            capacity = 1;
            break;

        case 9:
            capacity = 2;
            break;

        case 5:
        default:
            return noSlot;
        }
        // Counts the cells of this type already on the 18-cell board.
        int used = 0;
        for(int i = 0; i < 18; i++)
            if(cellType[i] == type)
                used++;

        int index;
        if(level == 0)
        {
            int result = noSlot;
            if(used < capacity)
            {
                index = 0;
                switch(type)
                {
                case 1:
                    index = allocValueA(used, level);
                    break;

                case 2:
                    index = allocStateA(used, level);
                    break;

                case 3:
                    index = allocTimerA(used, level);
                    break;

                case 4:
                    index = setPendingAction(level);
                    break;

                case 6:
                    slot2 = false;
                    break;

                case 7:
                    awaitingCard = emptyValue;
                    break;

                case 8:
                default:
                    return noSlot;

                case 9:
                    counterTable[used] = level;
                    index = used;
                    break;
                }
                result = allocSlot(type, index);
            }
            return result;
        }
        // For type 8, an upgrade request only records the level in selectedSlot.
        if(type == 8)
        {
            selectedSlot = level;
            return noSlot;
        }
        // upgrade the first cell of this type that sits one level below
        for(int cell = 0; cell < 18; cell++)
        {
            if(cellType[cell] != type)
                continue;
            index = cellIndex[cell];
            switch(type)
            {
            case 5:
            default:
                break;

            case 1:
                if(altarUnit[index] == level - 1)
                {
                    // The old level is kept in glyphFlags before the cell is raised.
                    glyphFlags[cell] = altarUnit[index];
                    altarUnit[index] = level;
                    return cell;
                }
                break;

            case 2:
                if(gateUnit[index] == level - 1)
                {
                    glyphFlags[cell] = gateUnit[index];
                    gateUnit[index] = level;
                    return cell;
                }
                break;

            case 3:
                if(cardIcons[index] == level - 1)
                {
                    glyphFlags[cell] = cardIcons[index];
                    cardIcons[index] = level;
                    return cell;
                }
                break;

            case 4:
                if(cellFlag == level - 1)
                {
                    glyphFlags[cell] = cellFlag;
                    cellFlag = level;
                    return cell;
                }
                break;

            case 9:
                if(counterTable[index] == level - 1)
                {
                    counterTable[index] = level;
                    return cell;
                }
                break;
            }
        }

        return noSlot;
    }

    private static int[] pixelBuffer;

    private static int imageWidth;

    private static int imageHeight;

    /**
     * These are the PNG chunk type names used to find image data and the end marker.
     */
    private static byte[] pngEndTag = "IEND".getBytes();

    private static byte[] pngDataTag = "IDAT".getBytes();

    private static byte[] rowBuffer = new byte[35020];

    private static int chunkLength;

    private static byte[] decodeBuffer = new byte[35020];

    private static boolean soundOn = false;

    /**
     * MIDP constants: system face, plain style, small size.
     */
    private static Font font = Font.getFont(0, 0, 8);

    private static int textColor;

    private static int lastKeyCode = -1;

    private static int screenWidth = 240;

    private static int screenHeight = 307;

    private static int frameCount;

    private static boolean running;

    private static int keyState;

    private static boolean keyReleased;

    private static int tickCount;

    private static byte[] optionsRecord;

    private static boolean recordLoaded;

    /**
     * There are 322 strings, indexed up to 321 by the screens.
     */
    private static String stringTable[] = new String[322];

    private static boolean repaintNeeded;

    private static Graphics graphics;

    private static boolean layoutDirty;

    private static int cursorX;

    private static int cursorY;

    private static int cursorWidth;

    private static int cursorHeight;

    private static int scrollOffset;

    private static int scrollLimit;

    private static int cellValues[] = new int[150];

    private static int panelX;

    private static int panelY;

    private static int panelWidth;

    private static int panelHeight;

    private static int bannerX;

    private static int bannerY;

    private static int bannerWidth;

    private static int bannerHeight;

    private static byte bannerBitmap[];

    private static int cameraTargetX;

    private static int cameraTargetY;

    private static boolean finalBoss;

    private static int cashAmount;

    private static int weaponDatabase;

    private static boolean resetDrag;

    /**
     * Marks "no cell", and tryAssignSlot and currentStageCategory return it.
     */
    private static int noSlot;

    /**
     * For each of the 18 board cells, this holds the cell's type, and cellIndex points into that
     * type's own table.
     */
    private static int cellType[];

    private static int cellIndex[];

    private static int glyphFlags[];

    private static int specialTime;

    /**
     * The marker that startStage writes into altar, gate and card entries to show they are empty.
     */
    private static int emptyValue;

    private static int animX[];

    private static int altarUnit[];

    private static int altarPending[];

    private static int altarQueued[];

    private static int gateUnit[];

    private static int gateHeld[];

    private static int gateType[];

    private static int damageTimers[];

    private static int cardIcons[];

    private static int cardStates[];

    private static int counterTimeA[];

    private static int counterTable[];

    private static boolean slot2;

    private static int cellFlag;

    private static int slot1;

    private static boolean slot3;

    private static int awaitingCard;

    private static int selectedSlot;

    private static int cardKind[];

    /**
     * The state of each of the four card slots. 0 is free, 1 is newly spawned, and spawnWave skips
     * 4 and 5.
     */
    private static int cardType[];

    private static int cardTime[];

    private static int cardDeadline[];

    /**
     * Eight shorts per kind: offsets 0 and 2 scale the card deadline, and offset 6 holds the bits
     * read by spawnWave.
     */
    private static short glyphMap[];

    private static int screenKind;

    private static int selectedMenuOption;

    private static int screenIndex;

    private static int screenTimer;

    private static int menuOptionCount;

    private static int menuOptionX;

    private static int menuItemHeight;

    /**
     * The gameTime deadline for timed screens, or -1 for menus.
     */
    private static int screenHold;

    /**
     * Advanced by updateStage, and past 24 the stage sequence ends.
     */
    private static int stageIndex;

    private static boolean exitPending;

    private static boolean canLevelUp;

    private static boolean canMove;

    private static int marker;

    private static int dialog;

    private static boolean showTimer;

    private static int stageStartTick;

    private static int spawnTick;

    private static int gold;

    private static int score;

    private static int killCount;

    private static int spawnBudget;

    private static int enemiesAlive;

    private static int spawnInterval;

    private static int enemySetB;

    private static int spawnTimer;

    private static boolean endlessEnding;

    private static int uiTimer;

    private static int abilityCooldown;

    /**
     * Chapter records at four shorts each, and from index 192 the spawn entries at two shorts
     * each.
     */
    private static short effectBuffer[];

    private static int chapter;

    private static int savedDifficulty;

    /**
     * The shared clock that all deadlines compare against. Offsets are added at 1000 per second.
     */
    private static int gameTime;

}
