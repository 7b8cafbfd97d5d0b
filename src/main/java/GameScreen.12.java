/*
 * Builds and draws a purchase screen on a 240x307 canvas, then draws its bottom HUD.
 * buildMenuEntries collects the offers into keyMap as category, level and slot triples, using the
 * level arrays and lookupTileValue. moveSelection steps alertIndex through those triples and
 * starts the slide animation. drawBattleScreen renders the selected offer, its cost and a timed
 * confirmation popup. commitMove deducts the cost from budget and writes the new level back into
 * the arrays that buildMenuEntries reads. keyMap and entryCount must be filled before the other
 * three run, and every timer and animation is measured against gameTime.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  private static int[] pixels;
  private static int timingA;
  private static int frameId;
  private static byte[] pngEndTag = "IEND".getBytes();
  private static byte[] pngDataTag = "IDAT".getBytes();
  private static int fontHeight;
  private static boolean soundOn = false;
  private static Font largeFont = Font.getFont(64, 1, 16);
  private static int textColor;
  private static int cursorCol = -1;
  private static Graphics offscreenGraphics = null;
  private static int menuIndex = 0;
  private static int clipY = 0;
  private static int scrollX;
  private static int idxF;
  private static byte[] optionsRecord;
  private static byte[] colorTable;
  private static short[] frameIndexTable;
  private static String[] stringTable = new String[322];
  private static Graphics graphics;
  private static boolean dirty2;
  private static boolean dialogRunning;
  private static int visibleRows;
  private static int edgeCount;
  private static int enemyCount;
  private static int battleResult;
  private static int maxDepth;
  private static String[] itemLabels = new String[150];
  private static int bannerX;
  private static int bannerY;
  private static int bannerWidth;
  private static int bannerHeight;
  private static byte[] dialogBitmapA;
  private static byte[] dialogBitmapB;
  private static int[] encounterTable;
  private static String hudText;
  private static byte[] imageData;
  /**
   * Pool that commitMove spends; an entry can be confirmed only when its column-1 cost from
   * lookupTileValue is at most this value.
   */
  private static int budget;
  private static int emptySlot;
  private static int[] cellType;
  private static int[] cellIndex;
  private static boolean[] slotDirty;
  private static int[] cellState;
  private static int Acost;
  private static int colIndex;
  private static int costLevelC;
  /**
   * Sentinel for an unused pair or queue entry, compared in canLink, assignState, isStateSet,
   * setTagSlot and setCounterSlot.
   */
  private static int emptyPair;
  /**
   * animX, animY and animFrame hold two entries per node, at node*2 and node*2+1; -1 marks an
   * empty field.
   */
  private static int[] animX;
  private static int[] animY;
  private static int[] animFrame;
  /**
   * Current level per slot, -1 when none; lookupTileValue(1, level, 0) gives that level's duration
   * in assignState.
   */
  private static int[] altarUnit;
  private static int[] altarQueued;
  private static int[] altarDelay;
  private static int[] altarNextTime;
  private static int[] pointSlot;
  private static int[] pointGlyph;
  private static int[] randsAlphaTime;
  private static int[] floaterB;
  private static int[] floaterC;
  private static int[] orbIcon;
  private static int[] orbTile;
  private static int[] counterTimeA;
  private static int[] counterStartA;
  private static int[] counterEndA;
  private static int[] counterTable;
  private static int counterA;
  private static int minTime;
  private static int maxTime;
  private static boolean flagB;
  private static int comboIndex;
  private static boolean exitPending;
  /**
   * Index of the selected triple in keyMap; moveSelection wraps it into 0..entryCount-1.
   */
  private static int alertIndex;
  private static int entryCount;
  private static boolean exitRequested;
  // Menu entries stored as triples: category, level, slot index (-1 when none)
  private static int[] keyMap;
  /**
   * Time the confirmation popup started, or -1 while no popup is showing; commitMove ignores input
   * until it is -1.
   */
  private static int moveStartTime;
  private static int moveEndTime;
  private static int countdown;
  private static int animStartTime;
  /**
   * Index that was selected before the last moveSelection call, used as the entry sliding out.
   */
  private static int hintCount;
  /**
   * Used as the clip width, in pixels from x=80, of the filled layer of the footer bar.
   */
  private static int footerY;
  private static int checkpoint;
  /**
   * Number of hearts drawn with frame 119; the other 4-brightness hearts on the left use frame
   * 121.
   */
  private static int brightness;
  /**
   * Clock value that every start and end time in this class is stamped from and compared against.
   */
  private static int gameTime;

  /**
   * Requires both ids to differ from emptyPair, both to report one item from countPairItems, and
   * target's first entry to have animY set while its animFrame is still -1.
   */
  private static boolean canLink(int target, int source)
  {
    if ((target == emptyPair) || (source == emptyPair)) {
      return false;
    }
    boolean result = false;
    if ((countPairItems(target) == 1) && (countPairItems(source) == 1) && (animY[(target << 1)] != -1) && (animFrame[(target << 1)] == -1)) {
      result = true;
    }
    return result;
  }
  
  /**
   * On success, moves source's first entry into target's second slot and then clears source, so
   * source's data survives only inside target.
   */
  private static boolean linkNodes(int target, int source)
  {
    if (canLink(target, source))
    {
      animX[(target * 2 + 1)] = animX[(source * 2)];
      animY[(target * 2 + 1)] = animY[(source * 2)];
      animFrame[(target * 2 + 1)] = animFrame[(source * 2)];
      clearPair(source);
      return true;
    }
    return false;
  }
  
  /**
   * Adds dx and dy to the two indices, passes each sum with 5 to wrapMod5, and stamps costLevelC
   * with the time of the move.
   */
  private static void updateScroll(int dx, int dy)
  {
    Acost = wrapMod5(Acost += dx, 5);
    colIndex = wrapMod5(colIndex += dy, 5);
    costLevelC = gameTime;
  }

  /**
   * Does nothing while the slot already holds a pair; otherwise allocates one and stores a start
   * time and an end time that is gameTime plus the duration of the slot's altarUnit level.
   */
  private static void assignState(int slot, int type)
  {
    if (altarQueued[slot] != emptyPair) {
      return;
    }
    int pair = allocPair(type);
    altarQueued[slot] = pair;
    altarDelay[slot] = gameTime;
    altarNextTime[slot] = (gameTime + lookupTileValue(1, altarUnit[slot], 0));
  }
  
  private static boolean isStateSet(int slot)
  {
    boolean result = false;
    if (altarQueued[slot] != emptyPair) {
      result = true;
    }
    return result;
  }
  
  /**
   * pointSlot is filled only while it is empty, so repeated calls keep the first value but replace
   * the tag and restart the timer; the end time uses category 2 at level floaterC[slot].
   */
  private static void setTagSlot(int slot, int value, int tag)
  {
    if (pointSlot[slot] == emptyPair) {
      pointSlot[slot] = value;
    }
    pointGlyph[slot] = tag;
    randsAlphaTime[slot] = gameTime;
    floaterB[slot] = (gameTime + lookupTileValue(2, floaterC[slot], 0));
  }
  
  /**
   * pointGlyph uses -1 as its empty mark, unlike pointSlot, which uses emptyPair.
   */
  private static boolean hasTagValue(int slot)
  {
    boolean result = false;
    if (pointGlyph[slot] != -1) {
      result = true;
    }
    return result;
  }
  
  /**
   * Same pattern as setTagSlot: orbIcon keeps its first value, and the end time uses category 3 at
   * level orbTile[slot].
   */
  private static void setCounterSlot(int slot, int value, int tag)
  {
    if (orbIcon[slot] == emptyPair) {
      orbIcon[slot] = value;
    }
    counterTimeA[slot] = tag;
    counterStartA[slot] = gameTime;
    counterEndA[slot] = (gameTime + lookupTileValue(3, orbTile[slot], 0));
  }
  
  private static boolean hasCounterValue(int slot)
  {
    boolean result = false;
    if (counterTimeA[slot] != -1) {
      result = true;
    }
    return result;
  }
  
  /**
   * Opens a window from now until now plus the category 4 duration at level counterA, and raises
   * flagB.
   */
  private static void startTimer()
  {
    minTime = gameTime;
    maxTime = (gameTime + lookupTileValue(4, counterA, 0));
    flagB = true;
  }
  
  /**
   * Each of the node's two entries adds 15 for a set animX, 15 for a set animY and 12+5*frame for
   * a set animFrame; one entry with both set and frame 2 gives 15+15+12+10=52.
   */
  private static int nodeCost(int node)
  {
    int cost = 0;
    for (int i = 0; i < 2; i++)
    {
      if (animX[(node * 2 + i)] != -1) {
        cost += 15;
      }
      if (animY[(node * 2 + i)] != -1) {
        cost += 15;
      }
      if (animFrame[(node * 2 + i)] != -1) {
        cost += 12 + 5 * animFrame[(node * 2 + i)];
      }
    }
    return cost;
  }
  
  /**
   * Rebuilds keyMap from scratch and resets entryCount, so alertIndex may point past the end if
   * the list shrinks.
   */
  private static void buildMenuEntries()
  {
    entryCount = 0;
    for (int category = 0; category < 18; category++)
    {
      // Categories 3 and 9 are added by the per-cell pass below, which also records a slot number.
      if ((category != 9) && (category != 3)) {
        for (int level = 0; level < 4; level++)
        {
          boolean available = false;
          switch (category)
          {
          case 1: 
            for (int k = 0; k < 3; k++) {
              // Offers the next level above any slot's current one; a slot at -1 also makes level
              // 0 available.
              if (((level == 0) && (altarUnit[k] == -1)) || (level == altarUnit[k] + 1))
              {
                available = true;
                break;
              }
            }
            break;
          case 2: 
            for (int k = 0; k < 3; k++) {
              if (((level == 0) && (floaterC[k] == -1)) || (level == floaterC[k] + 1))
              {
                available = true;
                break;
              }
            }
            break;
          case 3: 
            for (int k = 0; k < 2; k++) {
              if (((level == 0) && (orbTile[k] == -1)) || (level == orbTile[k] + 1))
              {
                available = true;
                break;
              }
            }
            break;
          case 4: 
            if (((level == 0) && (counterA == -1)) || (level == counterA + 1)) {
              available = true;
            }
            break;
          case 6: 
            // These two categories are offered at every level as long as findSlot returns
            // emptySlot.
            if (findSlot(6, 0) == emptySlot) {
              available = true;
            }
            break;
          case 7: 
            if (findSlot(7, 0) == emptySlot) {
              available = true;
            }
            break;
          case 8: 
            if (level == comboIndex + 1) {
              available = true;
            }
            break;
          case 9: 
            for (int k = 0; k < 2; k++) {
              if ((findSlot(3, k) != emptySlot) && ((level == 0 && counterTable[k] == -1) || (level == counterTable[k] + 1)))
              {
                available = true;
                break;
              }
            }
            break;
          }
          // Column 1 is the cost, so a level with cost 0 or less is never listed.
          if ((available) && (lookupTileValue(category, level, 1) > 0))
          {
            keyMap[(3 * entryCount)] = category;
            keyMap[(3 * entryCount + 1)] = level;
            keyMap[(3 * entryCount + 2)] = -1;
            entryCount += 1;
          }
        }
      }
    }
    // slotNumber counts type-3 cells in cell order and becomes the slot stored in each triple.
    int slotNumber = 0;
    for (int cell = 0; cell < 18; cell++) {
      if (cellType[cell] == 3)
      {
        int idx = cellIndex[cell];
        // When counterTable is 2, the next orbTile level is offered, up to level 2; otherwise the
        // next counterTable level is offered under category 9.
        if (counterTable[idx] == 2)
        {
          if (orbTile[idx] < 2)
          {
            keyMap[(3 * entryCount)] = 3;
            keyMap[(3 * entryCount + 1)] = (orbTile[idx] + 1);
            keyMap[(3 * entryCount + 2)] = slotNumber;
            entryCount += 1;
          }
        }
        else
        {
          keyMap[(3 * entryCount)] = 9;
          keyMap[(3 * entryCount + 1)] = (counterTable[idx] + 1);
          keyMap[(3 * entryCount + 2)] = slotNumber;
          entryCount += 1;
        }
        slotNumber++;
      }
    }
    // With fewer than two type-3 cells, a level-0 category 3 entry is added for a new slot
    // numbered after the existing ones.
    if (slotNumber < 2)
    {
      keyMap[(3 * entryCount)] = 3;
      keyMap[(3 * entryCount + 1)] = 0;
      keyMap[(3 * entryCount + 2)] = slotNumber;
      entryCount += 1;
    }
  }

  /**
   * Draws nothing once exitRequested is set; otherwise it paints the background tiles, the offer
   * box, the cost or popup, the title, the countdown, the arrows, the description panel and the
   * soft keys.
   */
  private static void drawBattleScreen()
  {
    if (exitRequested) {
      return;
    }
    int cost = lookupTileValue(keyMap[(3 * alertIndex)], keyMap[(3 * alertIndex + 1)], 1);
    for (int y = 0; y < 307; y += 26) {
      for (int x = 0; x < 240; x += 26) {
        drawFrame(20, x, y, 20, 0);
      }
    }
    getFontHeight(0);
    fillGradientBands(56, getFontHeight(0) + 11, 128, 78, 9117710, 14549508, 8);
    drawFrame(32, 49, getFontHeight(0), 20, 0);
    drawFrame(31, 48, getFontHeight(0) + 16, 20, 0);
    drawFrame(33, 191, getFontHeight(0) + 16, 24, 0);
    drawFrame(34, 49, getFontHeight(0) + 16 + 72, 20, 0);
    // hintCount is the previous index. The outgoing entry slides right when the move went
    // backward, including a wrap from 0 to the last entry.
    if ((gameTime >= animStartTime) && (gameTime < animStartTime + 500))
    {
      // Slide the previous entry out and the current one in
      int slideRight = 0;
      if ((alertIndex != 0) && (hintCount > alertIndex)) {
        slideRight = 1;
      } else if ((alertIndex == 0) && (hintCount == 1)) {
        slideRight = 1;
      } else if ((hintCount == 0) && (alertIndex != 1)) {
        slideRight = 1;
      }
      // At 250 after animStartTime the offset is 64, so each entry is halfway through the
      // 128-pixel clip box.
      int offset = (gameTime - animStartTime) * 128 / 500;
      if (slideRight != 0) {
        drawMenuEntry(hintCount, 120 + offset);
      } else {
        drawMenuEntry(hintCount, 120 - offset); }
      int remaining = 128 - offset;
      if (slideRight != 0) {
        drawMenuEntry(alertIndex, 120 - remaining);
      } else {
        drawMenuEntry(alertIndex, 120 + remaining);
      }
    }
    else {
      drawMenuEntry(alertIndex, 120);
      // The cost tag is hidden as soon as the popup begins.
      if ((moveStartTime == -1) || (gameTime <= moveStartTime))
      {
        int labelWidth = measureNumber(cost, 39);
        labelWidth += 8;
        int labelY = getFontHeight(0) + 100 - 8;
        labelY -= 17;
        drawFrame(35, 137, labelY, 20, 0);
        // Centres the number's width plus 8 on x=160, then moves it 8 right past the tag frame's
        // left part.
        int labelX = 160 - (labelWidth >> 1);
        int numberY = labelY + 8 - 5;
        labelX += 8;
        drawNumberLabel(cost, labelX, numberY, 39, 20, -1);
      }
    }
    if ((moveStartTime != -1) && (gameTime > moveStartTime))
    {
      setClipRect(0, getFontHeight(0) + 100 - 8 - 68, 240, 68);
      int popupHeight;
      // The height grows to 68 over 300, holds until 1700, then shrinks over 300; at 150 or 1850
      // it is 34.
      if (gameTime < moveStartTime + 300) {
        popupHeight = 68 * (gameTime - moveStartTime) / 300;
      } else if (gameTime > moveStartTime + 1700) {
        popupHeight = 68 * (300 - (gameTime - moveStartTime - 1700)) / 300;
      } else {
        popupHeight = 68;
      }
      // The first 28 pixels of the height are covered by frame 30, so the filled body appears only
      // beyond that.
      if (popupHeight - 28 > 0)
      {
        graphics.setColor(0);
        graphics.fillRect(72, getFontHeight(0) + 100 - 8 - popupHeight + 28, 96, popupHeight - 28);
        graphics.setColor(15062992);
        graphics.fillRect(73, getFontHeight(0) + 100 - 8 - popupHeight + 28, 94, popupHeight - 28 - 1);
      }

      if (popupHeight - 28 > 2)
      {
        graphics.setColor(15326422);
        graphics.drawLine(74, getFontHeight(0) + 100 - 8 - popupHeight + 28, 74, getFontHeight(0) + 100 - 8 - 2);
      }

      drawFrame(30, 120, getFontHeight(0) + 100 - 8 - popupHeight, 17, 0);
      
      graphics.setColor(3516207);
      int textY = getFontHeight(0) + 78 - popupHeight + 45;
      drawText(0, stringTable[136], 120, textY, 17);
      setClipRect(0, 0, 240, 307);
    }
    graphics.setColor(16766736);
    textColor = 0;
    int titleOffset = 0;
    
    // The title rises by up to twice the font-512 height over 250, then drops back; at 125 it is
    // raised by one font height.
    if ((gameTime >= animStartTime) && (gameTime < animStartTime + 250))
    {
      int elapsed = gameTime - animStartTime;
      titleOffset = 2 * getFontHeight(512) * elapsed / 250;
      drawText(512, menuEntryLabel(), 120, -titleOffset, 17);
    }
    else if ((gameTime >= animStartTime) && (gameTime < animStartTime + 500))
    {
      int elapsed = gameTime - animStartTime - 250;
      titleOffset = 2 * getFontHeight(512) * (250 - elapsed) / 250;
      drawText(512, menuEntryLabel(), 120, -titleOffset, 17);
    }
    else
    {
      drawText(512, menuEntryLabel(), 120, 0, 17);
    }
    
    textColor = 10083839;
    graphics.setColor(5279601);
    // The width is measured with 1000 in place of the countdown, so the left-anchored text does
    // not shift as the digits change.
    int maxWidth = textWidth(1024, replaceArg(stringTable[137], "1000", 1));

    drawText(1024, replaceArg(stringTable[137], String.valueOf(countdown), 1), 120 - (maxWidth >> 1), getFontHeight(0) + 100, 20);
    // Each arrow is drawn first in black one pixel lower and one pixel left, giving a shadow.
    if (entryCount > 1)
    {
      int midY = getFontHeight(0) + 50;
      int topY = midY - 15;
      int bottomY = midY + 15;
      
      graphics.setColor(0);
      fillTriangle(40, topY + 1, 25, midY + 1, 40, bottomY + 1);
      graphics.setColor(540784);
      fillTriangle(41, topY, 26, midY, 41, bottomY);

      graphics.setColor(0);
      fillTriangle(198, topY + 1, 213, midY + 1, 198, bottomY + 1);
      graphics.setColor(540784);
      fillTriangle(199, topY, 214, midY, 199, bottomY);
    }
    // The panel runs from panelTop+100 down to two pixels above the font-1024 footer line, and the
    // border rect sits one pixel higher.
    int panelTop = (getFontHeight(0) << 1) + 2;
    fillGradientBands(7, panelTop + 100, 225, 306 - getFontHeight(1024) - (panelTop + 100) - 2, 9117710, 14549508, 8);
    graphics.setColor(16767264);
    graphics.drawRect(7, panelTop + 100 - 1, 225, 306 - getFontHeight(1024) - (panelTop + 100) - 1);
    graphics.setColor(16777215);
    // The description is hidden while entries are sliding.
    if ((gameTime < animStartTime) || (gameTime >= animStartTime + 500)) {
      drawWrappedLines(bannerWidth, bannerX, bannerY, bannerHeight);
    }
    // The second soft key is offered only when the selected cost fits the budget.
    drawSoftKeys(135, cost <= budget ? 134 : -1);
    dialogRunning = false;
    // bannerHeight above zero means the up arrow is shown; below maxDepth means the down arrow is
    // shown.
    if ((bannerHeight > 0) || (bannerHeight < maxDepth))
    {
      boolean canScrollUp = false;
      if (bannerHeight > 0) {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (bannerHeight < maxDepth) {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
    }
  }
  
  /**
   * Categories 3 and 9 fill stringTable[52] with the name and a 1-based slot number, so slot 0
   * shows as 1.
   */
  private static String menuEntryLabel()
  {
    int category = keyMap[(3 * alertIndex)];
    int level = keyMap[(3 * alertIndex + 1)];
    String name = stringTable[lookupTileValue(category, level, 2)];
    String label = name;
    if ((category == 3) || (category == 9))
    {
      int number = keyMap[(3 * alertIndex + 2)];
      label = replaceArg(replaceArg(stringTable[52], name, 1), String.valueOf(number + 1), 2);
    }
    return label;
  }

  /**
   * Clips to the 128x78 box around x=120, so entries sliding beyond it are cut off.
   */
  private static void drawMenuEntry(int entry, int x)
  {
    int y = getFontHeight(0) + 50 + 2;
    setClipRect(56, y - 39, 128, 78);
    int level = keyMap[(entry * 3 + 1)];
    int frame = lookupTileValue(keyMap[(entry * 3)], level, 4);
    int spark1X = 0;
    int spark1Y = 0;
    int spark2X = 0;
    int spark2Y = 0;
    boolean sparkles = true;
    // Sparkle offsets are measured from the frame's top-left corner, found from its centre and
    // size.
    switch (keyMap[(entry * 3)])
    {
    case 7: 
      spark1X = 3;
      spark1Y = 3;
      spark2X = 25;
      spark2Y = 12;
      break;
    case 6: 
      spark1X = 3;
      spark1Y = 7;
      spark2X = 21;
      spark2Y = 24;
      break;
    case 2: 
      spark1X = 5;
      spark1Y = 12;
      spark2X = 30;
      spark2Y = 20;
      break;
    case 4: 
      spark1X = 3;
      spark1Y = 2;
      spark2X = 21;
      spark2Y = 14;
      
      drawFrame(116, x + 12 - 1, y, 20, 0);
      
      break;
    case 1: 
      spark1X = 4;
      spark1Y = 8;
      spark2X = 37;
      spark2Y = 35;
      break;
    case 3: 
      spark1X = 6;
      spark1Y = 5;
      spark2X = 33;
      spark2Y = 27;
      // A new slot, at level 0, gets an extra three-frame icon 35 pixels to the left, and the main
      // frame shifts 10 pixels right.
      if (level == 0)
      {
        int iconX = x - 35;

        drawFrame(234, iconX, y + 12, 3, 0);
        drawFrame(235, iconX, y, 3, 0);
        drawFrame(26, iconX, y - 11, 3, 0);
        x += 10;
      }
      break;
    // Category 9 draws the icon stack at x, lifts the main frame by 11 and shows no sparkles.
    case 9: 
      drawFrame(234, x, y + 12, 3, 0);
      drawFrame(235, x, y, 3, 0);
      y -= 11;
      sparkles = false;
      break;
    case 8: 
      spark1X = 50;
      spark1Y = 36;
      // A negative spark2X turns off the second sparkle in the check below.
      spark2X = -1;
      spark2Y = -1;
    }
    drawFrame(frame, x, y, 3, 0);
    if (keyMap[(entry * 3)] == 6)
    {
      // Cycles frames 92 to 95 every 200; at gameTime 650 it picks 650/200=3, which is frame 95.
      int flameFrame = gameTime % 800 / 200 + 92;
      int flameX = x - 12 + 6;
      int flameY = y - 14 + 12;
      drawFrame(flameFrame, flameX, flameY, 20, 0);
    }

    if (sparkles)
    {
      int sx = x - getFrameWidth(frame) / 2 + spark1X;
      int sy = y - getFrameHeight(frame) / 2 + spark1Y;
      int phase;
      // phase runs 0 to 23 over 4000, and only 0 to 11 are drawn, so each sparkle shows for half
      // the cycle. At 1000 the first uses frame 14, while the second, shifted by 1500, reaches 15
      // and is skipped.
      if ((phase = 12 * (gameTime % 4000) / 2000) < 12) {
        drawFrame(8 + phase, sx, sy, 3, 0);
      }
      
      sx = x - getFrameWidth(frame) / 2 + spark2X;
      sy = y - getFrameHeight(frame) / 2 + spark2Y;
      if (((phase = 12 * ((gameTime + 1500) % 4000) / 2000) < 12) && (spark2X >= 0)) {
        drawFrame(8 + phase, sx, sy, 3, 0);
      }
    }
    // Restores the full-screen clip for the callers' later drawing.
    setClipRect(0, 0, 240, 307);
  }
  
  /**
   * Records the old index and the start time for the slide, then wraps: stepping back from 0 goes
   * to entryCount-1, and stepping past the end goes to 0.
   */
  private static void moveSelection(int step)
  {
    animStartTime = gameTime;
    hintCount = alertIndex;
    if ((alertIndex += step) < 0) {
      alertIndex = (entryCount - 1);
    }
    if (alertIndex >= entryCount) {
      alertIndex = 0;
    }
    int index = alertIndex;
    int textId = lookupTileValue(keyMap[(3 * index)], keyMap[(3 * index + 1)], 3);
    
    String prefix = "";
    String name = stringTable[textId];
    String text = replaceArg(stringTable[140], prefix, 1);
    text = replaceArg(text, name, 2);
    // Fits a whole number of lines into the panel and centres them vertically. With both font
    // heights 16, the area starts at 134 and is 154 high, which gives 9 lines, a box of 152 and a
    // top of 135.
    drawTextBox(0, text, 7, getFontHeight(0) + 100 + 2 + getFontHeight(0) + (306 - getFontHeight(1024) - 2 - (getFontHeight(0) + 100 + 2 + getFontHeight(0))) / 2 - (getFontHeight(0) * ((306 - getFontHeight(1024) - 2 - (getFontHeight(0) + 100 + 2 + getFontHeight(0))) / getFontHeight(0)) + 8) / 2, 225, getFontHeight(0) * ((306 - getFontHeight(1024) - 2 - (getFontHeight(0) + 100 + 2 + getFontHeight(0))) / getFontHeight(0)) + 8, 4, 4, 15, true);
  }

  /**
   * Does nothing while a popup runs. When the selected cost fits the budget, it pays, applies the
   * level and starts a popup.
   */
  private static void commitMove(boolean confirm)
  {
    if (moveStartTime != -1) {
      return;
    }
    int category = keyMap[(3 * alertIndex)];
    int level = keyMap[(3 * alertIndex + 1)];
    int cost = lookupTileValue(category, level, 1);
    if (cost <= budget)
    {
      budget -= cost;
      if (category == 9)
      {
        int slot = keyMap[(3 * alertIndex + 2)];
        counterTable[slot] = level;
      }
      else if ((category == 3) && (level > 0))
      {
        int slot = keyMap[(3 * alertIndex + 2)];
        for (int cell = 0; cell < 18; cell++) {
          if ((cellType[cell] == 3) && (cellIndex[cell] == slot)) {
            cellState[cell] = orbTile[slot];
            slotDirty[cell] = true;
            break;
          }
        }
        orbTile[slot] = level;
      }
      else
      {
        int slot;
        // Other categories, including a new level-0 orb, go through tryAssignSlot, and only a real
        // slot is marked dirty.
        if ((slot = tryAssignSlot(category, level)) != emptySlot) {
          slotDirty[slot] = true;
        }
      }
      
      playSoundEffect(1, 1);
      moveStartTime = gameTime;
      // A span of 2000 matches the popup's 300 grow, 1400 hold and 300 shrink.
      moveEndTime = (gameTime + 2000);
    }
    
    // This check runs whether or not anything was bought, and it uses the entryCount from the last
    // rebuild.
    if (entryCount <= 0) {
      exitRequested = true;
    }
  }

  /**
   * Draws the bottom HUD: a tiled strip, a divider at y=275, then a two-layer bar, a clamped
   * counter and four hearts unless exitPending is set.
   */
  private static void drawMenuFrame()
  {
    for (int x = 0; x < 240; x += 36) {
      drawFrame(127, x, 307, 36, 0);
    }

    graphics.setColor(9906217);
    graphics.drawLine(0, 275, 240, 275);
    
    // The bar is a left cap, eight 6-pixel middles from x=86 to 128 and a right cap ending at 138.
    if (!exitPending)
    {
      drawFrame(310, 80, 291, 20, 0);
      for (int x = 86; x < 132; x += 6) {
        drawFrame(311, x, 291, 20, 0);
      }
      drawFrame(312, 138, 291, 24, 0);
      // The filled layer is drawn over the empty one and clipped to footerY pixels, so its visible
      // length follows that value.
      setClipRect(80, 291, footerY, 12);
      drawFrame(307, 80, 291, 20, 0);
      for (int x = 86; x < 132; x += 6) {
        drawFrame(308, x, 291, 20, 0);
      }
      drawFrame(309, 138, 291, 24, 0);
    }
    setClipRect(0, 0, 240, 307);
    if (!exitPending)
    {
      int remaining;
      // Negative results show as 0.
      if ((remaining = computeRemainingCount()) < 0) {
        remaining = 0;
      }
      drawFrame(59, 4, 307, 36, 0);
      drawNumberLabel(remaining, 19, 306, 49, 36, -1);
    }
    
    drawFrame(126, 237, 303, 40, 0);
    if (!exitPending)
    {
      // The hearts sit 16 pixels apart at x=161, 177, 193 and 209.
      int heartX = 161;
      for (int heart = 0; heart < 4; heart++)
      {
        int frame = 119;
        if (heart < 4 - brightness) {
          frame = 121;
        }
        
        // Only the leftmost frame-119 heart reacts. For 3000 after checkpoint, once the first 250
        // have passed, it blinks to 121 for 250 of every 500. With brightness 0 no index matches.
        if ((heart == 4 - brightness) && (checkpoint != -1) && (gameTime > checkpoint))
        {
          if (gameTime >= checkpoint + 3000)
          {
            // The lost heart falls away along a parabola
            int elapsed = gameTime - (checkpoint + 3000);
            // This works out to (e*e-464*e)/2000. The heart rises about 26 pixels by e=232, is
            // back at 304 at e=464, and by e=1000 it is 268 lower and 120 to the left.
            int dropY = (elapsed * 2 * 18 - elapsed * 500 + elapsed * elapsed) / 2000;
            int dropX = elapsed * -120 / 1000;

            drawFrame(121, heartX, 304, 40, 0);
            drawFrame(119, heartX + dropX, dropY + 304, 40, 0);
          }
          else
          {
            if ((gameTime > checkpoint + 250) && (gameTime % 500 < 250)) {
              frame = 121;
            }
            drawFrame(frame, heartX, 304, 40, 0);
          }
        }
        else {
          drawFrame(frame, heartX, 304, 40, 0);
        }
        heartX += 16; }
    }
  }
}
