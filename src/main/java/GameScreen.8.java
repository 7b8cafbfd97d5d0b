/*
 * Keeps all game state in static fields and supplies the helpers for a 240 by 307 canvas. It draws
 * tiled backgrounds and boxed text screens, and runs fixed-size pools: 18 cells, 50 animation
 * pairs, 4 cards and three-entry groups, where -1 or emptyMarker marks a free entry. It also keeps
 * a queue of up to 20 actions that later queries replay to work out flags. initGameState must run
 * first, because every pool query and selectSlot reads arrays that it resets. Timers are compared
 * against gameTime, and chapters are grouped in bands of 12 that pick layouts and sounds.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * SCREEN_W and SCREEN_H bound every tiled fill, and TILE_SIZE is the step between tiles on both
    * axes.
    */
   private static final int SCREEN_W = 240;
   private static final int SCREEN_H = 307;
   private static final int TILE_SIZE = 26;
   private static int[] intTable;
   private static int tableOffset;
   private static int tableLength;
   /**
    * Holds the PNG image-data chunk type as bytes.
    */
   private static byte[] idatChunkType = "IDAT".getBytes();
   private static byte[] chunkBuffer = new byte[35020];
   private static int chunkBufferLength;
   private static byte[] dataBuffer = new byte[35020];
   private static int dataBufferLength;
   private static boolean initialized = false;
   /**
    * These use the standard MIDP font constants: proportional bold at medium and large size, and
    * system plain at small size.
    */
   private static Font boldFont = Font.getFont(64, 1, 0);
   private static Font largeBoldFont = Font.getFont(64, 1, 16);
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static Graphics screenGraphics = null;
   private static int viewX = 0;
   private static int viewY = 0;
   private static int viewWidth = 240;
   private static int viewHeight = 307;
   private static int posX;
   private static int posY;
   private static int startX;
   private static int startY;
   private static boolean dragging;
   private static int keyState;
   private static boolean keyPressed;
   private static int keyRepeatCount;
   private static int tickStart;
   private static int tickLength;
   private static int tickCount;
   private static int frameCount;
   private static int[] softKeyIds = new int[4];
   private static byte[] resourceBytes;
   private static byte[] levelBytes;
   private static int[] imageOffsets;
   private static boolean paused;
   private static boolean soundEnabled;
   /**
    * Indices 171, 219 and 267 each begin a run of 48 per-chapter strings, so lookups stay in
    * bounds only for chapters 1 to 48.
    */
   private static String[] stringTable = new String[322];
   private static int[] menuValues = new int[20];
   private static boolean[] progressFlags = new boolean[264];
   private static boolean[] menuFlags = new boolean[20];
   private static boolean repaintPending;
   private static Graphics graphics;
   private static boolean quitRequested = false;
   private static boolean gameRunning;
   private static int[] rowValues = new int[5];
   private static int[] rowTimes = new int[5];
   private static int[] statValues = new int[9];
   private static int maxDepth;
   private static String[] textLines = new String[150];
   private static int panelY;
   private static int bannerX;
   private static int bannerY;
   private static int bannerWidth;
   private static int bannerHeight;
   private static byte[] mapBytes;
   private static int fadeLevel2;
   private static int lastEventTime;
   private static int animPhase;
   private static int animSpeed;
   private static int animTimer;
   private static int rowHeight;
   private static int colWidth;
   private static int gridRows;
   private static int gridRemainder;
   private static int gridSubRow;
   private static int introStep;
   private static int flashFlag;
   private static byte[] imageData;
   private static int cameraX2;
   private static int cameraY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   private static boolean bossActive;
   private static int budget;
   private static int prevSelection;
   private static int currentSlot;
   private static int fallbackTarget;
   private static boolean dragCancelled;
   private static int lastInputTime;
   private static int expireTime;
   private static int focusIcon;
   private static int actionCounter;
   private static int cursorPixelX;
   private static int cursorPixelY;
   private static int paletteShift;
   private static int currentTileType;
   private static boolean hasMoved;
   private static short[] iconOffsets;
   private static int emptySlot;
   /**
    * A cell is free when its cellType is -1. cellIndex, changedFlags and glyphFlags are reset
    * together with it by clearSlot.
    */
   private static int[] cellType;
   private static int[] cellIndex;
   private static short[] glyphOffsets;
   private static boolean[] changedFlags;
   private static int[] glyphFlags;
   private static int costLevelA;
   private static int colIndex;
   /**
    * Sentinel meaning "nothing set" for the slot and target fields, compared with != and ==.
    */
   private static int emptyMarker;
   /**
    * Animation pair i occupies indices 2i and 2i+1 of animX, animY and animFrame, so these arrays
    * need 100 entries for 50 pairs.
    */
   private static int[] animX;
   private static int[] animY;
   private static int[] animFrame;
   private static int[] altarUnit;
   private static int[] altarPending;
   private static int[] altarQueued;
   private static int[] gateUnit;
   private static int[] gateHeld;
   private static int[] gateType;
   private static int[] cardIcons;
   private static int[] cardStates;
   private static int[] counterTimeA;
   private static int[] counterTable;
   private static int counterA;
   private static int counterB;
   private static boolean flagB;
   private static int bannerStart;
   private static int bannerSprite;
   private static int bestSlot;
   private static int comboIndex;
   private static int[] cardKind;
   private static int[] cardType;
   private static int[] cardSprite;
   private static int[] cardTime;
   private static int[] cardDeadline;
   private static int[] cardSpriteId;
   private static int[] envelopeTable;
   /**
    * Records of 8 shorts per card kind; field 2 is a duration in whole units that addSlotTime
    * scales by 1000.
    */
   private static short[] glyphMap;
   private static int bossNextTime;
   private static int bossStage;
   /**
    * actionTypes stores cell slot indices, which are looked up through cellType. actionArgs stores
    * the matching argument, where negative codes such as -3 to -7 select behaviour in the replay
    * queries.
    */
   private static int[] actionTypes;
   private static int[] actionArgs;
   private static int actionCount;
   private static int cellKindAtCursor;
   private static boolean exitPending;
   private static int bonusA;
   private static int bonusB;
   private static int countC;
   private static int baseScore;
   private static short[] shortData;
   private static int extraScore;
   private static int chapter;
   private static int gameTime;

   /**
    * Sets up the timing and layout of an intermission screen for the current chapter, and for
    * later chapters records a grade for the previous one.
    */
   private static void initMenuState(int param) {
      fadeLevel2 = -1;
      lastEventTime = gameTime;
      // Chapters are grouped from chapter 2 in bands of 12. For example, chapter 27 gives gridRows
      // 2 and gridRemainder 1.
      gridRows = (chapter - 2) / 12;
      gridRemainder = (chapter - 2) % 12;
      gridSubRow = 0;
      // Fixed point with 17 fractional bits. For example, gridRows 2 gives 2*240*131072/26 =
      // 2419790.
      animSpeed = gridRows * 240 * 131072 / 26;
      if(param == 1) {
         animPhase = gameTime;
         animSpeed = 3629686;
         introStep = 1;
         rowHeight = 225;
         colWidth = 720;
         flashFlag = 0;
      } else if(param == 2) {
         // Past chapter 48 there is no further screen, so mode 2 becomes mode 0, and mode 0 is
         // also what animTimer stores.
         if(chapter > 48) {
            param = 0;
            animPhase = -1;
            fadeLevel2 = gameTime + 5000;
         } else {
            // The animation starts 4200 time units later.
            animPhase = gameTime + 1800 + 400 + 2000;
            introStep = 1;
         }
      } else {
         animPhase = -1;
         fadeLevel2 = gameTime + 5000;
      }

      // rowHeight and colWidth are chosen from the band index alone: 225 for the first band and
      // 255 after it, then 705 below band 3 and 698 from band 3 on.
      if(gridRows == 0) {
         rowHeight = 225;
      } else {
         rowHeight = 255;
      }

      if(gridRows < 3) {
         colWidth = 705;
      } else {
         colWidth = 698;
      }

      animTimer = param;
      // Needs chapter >= 2 so that chapter-2 is a valid index. The grade is 0 when bonusA <= 0
      // (this also raises flashFlag), 1 when bonusA is between 1 and 100, and 2 above 100.
      if(chapter > 1 && param != 1) {
         if(bonusA <= 0) {
            imageData[chapter - 2] = 0;
            flashFlag = 1;
         } else if(bonusA <= 100) {
            imageData[chapter - 2] = 1;
         } else {
            imageData[chapter - 2] = 2;
         }
      }

   }

   /**
    * Covers the screen with frame 20 tiles, shifting every column by param pixels. For example,
    * param -30 skips the column at -30 and starts at -4.
    */
   private static void drawTilesFrom(int param) {
      int i = 0;

      while(true) {
         int j;
         if(i >= SCREEN_H) {
            return;
         }

         for(j = param; j < SCREEN_W; j += TILE_SIZE) {
            // A column is skipped only when it lies wholly left of x = -TILE_SIZE.
            if(j + TILE_SIZE >= 0) {
               drawFrame(20, j, i, 20, 0);
            }
         }

         i += TILE_SIZE;
      }
   }

   /**
    * Draws the tiled backdrop, then a 145-pixel-tall picture with a text box below it, with the
    * pair centred vertically above the bottom bar.
    */
   private static void drawMainScreen() {
      int i;
      for(i = 0; i < SCREEN_H; i += TILE_SIZE) {
         for(int j = 0; j < SCREEN_W; j += TILE_SIZE) {
            drawFrame(20, j, i, 20, 0);
         }
      }

      graphics.setColor(0);
      // The text box height is the space left under the picture, rounded down to whole lines, plus
      // 4. Taking font heights of 20 and 18: (306-20-153)/18*18+4 = 130, so the picture top is
      // 286/2 - (145+130)/2 = 6. This black fill sits 2 pixels outside that top.
      graphics.fillRect(28, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 - 2, 184, 149);
      drawFrame(cameraY, 120, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2, 17, 0);
      graphics.setColor(16777200);
      // The box begins 1 pixel below the 145-pixel picture and shares the text-area height
      // computed above.
      graphics.fillRect(7, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
      graphics.setColor(0);
      graphics.drawRect(7, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 225, (306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
      graphics.setColor(0);
      drawWrappedLines(bannerWidth, bannerX, bannerY, bannerHeight);
      drawSoftKeys(35, 38);
      // The arrows are shown whenever the text can scroll either way, and each direction is passed
      // on separately.
      if(bannerHeight > 0 || bannerHeight < maxDepth) {
         drawScrollArrows(bannerHeight > 0, bannerHeight < maxDepth);
      }

   }

   private static void advanceMenu() {
      // Scene 405 moves on to 406 and clears the timestamp with -1. Any other scene only restarts
      // its timer at gameTime.
      if(cameraY == 405) {
         cameraY = 406;
         cameraX2 = -1;
      } else {
         cameraX2 = gameTime;
      }
   }

   private static void setScene(int param) {
      cameraTargetX = param;
      cameraTargetY = 0;
      bossActive = false;
   }

   /**
    * Reduces param into 0..4 by repeated adding or subtracting; the second argument is never read.
    * For example, -7 becomes -2 and then 3.
    */
   private static int wrapMod5(int param, int ignored) {
      while(param < 0) {
         param += 5;
      }

      while(param >= 5) {
         param -= 5;
      }

      return param;
   }

   private static int getActiveSlot() {
      // Returns currentSlot only while hasMoved is false. Because selectSlot sets hasMoved, this
      // gives emptySlot after most selections.
      return !hasMoved?currentSlot:emptySlot;
   }

   private static boolean hasSlotChanged() {
      boolean result = false;
      if(fallbackTarget != emptyMarker) {
         result = true;
      }

      return result;
   }

   private static boolean isIdleTooLong() {
      boolean result = false;
      // All four must hold: more than 5000 units since the last input, no fallback target, no
      // cancelled drag, and an active slot.
      if(gameTime - lastInputTime > 5000 && fallbackTarget == emptyMarker && !dragCancelled && getActiveSlot() != emptySlot) {
         result = true;
      }

      return result;
   }

   /**
    * Takes the first free cell out of 18 and resets it through clearSlot before filling it.
    * Returns -1 when all are taken, unlike findSlot, which returns emptySlot.
    */
   private static int allocSlot(int param, int index) {
      for(int i = 0; i < 18; ++i) {
         if(cellType[i] == -1) {
            clearSlot(i);
            cellType[i] = param;
            cellIndex[i] = index;
            return i;
         }
      }

      return -1;
   }

   private static void clearSlot(int param) {
      cellType[param] = -1;
      cellIndex[param] = -1;
      changedFlags[param] = false;
      glyphFlags[param] = -1;
   }

   /**
    * Linear search for an exact (type, index) match. A miss returns emptySlot.
    */
   private static int findSlot(int param, int index) {
      for(int i = 0; i < 18; ++i) {
         if(cellType[i] == param && cellIndex[i] == index) {
            return i;
         }
      }

      return emptySlot;
   }

   // Entries are 7 shorts long: two key values followed by five data fields.
   private static int lookupTileValue(int param, int second, int look) {
      // The first record whose two keys match wins. look 0 returns field 2 times 1000, for example
      // 2 becomes 2000. Looks 1 to 4 return fields 3 to 6 as stored. Any other look, or no match,
      // gives -1, which cannot be told apart from a stored -1.
      for(int i = 0; i < glyphOffsets.length; i += 7) {
         if(glyphOffsets[i] == param && glyphOffsets[i + 1] == second) {
            switch(look) {
            case 0:
               return glyphOffsets[i + 2] * 1000;
            case 1:
               return (int)glyphOffsets[i + 3];
            case 2:
               return (int)glyphOffsets[i + 4];
            case 3:
               return (int)glyphOffsets[i + 5];
            case 4:
               return (int)glyphOffsets[i + 6];
            default:
               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * Matches costLevelA and colIndex against the getTransition and getOffset results of each of
    * the 18 slots in turn.
    */
   private static int findCurrentSlot() {
      for(int i = 0; i < 18; ++i) {
         if(costLevelA == getTransition(i) && colIndex == getOffset(i)) {
            return i;
         }
      }

      return emptySlot;
   }

   /**
    * A pair is free when its first animX entry is -1. Only that first entry receives param, and
    * the second stays -1 after clearPair.
    */
   private static int allocPair(int param) {
      for(int i = 0; i < 50; ++i) {
         if(animX[i << 1] == -1) {
            clearPair(i);
            animX[i << 1] = param;
            return i;
         }
      }

      return -1;
   }

   private static void clearPair(int param) {
      for(int i = 0; i < 2; ++i) {
         animX[(param << 1) + i] = -1;
         animY[(param << 1) + i] = -1;
         animFrame[(param << 1) + i] = -1;
      }

   }

   /**
    * Two pairs are equal only if both entries agree in all three arrays.
    */
   private static boolean pairsEqual(int param, int other) {
      for(int i = 0; i < 2; ++i) {
         if(animX[(param << 1) + i] != animX[(other << 1) + i] || animY[(param << 1) + i] != animY[(other << 1) + i] || animFrame[(param << 1) + i] != animFrame[(other << 1) + i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Gives 0, 1 or 2: the number of entries in the pair whose animX is set.
    */
   private static int countPairItems(int param) {
      int count = 0;

      for(int i = 0; i < 2; ++i) {
         if(animX[(param << 1) + i] != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * The caller chooses the index, so no free-entry search takes place. The entry is reset and
    * given its unit, and the same index is returned; allocValueA and allocTimerA follow the same
    * pattern.
    */
   private static int allocStateA(int param, int unit) {
      resetStateA(param);
      altarUnit[param] = unit;
      return param;
   }

   private static void resetStateA(int param) {
      altarUnit[param] = -1;
      altarPending[param] = emptyMarker;
      altarQueued[param] = emptyMarker;
   }

   private static int allocValueA(int param, int unit) {
      resetValueA(param);
      gateUnit[param] = unit;
      return param;
   }

   private static void resetValueA(int param) {
      gateUnit[param] = -1;
      gateHeld[param] = emptyMarker;
      gateType[param] = -1;
   }

   private static int allocTimerA(int param, int icon) {
      resetTimerA(param);
      cardIcons[param] = icon;
      return param;
   }

   private static void resetTimerA(int param) {
      cardIcons[param] = -1;
      cardStates[param] = emptyMarker;
      counterTimeA[param] = -1;
   }

   /**
    * Always returns 0.
    */
   private static int setPendingAction(int param) {
      counterA = param;
      counterB = 0;
      flagB = false;
      return 0;
   }

   /**
    * Clears the banner and always returns 0, which lets initGameState pass it as a cell index.
    */
   private static int resetBlink() {
      bannerStart = 0;
      bannerSprite = emptyMarker;
      return 0;
   }

   private static boolean hasBestSlot() {
      boolean result = false;
      if(bestSlot != emptyMarker) {
         result = true;
      }

      return result;
   }

   private static int countActiveSlots() {
      int count = 0;

      for(int i = 0; i < 4; ++i) {
         if(cardType[i] != 0) {
            ++count;
         }
      }

      return count;
   }

   // Fades linearly from 255 down to 0 between the card's start time and its deadline.
   private static int computeAlpha(int param, int time) {
      if(exitPending && cellKindAtCursor <= 21) {
         return 255;
      }

      int alpha;
      if((alpha = 255 - (time - cardTime[param] << 8) / (cardDeadline[param] - cardTime[param])) < 0) {
         alpha = 0;
      }

      if(alpha > 255) {
         alpha = 255;
      }

      return alpha;
   }

   private static void resetSlotData(int param) {
      cardKind[param] = -1;
      cardType[param] = 0;
      cardSprite[param] = 0;
      cardDeadline[param] = 0;
      cardSpriteId[param] = emptyMarker;
      envelopeTable[param] = 0;
   }

   /**
    * Cards of type 4 or higher are left unchanged. cardKind must already be set, since -1 would
    * index before the glyphMap record.
    */
   private static void addSlotTime(int param, int count) {
      if(cardType[param] >= 4) {
         return;
      } else {
         // For example, a duration field of 3 and a count of 2 give a delta of 6000.
         int delta = 1000 * (int)glyphMap[(cardKind[param] << 3) + 2] * count;
         cardTime[param] += delta;
         // The start moves later but never past the current time, which keeps the elapsed time in
         // computeAlpha from going negative.
         if(cardTime[param] > gameTime) {
            cardTime[param] = gameTime;
         }

         cardDeadline[param] += delta;
         // Caps the remaining time at five units. With field 3, a deadline at gameTime+12000 plus
         // 6000 is cut back to gameTime+15000.
         int limit = 5 * (1000 * (int)glyphMap[(cardKind[param] << 3) + 2]);
         if(cardDeadline[param] - gameTime > limit) {
            cardDeadline[param] = gameTime + limit;
         }

      }
   }

   /**
    * Empties every pool before anything reads it, then builds the opening cell and cursor.
    */
   private static void initGameState() {
      int i;
      for(i = 0; i < 18; ++i) {
         clearSlot(i);
      }

      for(i = 0; i < 50; ++i) {
         clearPair(i);
      }

      for(i = 0; i < 3; ++i) {
         resetStateA(i);
      }

      for(i = 0; i < 3; ++i) {
         resetValueA(i);
      }

      for(i = 0; i < 4; ++i) {
         resetSlotData(i);
      }

      for(i = 0; i < 2; ++i) {
         counterTable[i] = -1;
         counterTable[i] = -1;
      }

      comboIndex = 0;
      counterA = -1;
      // Since every cell is now free, this always yields slot 0 with type 5 and index 0, and
      // resetBlink also clears the banner.
      int startSlot = allocSlot(5, resetBlink());
      int first = startSlot;
      int second = startSlot;
      currentSlot = startSlot;
      fallbackTarget = emptyMarker;
      focusIcon = 180;
      lastInputTime = 0;
      expireTime = gameTime + 5000;
      hasMoved = false;
      // Type 5 makes selectSlot choose tile type 5 and set hasMoved.
      selectSlot(second);
      paletteShift = currentTileType;
      // The cursor offset is converted to tile units with 18 fractional bits. An offset of 13
      // gives 13*262144/26 = 131072, which is half a tile.
      cursorPixelX = (int)iconOffsets[currentTileType << 1] * 262144 / TILE_SIZE;
      cursorPixelY = (int)iconOffsets[(currentTileType << 1) + 1] * 262144 / TILE_SIZE;
      dragCancelled = false;
      actionCounter = 0;
      int spare = 0;
      comboIndex = 0;
      tryAssignSlot(1, 0);
      tryAssignSlot(2, 0);
      budget = 0;
   }

   // Picks the tile type that matches the selected slot's cell type and index.
   private static void selectSlot(int param) {
      // The previous active slot is saved before currentSlot changes.
      prevSelection = getActiveSlot();
      currentSlot = param;
      lastInputTime = gameTime;
      actionCounter = 0;
      hasMoved = true;
      int type = cellType[param];
      int index = cellIndex[param];
      switch(type) {
      case 0:
         currentTileType = index + 11;
         break;
      case 1:
         if(index == 0) {
            currentTileType = 2;
         } else if(index == 1) {
            currentTileType = 1;
         } else {
            currentTileType = 3;
         }
         break;
      case 2:
         if(index == 0) {
            currentTileType = 9;
         } else if(index == 1) {
            currentTileType = 10;
         } else {
            currentTileType = 8;
         }
         break;
      // Index 0 gives tile 6; any other index gives 7.
      case 3:
         int flip = 0;
         if(index == 0) {
            flip = 1;
         }

         currentTileType = 7 - flip;
         break;
      case 4:
         currentTileType = 4;
         break;
      case 5:
         currentTileType = 5;
         break;
      case 6:
         currentTileType = 0;
         break;
      // Type 7 and unknown types keep the previous tile type. Type 8 also keeps it but clears
      // hasMoved, so getActiveSlot goes back to returning currentSlot.
      case 7:
      default:
         break;
      case 8:
         hasMoved = false;
      }

   }

   private static void clearDelay() {
      // A negative bossNextTime, which showMessage sets, switches this timeout off.
      if(bossNextTime >= 0) {
         if(gameTime >= bossNextTime) {
            bossStage = -1;
         }

      }
   }

   /**
    * Builds and shows a message box for the given kind, with the chapter band choosing sounds and,
    * for kind 0, the box top. Kinds outside 0 to 4 show an empty box.
    */
   private static void showMessage(int amount, int kind) {
      bossNextTime = -1;
      bossStage = kind;
      int textY = 306 - getFontHeight(1024);
      int boxTop = 38;
      int boxLeft = 44;
      int boxRight = 233;
      int anchor = 11;
      String text = "";
      int soundA;
      int soundB;
      // Chapters 1 to 12, 13 to 24, 25 to 36 and above 36 each get their own pair of sound ids.
      if(chapter > 36) {
         soundA = 8;
         soundB = 4;
      } else if(chapter > 24) {
         soundA = 9;
         soundB = 5;
      } else if(chapter > 12) {
         soundA = 10;
         soundB = 6;
      } else {
         soundA = 7;
         soundB = 3;
      }

      if(kind == 0) {
         // Kind 0 inserts the amount into string 317, then combines it with the chapter name in
         // string 44. It uses a full-width box.
         String label = replaceArg(stringTable[317], new StringBuffer().append(amount).toString(), 1);
         String chapterName = stringTable[171 + chapter - 1];
         anchor = 15;
         String merged;
         text = replaceArg(merged = replaceArg(stringTable[44], label, 1), chapterName, 2);
         boxLeft = 0;
         boxRight = 240;
         if(chapter > 36) {
            boxTop = 100;
            textY = 306 - getFontHeight(1024);
         } else if(chapter > 24) {
            boxTop = 93;
            textY = 306 - getFontHeight(1024);
         } else if(chapter > 12) {
            boxTop = 68;
            textY = 306 - getFontHeight(1024);
         } else {
            boxTop = 77;
            textY = 306 - getFontHeight(1024);
         }

         playSoundEffect(soundA, 1);
      } else if(kind == 1) {
         // For example, baseScore 500, bonusB 120, countC 30 and bonusA 40 give a total of 550.
         int total = baseScore + bonusB - countC - bonusA;
         String rank = stringTable[219 + chapter - 1];
         String step1;
         String step2;
         String step3;
         String step4;
         String step5;
         // Passes the six figures to replaceArg in turn, at positions 1 to 6 of template 41.
         String stats = replaceArg(step5 = replaceArg(step4 = replaceArg(step3 = replaceArg(step2 = replaceArg(step1 = replaceArg(stringTable[41], (new StringBuffer()).append(bonusA).toString(), 1), (new StringBuffer()).append(bonusB).toString(), 2), (new StringBuffer()).append(countC).toString(), 3), (new StringBuffer()).append(baseScore).toString(), 4), (new StringBuffer()).append(total).toString(), 5), (new StringBuffer()).append(extraScore).toString(), 6);
         String header;
         text = replaceArg(header = replaceArg(stringTable[42], rank, 1), stats, 2);
         playSoundEffect(soundB, 1);
      } else if(kind == 2) {
         // Kind 2 matches kind 1 except that its rank string comes from the third per-chapter run.
         String rank = stringTable[267 + chapter - 1];
         int total = baseScore + bonusB - countC - bonusA;
         String step1;
         String step2;
         String step3;
         String step4;
         String step5;
         String stats = replaceArg(step5 = replaceArg(step4 = replaceArg(step3 = replaceArg(step2 = replaceArg(step1 = replaceArg(stringTable[41], (new StringBuffer()).append(bonusA).toString(), 1), (new StringBuffer()).append(bonusB).toString(), 2), (new StringBuffer()).append(countC).toString(), 3), (new StringBuffer()).append(baseScore).toString(), 4), (new StringBuffer()).append(total).toString(), 5), (new StringBuffer()).append(extraScore).toString(), 6);
         String header;
         text = replaceArg(header = replaceArg(stringTable[42], rank, 1), stats, 2);
         playSoundEffect(soundB, 1);
      } else if(kind == 3) {
         text = stringTable[315];
      } else if(kind == 4) {
         text = stringTable[316];
      }

      // The box stretches down to the top of the bottom bar.
      drawTextBox(0, text, boxLeft, boxTop, boxRight - boxLeft, textY - boxTop, 7, 9, anchor, true);
   }

   private static void drawBackground() {
      graphics.setColor(15463419);
      graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
      graphics.setColor(11587578);

      // Draws ruled lines one text line apart, starting 7 pixels below panelY and stopping above
      // the bottom bar.
      for(int y = panelY + 9 - 2; y < 306 - getFontHeight(1024); y += getFontHeight(0)) {
         graphics.drawLine(0, y, SCREEN_W, y);
      }

      graphics.setColor(16761024);
      graphics.drawLine(37, 0, 37, SCREEN_H);
      getFontHeight(0);

      // Frame 129 is stacked upward every 40 pixels from the bottom bar while y stays above 40.
      for(int y = 306 - getFontHeight(1024); y > 40; y -= 40) {
         drawFrame(129, 0, y, 36, 0);
      }

      drawFrame(130, 123, 21, 3, 0);
   }

   /**
    * Adds an action to the queue. Once it holds 20 entries, further actions are dropped without
    * notice.
    */
   private static void addAction(int act, int target) {
      if(actionCount >= 20) {
         return;
      }
      actionTypes[actionCount] = act;
      actionArgs[actionCount] = target;
      actionCount++;
   }

   /**
    * Scans from the newest action back to the oldest. It returns the queue index of the latest -3
    * action on a cell of type 1, 2, 3 or 7, or -1 if there is none.
    */
   private static int findLastSpecialAction() {
      for(int i = actionCount - 1; i >= 0; --i) {
         switch(cellType[actionTypes[i]]) {
         case 1:
         case 2:
         case 3:
            if(actionArgs[i] == -3) {
               return i;
            }
            break;
         case 7:
            if(actionArgs[i] == -3) {
               return i;
            }
         }
      }

      return -1;
   }

   private static int findLastMoveAction() {
      for(int i = actionCount - 1; i >= 0; --i) {
         switch(cellType[actionTypes[i]]) {
         case 0:
            if(actionArgs[i] == -4) {
               return i;
            }
            break;
         // Type 5 has no break, so besides -4 it also matches -5 or any non-negative argument
         // through the type 2 and 3 test.
         case 5:
            if(actionArgs[i] == -4) {
               return i;
            }
         case 2:
         case 3:
            if(actionArgs[i] == -4 || actionArgs[i] == -5 || actionArgs[i] >= 0) {
               return i;
            }
            break;
         case 7:
            if(actionArgs[i] == -4 || actionArgs[i] == -5) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Replays the queue from oldest to newest, starting from dragCancelled. A type 4 -7 action
    * freezes, and a later type 0 or 5 -6 action unfreezes. For example, [4:-7, 0:-6] ends
    * unfrozen.
    */
   private static boolean isFrozenState() {
      boolean frozen = dragCancelled;

      for(int i = 0; i < actionCount; ++i) {
         int slot = actionTypes[i];
         if(cellType[slot] == 4 && actionArgs[i] == -7) {
            frozen = true;
         }

         if(frozen && cellType[slot] == 0 && actionArgs[i] == -6) {
            frozen = false;
         }

         if(frozen && cellType[slot] == 5 && actionArgs[i] == -6) {
            frozen = false;
         }
      }

      return frozen;
   }

   /**
    * Starts from counterB and subtracts one for each type 4 -7 action in the queue, so the result
    * can be negative.
    */
   private static int countPendingStops() {
      int count = counterB;

      for(int i = 0; i < actionCount; ++i) {
         if(cellType[actionTypes[i]] == 4 && actionArgs[i] == -7) {
            --count;
         }
      }

      return count;
   }

   /**
    * Starts from whether bestSlot is set. Each type 7 action then overrides it in queue order: -3
    * clears it, and -4 or -5 sets it.
    */
   private static boolean isPendingSpecial() {
      boolean hasBest = false;
      if(bestSlot != emptyMarker) {
         hasBest = true;
      }

      boolean pending = hasBest;

      for(int i = 0; i < actionCount; ++i) {
         if(cellType[actionTypes[i]] == 7) {
            if(actionArgs[i] == -3) {
               pending = false;
            } else if(actionArgs[i] == -4 || actionArgs[i] == -5) {
               pending = true;
            }
         }
      }

      return pending;
   }

}
