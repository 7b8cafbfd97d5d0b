/*
 * Runs the whole game on one background thread. run() loads lookup tables from a resource stream
 * and a stored options record once, then loops until gameThread becomes null. Each pass reads the
 * clock and keys, advances whichever mode is active, and asks the canvas to redraw. Almost all
 * state sits in static fields that the key and paint handlers also use, so those fields are shared
 * across threads. Play is a state machine keyed on contrast, and stage 1 drives a cursor along a
 * ring of tiles, four card slots, three altar units, three gate units, two counter units and a
 * queue of pending actions. A finished session frees its tables and returns to the menu.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] pixelBuffer;
  private static int imageWidth;
  private static int imageHeight;
  private static boolean imageHasAlpha;
  private static byte[] pngTransparencyTag = "tRNS".getBytes();
  private static byte[] pngEndTag = "IEND".getBytes();
  private static byte[] pngDataTag = "IDAT".getBytes();
  private static byte[] buffer = new byte[4096];
  private static byte[] decodeBuffer = new byte[35020];
  private static int decodePos;
  private static int decodeLength;
  private static int decodeOffset;
  private static byte[] rowBuffer = new byte[35020];
  private static int rowIndex;
  private static int rowLength;
  private static boolean[] frameDone;
  private static int bufferPos;
  private static byte[][] frameData;
  private static boolean soundOn = false;
  private static Font smallFont = Font.getFont(64, 1, 8);
  private static Font boldFont = Font.getFont(64, 1, 0);
  private static Graphics offscreenGraphics = null;
  private static int displayState = 0;
  private static int screenHeight = 307;
  private static int viewTop;
  private static int currentTime;
  private static int viewLeft;
  private static int cursorY3;
  private static int lastFrameTime;
  private static boolean altMode;
  private static int comboCount;
  private static int extraScore;
  private static int tickCount;
  private static int tickLimit;
  private static int startTime;
  private static int[] cursorHistory = new int[4];
  /**
   * Eight bytes read from the record named "ropt". The shown code uses index 0 to decide on the
   * intro sound, index 3 as the saved chapter, indexes 4 and 5 for the first-chapter tutorial, and
   * index 7 as the unlocked group that saveOptions writes back.
   */
  private static byte[] optionsRecord;
  /**
   * Filled with 12 bytes from resource "i". It is indexed by resource number, and at session end
   * only entries equal to 1, 3, 4 or 9 have their frame released.
   */
  private static byte[] colorTable;
  /**
   * Holds 639 shorts from resource "i". Entries 453 to 456 give the start and length of a track's
   * range, entries from 457 on map a resource number to a frame index, and entry 17 feeds the key
   * code that ends the intro.
   */
  private static short[] frameIndexTable;
  private static int[] cellStates;
  private static boolean loaded;
  private static boolean demoMode;
  private static boolean busy2;
  private static DataInputStream resourceStream;
  private static String[] stringTable = new String[322];
  private static int[] slotBuffer = new int[20];
  private static boolean[] keyFlags = new boolean[264];
  private static boolean frameReady;
  private static Graphics graphics;
  private static boolean canvasShown;
  private static boolean hasBonus;
  private static boolean dirty2;
  private static boolean gameOverFlag;
  public static boolean suspended;
  private static boolean dialogOpen;
  private static boolean dialogRunning;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int lastKeyTime;
  private static Object keyLock = new Object();
  private static boolean menuOpen;
  private static boolean cheatActive;
  private static boolean introPlaying;
  private static boolean dialogOpen2;
  private static boolean introStarted;
  private static boolean creditsTrigger;
  private static String dialogText;
  private static int cameraX;
  private static int attack;
  private static int itemCounter;
  private static int cursorY;
  private static int highlight;
  private static int selectedItem;
  private static int menuTop;
  private static int visibleRows;
  private static int edgeCount;
  private static int loadPhase;
  private static int menuCount;
  private static int[] entryIds = new int[150];
  private static String[] entryNames = new String[150];
  private static int eventStep;
  private static int eventFlag;
  private static int availableHeight;
  private static String titleText;
  private static boolean dialogActive;
  private static byte[] tagData;
  /**
   * Holds 12 records of four ints, addressed as (record << 2) + field; field 3 of every record is
   * zeroed when a session starts.
   */
  private static int[] encounterTable;
  private static int encounterRate;
  private static String hudText;
  private static int hudSlot;
  /**
   * Holds 40 records of seven ints, addressed as record * 7 + field; field 5 set to -1 marks a
   * record as free when a session starts.
   */
  private static int[] particleData;
  private static int particleIndex;
  private static int fadeLevel2;
  private static int lastEventTime;
  private static int animStartTime;
  private static int animSpeed;
  private static int animTimer;
  private static int gridRows;
  private static int gridRemainder;
  private static int animTimer2;
  private static int animTick;
  private static int flashFlag;
  /**
   * Holds one byte per chapter transition, read at index chapter - 2, so chapters 2 to 48 use
   * entries 0 to 46; a value of 0 or 1 raises the spark count.
   */
  private static byte[] imageData;
  private static int cameraX2;
  /**
   * The stage ends once cameraTargetY reaches this value. cameraTargetY grows by the frame step
   * only while timerRunning is set, and waves spawn only while it is still below cameraTargetX.
   */
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static boolean timerRunning;
  /**
   * Every charge subtracts a cost and then clamps this at 0, so it never stays negative after a
   * charge. Payouts in the card handler add to it.
   */
  private static int budget;
  /**
   * The pair currently carried between cells, or emptyMarker when nothing is carried. Each handler
   * that stores the carried pair into a unit resets this to emptyMarker, so one pair is never held
   * in two places.
   */
  private static int fallbackTarget;
  private static boolean dragCancelled;
  private static int expireTime;
  private static int focusIcon;
  private static int actionCounter;
  /**
   * Fixed-point cursor position. Tile coordinates from iconOffsets are multiplied by 10082, which
   * is 262144 / 26 rounded down, the same scale used for the stop point near the altars.
   */
  private static int cursorPixelX;
  private static int cursorPixelY;
  private static int paletteShift;
  /**
   * The tile the cursor is heading for on a ring of 15 tiles numbered 0 to 14; paletteShift holds
   * the tile it last reached.
   */
  private static int currentTileType;
  private static boolean hasMoved;
  private static int pathAnimFrame;
  private static short[] iconOffsets;
  private static int emptySlot;
  /**
   * Together with cellIndex this describes 18 cells. The type picks which unit arrays cellIndex
   * indexes: 0 card slots, 1 altars, 2 gates, 3 counters, and 4 to 7 single handlers in the action
   * switch.
   */
  private static int[] cellType;
  private static int[] cellIndex;
  private static short[] glyphOffsets;
  private static boolean[] changedFlags;
  private static int[] time;
  private static int costLevelA;
  private static int costLevelB;
  private static int costLevelC;
  private static int emptyMarker;
  /**
   * Holds 50 pairs of two halves each, addressed as (pair << 1) + half. A second half of -1 in
   * animX is read as an empty second half.
   */
  private static int[] animX;
  private static int[] animY;
  private static int[] animFrame;
  /**
   * Per altar: altarPending is the pair being held, altarQueued is promoted into it once
   * altarNextTime has passed, and emptyMarker means none.
   */
  private static int[] altarUnit;
  private static int[] altarPending;
  private static int[] altarQueued;
  private static int[] altarDelay;
  private static int[] altarNextTime;
  /**
   * Per gate: gateHeld is the pair held, gateType selects the particle argument, and damageTimers
   * and damageNumbers are timestamps compared against gameTime.
   */
  private static int[] gateUnit;
  private static int[] gateHeld;
  private static int[] gateType;
  /**
   * damageTimers marks the end of a gate's effect, and the last 500 ms before it write gateType
   * into the held pair. damageNumbers plus 250 ms is the earliest time particles appear.
   */
  private static int[] damageNumbers;
  private static int[] damageTimers;
  /**
   * Per counter: cardStates is the held pair, counterTimeA selects particle arguments, and
   * counterEndA ends the effect, with its last 700 ms used to write into the pair.
   */
  private static int[] cardIcons;
  private static int[] cardStates;
  private static int[] counterTimeA;
  private static int[] counterStartA;
  private static int[] counterEndA;
  private static int[] counterTable;
  private static boolean rushActive;
  private static int rushEndTime;
  private static int counterA;
  private static int counterB;
  private static int maxTime;
  private static boolean flagB;
  private static int bannerStart;
  private static int bannerSprite;
  private static int bestSlot;
  private static int heldReleaseTime;
  private static int comboIndex;
  /**
   * Four card slots indexed in parallel. cardType 0 means empty, and 1 to 6 are steps advanced by
   * the stage-1 loop and the action switch. cardSprite holds the time at which step 2 turns into
   * 3, and cardSpriteId holds the pair built for the slot.
   */
  private static int[] cardKind;
  private static int[] cardType;
  private static int[] cardSprite;
  private static int[] cardTime;
  private static int[] cardDeadline;
  private static int[] cardSpriteId;
  private static int[] cardA;
  /**
   * Holds 640 shorts, eight per cardKind, read as (cardKind << 3) + field. Field 1 is seconds of
   * wait, field 3 is a score multiplier, field 4 is time added when a step is cancelled, field 5
   * bounds the pair size, and bit 0 of field 6 sets the time added during a rush.
   */
  private static short[] glyphMap;
  private static int bossNextTime;
  private static int bossStage;
  /**
   * A FIFO of up to 20 actions. actionTypes holds a cell index and actionArgs an argument, where
   * -2 skips the handler and -3 on an altar cell takes its pair. Only entry 0 is acted on, and
   * only once the cursor has stopped moving.
   */
  private static int[] actionTypes;
  private static int[] actionArgs;
  private static int actionCount;
  private static int trailHead;
  private static int trailCount;
  private static int lastSlot;
  private static int cellKindAtCursor;
  private static boolean exitPending;
  private static boolean loadValid;
  private static boolean saveRequested;
  private static int hintTick;
  private static int dialogStart;
  private static int dialogItem;
  private static boolean canMove;
  private static int fileHandle;
  private static int idleTicks;
  private static int bonusA;
  private static int bonusB;
  private static int countC;
  private static int baseScore;
  private static int deadline;
  private static int remainingWaves;
  private static int waveIndex;
  private static boolean endingShown;
  /**
   * Despite its name this is a time stamp. Gate and counter particles are emitted only when
   * gameTime has passed it, and it is then pushed 200 ms ahead, so emission is throttled to about
   * one burst every 200 ms.
   */
  private static int keyCode;
  private static int waveTimer;
  private static int alertIndex;

  /**
   * Thread body. It loads once, then repeats update, redraw and wait until gameThread is set to
   * null by other code; it checks that field after every step that can take time.
   */
  public final void run() {
    loaded = false;
    loadPhase = -1;
    canvasShown = true;
    try {
      // The reads must follow the resource layout exactly: 12 bytes, then 639 shorts, then 28
      // ints. If a read throws, the later reads are skipped, the tables keep whatever was filled,
      // and startup carries on.
      openResource("i", 0L);
      colorTable = new byte[12];
      readFully(0, 12, colorTable);
      frameIndexTable = new short[639];
      for (int idx = 0; idx < 639; idx++) {
        frameIndexTable[idx] = resourceStream.readShort();
      }
      cellStates = new int[28];
      for (int idx = 0; idx < 28; idx++) {
        cellStates[idx] = resourceStream.readInt();
      }
      closeResource();
    } catch (IOException ex) {
    }

    if (!loaded) {
      startTime = (int) System.currentTimeMillis();
      currentTime = 0;
      comboCount = 0;
      extraScore = 0;
      resetTimer();
      // A missing record, or one that is not exactly eight bytes, is replaced by defaults with
      // indexes 0 and 1 set to 1.
      if ((optionsRecord = readRecord("ropt")) == null || optionsRecord.length != 8) {
        optionsRecord = new byte[8];
        for (int idx = 0; idx < 8; idx++) {
          optionsRecord[idx] = 0;
        }
        optionsRecord[0] = 1;
        optionsRecord[1] = 1;
      }
      // Index 0 is forced to 0 on every start, so the intro sound check later only passes if
      // something sets it back to 1 before the intro runs.
      optionsRecord[0] = 0;
      loadSection(0);
      introPlaying = true;
      highlight = -1;
      introStarted = false;
      creditsTrigger = false;
      itemCounter = -1;
      selectedItem = -1;
      edgeCount = -1;
      dialogOpen2 = false;
      helpShown = false;
      menuStage = 0;
      chapter = 1;
      countdown = 4;
      contrast = 0;
      menuScroll = 0;
      menuOffset = 0;
      menuChoice = -1;
      menuPage = 0;
      introOpen = false;
      helpShown = false;
      // Ten times the width of "w" in font 0; the inner assignment is overwritten at once by the
      // product.
      bonusLevel = (bonusLevel = textWidth(0, "w")) * 10;
      // A stored chapter below 1 means there is no usable save. Chapter, the tutorial flag and the
      // unlocked group are all reset to 1.
      if ((chapter = optionsRecord[3]) < 1) {
        optionsRecord[3] = 1;
        optionsRecord[4] = 1;
        optionsRecord[7] = 1;
        chapter = 1;
      }
      budget = 0;
      emptySlot = -1;
      cellType = new int[18];
      cellIndex = new int[18];
      changedFlags = new boolean[18];
      time = new int[18];
      for (int idx = 0; idx < 18; idx++) {
        clearSlot(idx);
      }
      // The readShorts blocks tile one contiguous range: 3032 shorts at 62, then 280 at 3094 (62 +
      // 3032), 640 at 3374, and 140 at 4014. Changing any count moves every later offset.
      glyphOffsets = readShorts(0, 3094, 280, (short[]) null);
      emptyMarker = -1;
      animX = new int[100];
      animY = new int[100];
      animFrame = new int[100];
      // Only 50 clears are needed because each pair covers two entries of the 100-entry animation
      // arrays.
      for (int idx = 0; idx < 50; idx++) {
        clearPair(idx);
      }
      altarUnit = new int[3];
      altarPending = new int[3];
      altarQueued = new int[3];
      altarDelay = new int[3];
      altarNextTime = new int[3];
      for (int idx = 0; idx < 3; idx++) {
        resetStateA(idx);
      }
      gateUnit = new int[3];
      gateHeld = new int[3];
      gateType = new int[3];
      damageNumbers = new int[3];
      damageTimers = new int[3];
      for (int idx = 0; idx < 3; idx++) {
        resetValueA(idx);
      }
      cardIcons = new int[2];
      cardStates = new int[2];
      counterTimeA = new int[4];
      counterStartA = new int[2];
      counterEndA = new int[2];
      for (int idx = 0; idx < 2; idx++) {
        resetTimerA(idx);
      }
      rushActive = false;
      bannerStart = 0;
      bannerSprite = emptyMarker;
      counterA = -1;
      counterB = 0;
      cardKind = new int[4];
      cardType = new int[4];
      cardSprite = new int[4];
      cardDeadline = new int[4];
      cardSpriteId = new int[4];
      cardA = new int[4];
      cardTime = new int[4];
      glyphMap = readShorts(0, 3374, 640, (short[]) null);
      for (int idx = 0; idx < 4; idx++) {
        resetSlotData(idx);
      }
      costLevelA = 2;
      costLevelB = 2;
      costLevelC = 0;
      bestSlot = emptyMarker;
      iconOffsets = readShorts(0, 4014, 140, (short[]) null);
      comboIndex = 0;
      counterTable = new int[2];
      for (int idx = 0; idx < 2; idx++) {
        counterTable[idx] = -1;
      }
      initGameState();
      effectBuffer = readShorts(0, 62, 3032, (short[]) null);
      encounterTable = null;
      hudText = null;
      hudSlot = -1;
      particleData = null;
      imageData = null;
      keyMap = null;
      actionTypes = null;
      actionArgs = null;
      loadStrings(0);
      // This is set before loadFrames(0), so a later pass through run() that finds loaded true
      // skips all this table setup.
      loaded = true;
      loadFrames(0);
      demoMode = true;
    }

    hasBonus = false;
    dirty2 = false;
    gameOverFlag = false;
    dialogOpen = false;
    dialogRunning = true;
    dialogActive = false;
    busy2 = false;
    suspended = false;
    loadMainMenu();
    resetKeys();

    // Each pass through the labelled loop clears menuOpen and runs one update. The inner do-while
    // only repeats with 100 ms sleeps while suspended is true.
    mainLoop: while (true) {
      if (gameThread == null) {
        return;
      }
      menuOpen = false;
      do {
        if (!suspended) {
          updateTimer();
          handleKeys();
          if (gameThread == null) {
            return;
          }

          // A pending dialog stops the game update and only forces a redraw for this pass.
          if (dialogActive) {
            dialogRunning = false;
            dialogOpen = true;
          } else if (dirty2) {
            int inGame;
            if (creditsStarted) {
              inGame = 0;
            } else {
              // The frame step is taken from cursorY3 and capped at 200. A long stall therefore
              // advances gameTime by at most 200, so timers cannot jump far in one pass.
              if ((fontScale = cursorY3) > 200) {
                fontScale = 200;
              }
              gameTime += fontScale;
              dialogOpen = true;
              switch (contrast) {
                case 0:
                  enterStage(7);
                  break;

                case 1: {
                  int expiredFlag = 0;
                  if (gameTime > expireTime) {
                    expiredFlag = 1;
                  }
                  int animateStep = expiredFlag;
                  // When the cursor is idle and the 200 ms timer has expired, actionCounter cycles
                  // 0 to 39 and picks an idle icon from iconOffsets[30..69] added to 180.
                  if (expiredFlag != 0 && isIdleTooLong()) {
                    expireTime = gameTime + 200;
                    if (++actionCounter >= 40) {
                      actionCounter = 0;
                    }
                    focusIcon = 180 + iconOffsets[30 + actionCounter];
                  }

                  if (!isIdleTooLong() && !hasMoved) {
                    focusIcon = 180;
                  }

                  if (hasMoved) {
                    int tile = paletteShift;
                    // This is the travel budget for this pass. The frame step is multiplied by
                    // 1000, or by a tenth of lookupTileValue(8, comboIndex, 0) once comboIndex is
                    // positive.
                    int distanceLeft = fontScale * (comboIndex <= 0 ? 1000 : lookupTileValue(8, comboIndex, 0) / 10);
                    int tileDelta = currentTileType - paletteShift;
                    boolean backwards = false;

                    // The cursor takes the shorter way round the 15-tile ring. For example, from
                    // tile 2 to 12 the delta is 10, which is above 8, so it walks backwards 2, 1,
                    // 0, 14, 13, 12. From 12 to 1 the delta is -11, which is -8 or lower, so it
                    // walks forwards 12, 13, 14, 0, 1.
                    if (tileDelta <= 8 && (tileDelta >= 0 || tileDelta <= -8)) {
                    } else {
                      backwards = true;
                    }

                    int dx = 0;
                    int dy = 0;

                    while (distanceLeft > 0) {
                      // Each waypoint is the next tile's coordinates in the fixed-point scale, and
                      // the loop keeps walking waypoints until the travel budget runs out.
                      int targetX = iconOffsets[tile << 1] * 10082;
                      int targetY = iconOffsets[(tile << 1) + 1] * 10082;
                      dx = targetX - cursorPixelX;
                      dy = targetY - cursorPixelY;
                      int dist;
                      if (dx == 0) {
                        dist = dy;
                      } else if (dy == 0) {
                        dist = dx;
                      } else {
                        // approximate distance without a square root
                        int fromX = cursorPixelX;
                        int fromY = cursorPixelY;
                        int absDy = (targetY > fromY) ? targetY - fromY : fromY - targetY;
                        int absDx = (targetX > fromX) ? targetX - fromX : fromX - targetX;
                        int minDelta = absDy < absDx ? absDy : absDx;
                        int maxDelta = absDy < absDx ? absDx : absDy;

                        // The weights 441/1024 and 1007/1024, with a small correction when the
                        // sides differ by less than 16 times, give an octagonal estimate. For dx
                        // 3000 and dy 4000 it computes 1,323,000 + 4,028,000 - 160,000 =
                        // 5,191,000, which shifted right by 10 gives 5069 against a true 5000.
                        dist = minDelta * 441 + maxDelta * 1007;

                        if (maxDelta < minDelta << 4) {
                          dist -= maxDelta * 40;
                        }

                        dist >>= 10;
                      }

                      if (dist < 0) {
                        dist = -dist;
                      }

                      // If the waypoint is within the remaining budget, the cursor snaps to it and
                      // the leftover budget carries to the next tile. Otherwise the cursor moves
                      // part way and the budget ends.
                      if (dist == 0 || distanceLeft > dist) {
                        cursorPixelX = targetX;
                        cursorPixelY = targetY;
                        distanceLeft -= dist;
                        // Intermediate tiles step round the ring with wrap-around at 0 and 14.
                        // Reaching currentTileType stores the icon and clears hasMoved, which lets
                        // the action queue run.
                        if (tile != currentTileType) {
                          if (backwards) {
                            --tile;
                            if (tile < 0) {
                              tile = 14;
                            }
                          } else {
                            ++tile;
                            if (tile == 15) {
                              tile = 0;
                            }
                          }
                        } else {
                          pathAnimFrame = focusIcon;
                          hasMoved = false;
                          distanceLeft = 0;
                        }
                      } else {
                        // The partial step is budget * delta / dist. For large distances both
                        // delta and dist are first shifted right by 14 or 10 so the product stays
                        // within int. For example, a budget of 40,000 times a delta of 2,000,000
                        // would overflow, but times 2,000,000 >> 14 = 122 it does not.
                        if (dist >= 262144) {
                          cursorPixelX += distanceLeft * (dx >> 14) / (dist >> 14);
                          cursorPixelY += distanceLeft * (dy >> 14) / (dist >> 14);
                        } else if (dist >= 16384) {
                          cursorPixelX += distanceLeft * (dx >> 10) / (dist >> 10);
                          cursorPixelY += distanceLeft * (dy >> 10) / (dist >> 10);
                        } else {
                          cursorPixelX += distanceLeft * dx / dist;
                          cursorPixelY += distanceLeft * dy / dist;
                        }

                        distanceLeft = 0;
                      }
                    }
                    paletteShift = tile;

                    // The four-frame icon range is chosen by the last step's direction, with
                    // vertical movement taking priority. Within the range it advances one frame
                    // per 100 ms, and it restarts at the first frame when the direction changes.
                    if (hasMoved) {
                      int firstIcon = 180;
                      int lastIcon = 180;
                      if (dy > 0) {
                        firstIcon = 202;
                        lastIcon = 205;
                      } else if (dy < 0) {
                        firstIcon = 198;
                        lastIcon = 201;
                      } else if (dx > 0) {
                        firstIcon = 194;
                        lastIcon = 197;
                      } else if (dx < 0) {
                        firstIcon = 190;
                        lastIcon = 193;
                      }

                      if (focusIcon >= firstIcon && focusIcon <= lastIcon) {
                        if (animateStep != 0) {
                          if (++focusIcon > lastIcon) {
                            focusIcon = firstIcon;
                          }
                          expireTime = gameTime + 100;
                        }
                      } else {
                        focusIcon = firstIcon;
                        expireTime = gameTime + 100;
                      }
                    }
                  }

                  // While exitPending is set, updateStage is called when a save is requested and
                  // no tutorial blocks, when the hint deadline passes, or when certain cursor
                  // kinds meet a matching active slot.
                  if (exitPending && !canMove) {
                    if (exitPending && !canMove) {
                      if (saveRequested && !needsBlockingTutorial()) {
                        updateStage();
                      }

                      if (hintTick >= 0 && gameTime > hintTick) {
                        updateStage();
                      }

                      if ((cellKindAtCursor == 1 || cellKindAtCursor == 15) && isSlotOfCategory(getActiveSlot())) {
                        updateStage();
                      }

                      if (gameTime > dialogStart + 500) {
                        dialogStart = gameTime + 500;
                      }
                    }
                  } else if (!endingShown && cameraTargetY >= cameraTargetX) {
                    endingShown = true;
                  }

                  // When an altar's time comes, its pending pair is charged against budget and
                  // cleared, and the queued pair then takes its place.
                  for (int altar = 0; altar < 3; altar++) {
                    if (altarUnit[altar] != -1 && isStateSet(altar)) {
                      int slot = altar;
                      if (isStateSet(altar) && gameTime > altarNextTime[slot]) {
                        if (altarPending[slot] != emptyMarker) {
                          int pendingSlot = slot;
                          int actionIdx = 0;
                          int busy;
                          // This linear scan looks for any queued -3 action on this altar's cell.
                          // If one is found, the altar is skipped for this pass, so a pair about
                          // to be picked up is not charged and removed first.
                          while (true) {
                            if (actionIdx >= actionCount) {
                              busy = 0;
                              break;
                            }
                            int actionCell = actionTypes[actionIdx];
                            if (cellType[actionCell] == 1 && cellIndex[actionCell] == pendingSlot && actionArgs[actionIdx] == -3) {
                              busy = 1;
                              break;
                            }
                            actionIdx++;
                          }
                          // The continue also skips the promotion of altarQueued, so it waits
                          // until the pickup has run.
                          if (busy != 0) {
                            continue;
                          }
                          int releaseSlot = slot;
                          int pair;
                          if ((pair = altarPending[releaseSlot]) != emptyMarker) {
                            // The same charge pattern appears throughout: cost goes to countC and
                            // is taken from budget, budget is floored at 0, and the pair is freed.
                            int cost = nodeCost(pair);
                            countC += cost;
                            if ((budget -= cost) < 0) {
                              budget = 0;
                            }
                            clearPair(pair);
                            altarPending[releaseSlot] = emptyMarker;
                          }
                        }
                        altarPending[slot] = altarQueued[slot];
                        altarQueued[slot] = emptyMarker;
                      }
                    }
                  }

                  for (int gate = 0; gate < 3; gate++) {
                    if (gateUnit[gate] != -1 && hasTagValue(gate)) {
                      int slot = gate;
                      if (hasTagValue(gate) && gateHeld[slot] != emptyMarker) {
                        // In the last 500 ms before damageTimers, gateType is written into the
                        // last used entry of the held pair. The entry is (pair << 1) +
                        // countPairItems(pair) - 1, so a one-item pair gets its first half.
                        if (gameTime > damageTimers[slot] - 500) {
                          animY[(gateHeld[slot] << 1) + countPairItems(gateHeld[slot]) - 1] = gateType[slot];
                        }
                        if (gameTime > damageNumbers[slot] + 250 && gameTime > keyCode) {
                          // Gate 1 starts at x 87 + 22 = 109, gate 0 at 153 and gate 2 at 197.
                          // endX adds a random offset of -22 to +22 around that centre.
                          int startX = 87;
                          if (slot == 0) {
                            startX += 44;
                          } else if (slot == 2) {
                            startX += 88;
                          }
                          startX += 22;
                          int endX = startX - 22 + nextPositiveRandom() % 45;
                          int color = 0;
                          // The last argument of addArcParticle comes from gateType. A gateType of
                          // -1, set when the effect ends, keeps 0.
                          switch (gateType[slot]) {
                            case 0:
                              color = 13545456;
                              break;
                            case 1:
                              color = 7611904;
                              break;
                            case 2:
                              color = 16723758;
                              break;
                            case 3:
                              color = 16710131;
                              break;
                            default:
                              break;
                          }
                          addArcParticle(startX, 192, endX, 216, 500, color);
                        }
                        if (gameTime > damageTimers[slot]) {
                          gateType[slot] = -1;
                        }
                      }
                    }
                  }

                  for (int counter = 0; counter < 2; counter++) {
                    if (cardIcons[counter] != -1 && hasCounterValue(counter)) {
                      int slot = counter;
                      if (hasCounterValue(counter) && cardStates[slot] != emptyMarker) {
                        // Counters use an if/else: particles are emitted only before the final 700
                        // ms, and during that window the value is written into the held pair
                        // instead.
                        if (gameTime > counterEndA[slot] - 700) {
                          animFrame[(cardStates[slot] << 1) + countPairItems(cardStates[slot]) - 1] = counterTimeA[slot];
                        } else if (gameTime > keyCode) {
                          // Counter 1 uses base x 212 and y 168, and counter 0 sits 9 left and 31
                          // up. Start points are scattered over 19 by 15 pixels and end at base +
                          // (19, 7).
                          int baseX = 212;
                          int baseY = 168;
                          if (slot == 0) {
                            baseY -= 31;
                            baseX -= 9;
                          }
                          int endX = baseX + 19;
                          int endY = baseY + 7;
                          int startX = baseX + (12 + nextPositiveRandom() % 19);
                          int startY = baseY + nextPositiveRandom() % 15;
                          int colorA = 16777215;
                          int colorB = 16777215;
                          switch (counterTimeA[slot]) {
                            case 0:
                              colorA = 16763904;
                              colorB = 16596992;
                              break;
                            case 1:
                              colorA = 16674129;
                              colorB = 16702810;
                              break;
                            case 2:
                              colorA = 14821139;
                              colorB = 14821139;
                              break;
                            case 3:
                              colorA = 16776166;
                              colorB = 2105376;
                              break;
                            default:
                              break;
                          }
                          addArcParticle(startX, startY, endX, endY, 700, (nextPositiveRandom() & 1) == 0 ? colorA : colorB);
                        }
                        if (gameTime > counterEndA[slot]) {
                          counterTimeA[slot] = -1;
                        }
                      }
                    }
                  }

                  // After maxTime passes, flagB adds 4 back to counterB once.
                  if (flagB && gameTime > maxTime) {
                    counterB += 4;
                    flagB = false;
                  }

                  if (rushActive && gameTime > rushEndTime) {
                    rushActive = false;
                  }

                  // The banner pair is charged and freed 1000 ms after bannerStart, and the case-5
                  // cell handler refreshes bannerStart.
                  if (bannerSprite != emptyMarker && gameTime > bannerStart + 1000) {
                    int cost = nodeCost(bannerSprite);
                    countC += cost;
                    if ((budget -= cost) < 0) {
                      budget = 0;
                    }
                    clearPair(bannerSprite);
                    bannerSprite = emptyMarker;
                  }

                  for (int card = 0; card < 4; card++) {
                    if (cardType[card] != 0) {
                      int slot = card;
                      // While isStageRunning is true, the deadlines of slots below step 4 move
                      // forward by the frame step, so their time is frozen.
                      if (isStageRunning() && cardType[slot] < 4) {
                        cardDeadline[slot] += fontScale;
                      }
                      // Step 4 becomes 5 once its deadline, set 2000 ms ahead at the match, has
                      // passed.
                      if (cardType[slot] == 4) {
                        if (gameTime > cardDeadline[slot]) {
                          cardType[slot] = 5;
                        }
                      } else if (cardType[slot] == 6) {
                        if (gameTime >= cardDeadline[slot] + 700) {
                          int next;
                          int found;
                          // A finished slot waits 700 ms. The scan then stops at the first later
                          // slot that still has a cell with containsId true or is at step 4 or 5.
                          // Only if it reaches 4 are the slots compacted.
                          for (next = slot + 1; next < 4 && (((found = findSlot(0, next)) == -1
                              || !containsId(found)) && (cardType[next] != 4 && cardType[next] != 5)); next++) {}
                          // Compaction copies each later occupied slot down into the lowest free
                          // index and clears its source, keeping occupied slots contiguous from 0.
                          if (next == 4) {
                            resetSlotData(slot);
                            int target = slot;
                            for (int source = slot + 1; source < 4; source++) {
                              if (cardType[source] != 0) {
                                int from = source;
                                int to = target;
                                cardKind[to] = cardKind[from];
                                cardType[to] = cardType[from];
                                cardSprite[to] = cardSprite[from];
                                cardDeadline[to] = cardDeadline[from];
                                cardSpriteId[to] = cardSpriteId[from];
                                cardA[to] = cardA[from];
                                cardTime[to] = cardTime[from];
                                resetSlotData(from);
                                target++;
                              }
                            }
                            // After the shift, card cells whose slot now has a negative cardKind
                            // are cleared. The check relies on resetSlotData leaving cardKind
                            // negative.
                            for (int cell = 0; cell < 18; cell++) {
                              if (cellType[cell] == 0 && cardKind[cellIndex[cell]] < 0) {
                                clearSlot(cell);
                              }
                            }
                          }
                        }
                      } else {
                        // Step 2 turns into 3 when gameTime passes the time stored in cardSprite,
                        // and a pair is built for the slot at that moment.
                        if (cardType[slot] == 2 && gameTime > cardSprite[slot]) {
                          cardType[slot] = 3;
                          int pair = -1;
                          // While exitPending is set, the pair is always kind 3 with first-half
                          // value 2.
                          if (exitPending) {
                            int pickKind = 0;
                            int pickColor = 0;
                            pair = allocPair(3);
                            animY[pair << 1] = 2;
                          } else if (hasBestSlot() && nextPositiveRandom() % 4 == 0
                              && (chapter > 10 || animX[(bestSlot << 1) + 1] == -1)) {
                            int kind;
                            pair = allocPair(kind = animX[bestSlot << 1]);
                            for (int half = 0; half < 2; half++) {
                              animX[(pair << 1) + half] = animX[(bestSlot << 1) + half];
                              animY[(pair << 1) + half] = animY[(bestSlot << 1) + half];
                              animFrame[(pair << 1) + half] = animFrame[(bestSlot << 1) + half];
                            }
                            if (animY[pair << 1] == -1) {
                              int color = nextPositiveRandom() % 4;
                              animY[pair << 1] = color;
                            }
                          }
                          if (pair == -1) {
                            // The size is 2 + random % (field 5 - 1), so a field value of 4 gives
                            // sizes 2 to 4. A size of 4 or more fills the second half too.
                            int size = 2 + nextPositiveRandom() % (glyphMap[(cardKind[slot] << 3) + 5] - 1);
                            int kind = nextPositiveRandom() % 4;
                            int color = nextPositiveRandom() % 4;
                            pair = allocPair(kind);
                            animY[pair << 1] = color;
                            if (size >= 4) {
                              int secondKind = nextPositiveRandom() % 4;
                              animX[(pair << 1) + 1] = secondKind;
                              int secondColor = nextPositiveRandom() % 4;
                              animY[(pair << 1) + 1] = secondColor;
                            }
                            // When findSlot(3, 0) finds a slot, a random frame below range is
                            // stored. The range is 1, or counterTable[0] + 2 once that is set, and
                            // it goes in the first half for size 3 or the second half for size 5.
                            if (findSlot(3, 0) >= 0) {
                              int range = 1;
                              if (counterTable[0] != -1) {
                                range = 1 + (counterTable[0] + 1);
                              }
                              int frame = nextPositiveRandom() % range;
                              if (size == 3) {
                                animFrame[pair << 1] = frame;
                              } else if (size == 5) {
                                animFrame[(pair << 1) + 1] = frame;
                              }
                            }
                          }
                          if (pair >= 0) {
                            cardSpriteId[slot] = pair;
                          }
                        }
                        int alpha = computeAlpha(slot, gameTime);
                        int prevAlpha;
                        // Because prevAlpha must be above 64, the condition reduces to alpha
                        // falling from above 64 into 25 to 64 during this frame. At that moment a
                        // hint text is shown with a 6000 ms deadline, unless cellKindAtCursor is
                        // above 25.
                        if (((prevAlpha = computeAlpha(slot, gameTime - fontScale)) <= 24 || alpha > 24) && prevAlpha > 64 && alpha <= 64) {
                          int found = findSlot(0, slot);
                          int hintKind = 25;
                          if (cellKindAtCursor <= 25) {
                            timerRunning = false;
                            cellKindAtCursor = 25;
                            dialogItem = found;
                            exitPending = true;
                            hintTick = gameTime + 6000;
                            drawTextBox(0, stringTable[88 + cellKindAtCursor], 0, 0, 240, 153, 2, 2, 8, true);
                            timerRunning = false;
                          }
                        }
                        // A slot at step 1 to 3 whose alpha reaches 0 is charged its cost, and its
                        // pair is freed if it was built. It then moves to step 6 and is later
                        // cleared by the 700 ms wait.
                        if ((cardType[slot] == 3 || cardType[slot] == 2 || cardType[slot] == 1) && alpha <= 0) {
                          if ((budget -= computeSlotCost(slot)) < 0) {
                            budget = 0;
                          }
                          bonusA += computeSlotCost(slot);
                          if (cardType[slot] == 3) {
                            clearPair(cardSpriteId[slot]);
                          }
                          cardType[slot] = 6;
                        }
                      }
                    }
                  }

                  // Outside exitPending, a wave spawns while active slots number fewer than entry
                  // 2 of the chapter's four-short row in effectBuffer, time is left, and gameTime
                  // has passed idleTicks.
                  if (exitPending) {
                    int waveDue = 0;
                    if (cellKindAtCursor == 5 && countActiveSlots() == 0) {
                      waveDue = 1;
                    }
                    if (waveDue != 0) {
                      spawnWave();
                    }
                  } else if (countActiveSlots() < effectBuffer[4 * (chapter - 1) + 2] && cameraTargetY < cameraTargetX && gameTime > idleTicks) {
                    spawnWave();
                  }

                  // While the cursor is still moving, a queued altar action with an even index and
                  // an argument of 0 or more fires early. This happens once the cursor is on the
                  // altar row less than 373051 fixed-point units to the left of the stop point.
                  if (actionCount > 0 && hasMoved) {
                    int cell = actionTypes[0];
                    if (cellType[cell] == 1 && (cellIndex[cell] & 1) == 0 && actionArgs[0] >= 0) {
                      int altar = cellIndex[cell];
                      int stopX = iconOffsets[altar + 4] * 262144 / 26;
                      int stopY = iconOffsets[5] * 262144 / 26;
                      int gap = stopX - cursorPixelX;
                      if (cursorPixelY == stopY && gap > 0 && gap < 373051) {
                        assignState(altar, actionArgs[0]);
                      }
                    }
                  }

                  // The head action runs only after the cursor has arrived, and it is always
                  // removed from the queue even when its arg is -2 and no handler runs.
                  if (actionCount > 0 && !hasMoved) {
                    int cell = actionTypes[0];
                    if (actionArgs[0] != -2) {
                      switch (cellType[cell]) {
                        case 0: {
                          int card = cellIndex[cell];
                          switch (cardType[card]) {
                            // The first action on a step-1 card starts its timer, with field 1
                            // seconds added to gameTime. If dragCancelled was set, the action
                            // instead clears it and adds field 4.
                            case 1:
                              if (dragCancelled) {
                                dragCancelled = false;
                                addSlotTime(card, glyphMap[(cardKind[card] << 3) + 4]);
                                break;
                              }
                              cardType[card] = 2;
                              cardSprite[card] = gameTime + 1000 * glyphMap[(cardKind[card] << 3) + 1];
                              addSlotTime(card, 1);
                              break;

                            case 2:
                              if (dragCancelled) {
                                dragCancelled = false;
                                addSlotTime(card, glyphMap[(cardKind[card] << 3) + 4]);
                              }
                              break;

                            case 3:
                              if (hasSlotChanged()) {
                                if (pairsEqual(cardSpriteId[card], fallbackTarget)) {
                                  int bonus;
                                  // The reward scales with remaining alpha in steps of 50. For
                                  // example, an alpha of 120 and a field 3 of 10 give (1 + 2) * 10
                                  // = 30, so cardA becomes the pair's cost plus 30.
                                  int total = bonus = (1 + computeAlpha(card, gameTime) / 50)
                                      * glyphMap[(cardKind[card] << 3) + 3];
                                  cardA[card] = nodeCost(cardSpriteId[card]) + total;
                                  clearPair(fallbackTarget);
                                  fallbackTarget = emptyMarker;
                                  cardType[card] = 4;
                                  cardDeadline[card] = gameTime + 2000;
                                }
                                break;
                              }
                              if (dragCancelled) {
                                dragCancelled = false;
                                addSlotTime(card, glyphMap[(cardKind[card] << 3) + 4]);
                              }
                              break;

                            // The payout returns cardA to budget and adds the profit beyond the
                            // pair's cost to baseScore; a profit of 5 or more also sets hudText
                            // and hudSlot. While exitPending is set, the slot is still finished
                            // but pays nothing.
                            case 5:
                              if (!exitPending) {
                                budget += cardA[card];
                                int cost = nodeCost(cardSpriteId[card]);
                                int profit = cardA[card] - cost;
                                baseScore += profit;
                                bonusB += cost;
                                // For card 0 this gives baseY 47 and baseX 192. popupX is the
                                // middle of a 26-pixel cell, 205, and popupY is 47 + ((2 + 39) >>
                                // 1) = 67.
                                int baseY = 23 + (5 - card - 1) * 6;
                                int baseX;
                                int popupX = (baseX = 88 + (5 - card - 1) * 26)
                                    + (88 + (5 - card) * 26 - baseX >> 1);
                                int popupY = baseY + (23 + (5 - card - 1) * 6
                                    + (5 - card - 1) / 2 + 39 - baseY >> 1);
                                if (profit >= 5) {
                                  String label = stringTable[143];
                                  hudSlot = encounterRate;
                                  addPopup(popupY, popupX, cost + profit);
                                  hudText = label;
                                } else {
                                  addPopup(popupY, popupX, cost + profit);
                                }
                              }
                              clearPair(cardSpriteId[card]);
                              cardSpriteId[card] = emptyMarker;
                              cardType[card] = 6;
                              cardDeadline[card] = gameTime;
                              // deadline is set only once, the first time the count reaches entry
                              // 1 of the chapter row. The stage-over check below waits 3000 ms
                              // after it.
                              if (deadline == -1 && computeRemainingCount() >= effectBuffer[4 * (chapter - 1) + 1]) {
                                deadline = gameTime;
                                playSoundEffect(2, 1);
                              }
                              break;

                            default:
                              break;
                          }
                          break;
                        }

                        // An arg of -3 takes the altar's pending pair into fallbackTarget unless
                        // something is already carried or the step was cancelled. Any other arg is
                        // passed to assignState.
                        case 1: {
                          int altar = cellIndex[cell];
                          if (actionArgs[0] == -3) {
                            if (!hasSlotChanged() && !dragCancelled) {
                              fallbackTarget = altarPending[altar];
                              altarPending[altar] = emptyMarker;
                            }
                            break;
                          }
                          assignState(altar, actionArgs[0]);
                          break;
                        }

                        // A gate whose tag value is already set ignores actions. Otherwise a
                        // carried pair is placed in the gate or merged with its pair through
                        // linkNodes, and with nothing carried the gate's pair is taken back. An
                        // arg of 0 or more also starts the gate through setTagSlot.
                        case 2: {
                          int gate;
                          if (!hasTagValue(gate = cellIndex[cell])) {
                            if (actionArgs[0] >= 0) {
                              if (hasSlotChanged()) {
                                if (gateHeld[gate] != emptyMarker) {
                                  if (linkNodes(gateHeld[gate], fallbackTarget)) {
                                    setTagSlot(gate, gateHeld[gate], actionArgs[0]);
                                    fallbackTarget = emptyMarker;
                                  }
                                } else {
                                  setTagSlot(gate, fallbackTarget, actionArgs[0]);
                                  fallbackTarget = emptyMarker;
                                }
                              } else if (gateHeld[gate] != emptyMarker) {
                                setTagSlot(gate, gateHeld[gate], actionArgs[0]);
                              }
                            } else if (hasSlotChanged()) {
                              if (gateHeld[gate] != emptyMarker) {
                                if (linkNodes(gateHeld[gate], fallbackTarget)) {
                                  fallbackTarget = emptyMarker;
                                }
                              } else {
                                gateHeld[gate] = fallbackTarget;
                                fallbackTarget = emptyMarker;
                              }
                            } else if (!dragCancelled) {
                              fallbackTarget = gateHeld[gate];
                              gateHeld[gate] = emptyMarker;
                            }
                          }
                          break;
                        }

                        // This follows the gate rules, except that with an arg of 0 or more and
                        // nothing carried, setCounterSlot is called with fallbackTarget rather
                        // than the held pair.
                        case 3: {
                          int counter;
                          if (!hasCounterValue(counter = cellIndex[cell])) {
                            if (actionArgs[0] >= 0) {
                              if (hasSlotChanged()) {
                                if (cardStates[counter] != emptyMarker) {
                                  if (linkNodes(cardStates[counter], fallbackTarget)) {
                                    setCounterSlot(counter, cardStates[counter], actionArgs[0]);
                                    fallbackTarget = emptyMarker;
                                  }
                                } else {
                                  setCounterSlot(counter, fallbackTarget, actionArgs[0]);
                                  fallbackTarget = emptyMarker;
                                }
                              } else {
                                setCounterSlot(counter, fallbackTarget, actionArgs[0]);
                              }
                            } else if (hasSlotChanged()) {
                              if (cardStates[counter] != emptyMarker) {
                                if (linkNodes(cardStates[counter], fallbackTarget)) {
                                  fallbackTarget = emptyMarker;
                                }
                              } else {
                                cardStates[counter] = fallbackTarget;
                                fallbackTarget = emptyMarker;
                              }
                            } else if (!dragCancelled) {
                              fallbackTarget = cardStates[counter];
                              cardStates[counter] = emptyMarker;
                            }
                          }
                          break;
                        }

                        // Each uncancelled action uses one of counterB and sets dragCancelled, so
                        // repeats do not count twice. startTimer runs when counterB reaches 0.
                        case 4:
                          if (!hasSlotChanged() && !dragCancelled) {
                            dragCancelled = true;
                            --counterB;
                          }
                          if (counterB == 0) {
                            startTimer();
                          }
                          break;

                        case 5:
                          if (hasSlotChanged()) {
                            bannerSprite = fallbackTarget;
                            fallbackTarget = emptyMarker;
                            bannerStart = gameTime;
                          } else if (dragCancelled) {
                            dragCancelled = false;
                            bannerStart = gameTime;
                          }
                          break;

                        // A rush starts only if none is running. It lasts lookupTileValue(6, 0, 0)
                        // and adds 1 or 0 time to every slot not at step 0, 4 or 5, depending on
                        // bit 0 of field 6.
                        case 6:
                          if (!rushActive) {
                            rushActive = true;
                            rushEndTime = gameTime + lookupTileValue(6, 0, 0);
                            for (int rushCard = 0; rushCard < 4; rushCard++) {
                              if (cardType[rushCard] != 0 && cardType[rushCard] != 4 && cardType[rushCard] != 5) {
                                addSlotTime(rushCard, (glyphMap[(cardKind[rushCard] << 3) + 6] & 1) != 0 ? 1 : 0);
                              }
                            }
                          }
                          break;

                        // Storing in bestSlot needs a carried pair and an empty store. Taking it
                        // back needs nothing carried, no cancel, and gameTime past
                        // heldReleaseTime.
                        case 7:
                          if (hasSlotChanged() && !hasBestSlot()) {
                            bestSlot = fallbackTarget;
                            fallbackTarget = emptyMarker;
                            heldReleaseTime = gameTime + lookupTileValue(7, 0, 0);
                          } else if (!hasSlotChanged() && hasBestSlot() && !dragCancelled && gameTime > heldReleaseTime) {
                            fallbackTarget = bestSlot;
                            bestSlot = emptyMarker;
                          }
                          break;

                        default:
                          break;
                      }
                    }

                    int shifted = 0;
                    // This shifts the 20-entry queue left by one; the last entry is copied but
                    // left as it was.
                    for (int idx = 0; idx < 19; idx++) {
                      actionTypes[idx] = actionTypes[idx + 1];
                      actionArgs[idx] = actionArgs[idx + 1];
                    }

                    // The next queued cell is selected at once, unless it is of type 6.
                    if (--actionCount > 0 && cellType[actionTypes[0]] != 6) {
                      selectSlot(actionTypes[0]);
                    }

                    if (exitPending && !needsBlockingTutorial()) {
                      updateStage();
                    }
                  }

                  // This re-arms the 200 ms particle throttle only after both particle loops have
                  // seen the expired value.
                  if (gameTime > keyCode) {
                    keyCode = gameTime + 200;
                  }

                  if (timerRunning) {
                    cameraTargetY += fontScale;
                  }

                  // The bar height is proportional to progress towards the chapter target and
                  // capped at 58. For example, 5 of 10 gives 28.
                  int targetHeight = 56 * computeRemainingCount() / effectBuffer[4 * (chapter - 1) + 1];
                  if (targetHeight > 58) {
                    targetHeight = 58;
                  }

                  int heightStep = 0;
                  // The bar eases by a quarter of the gap per pass, at least 1 pixel. For example,
                  // from 20 to 40 it moves 5, then 3.
                  if (headerHeight < targetHeight && (heightStep = targetHeight - headerHeight >> 2) == 0) {
                    heightStep = 1;
                  }

                  if (headerHeight > targetHeight && (heightStep = targetHeight - headerHeight >> 2) == 0) {
                    heightStep = -1;
                  }

                  headerHeight += heightStep;
                  if (headerHeight < 0) {
                    headerHeight = 0;
                  }

                  if (gameTime > checkpoint + 3000 + 1000) {
                    checkpoint = -1;
                  }

                  updateParticles();

                  // The stage ends no sooner than 3000 ms after the deadline, with no exitPending,
                  // no active slots, and either time up or no waves left after a deadline was set.
                  boolean stageOver = false;
                  if (gameTime < deadline + 3000) {
                    stageOver = false;
                  } else if (!exitPending && countActiveSlots() == 0 && (cameraTargetY >= cameraTargetX || remainingWaves <= 0 && deadline > 0)) {
                    stageOver = true;
                  }

                  if (stageOver) {
                    // On stage end, pairs still held in bestSlot, altars, gates and counters are
                    // all charged against budget before the result is chosen.
                    int held = bestSlot;
                    if (held != emptyMarker) {
                      int cost = nodeCost(held);
                      countC += cost;
                      budget -= cost;
                      if (budget < 0) {
                        budget = 0;
                      }
                    }

                    for (int cell = 0; cell < 18; cell++) {
                      int unit = cellIndex[cell];
                      int heldPair = emptyMarker;
                      if (cellType[cell] == 1) {
                        heldPair = altarPending[unit];
                      } else if (cellType[cell] == 2) {
                        heldPair = gateHeld[unit];
                      } else if (cellType[cell] == 3) {
                        heldPair = cardStates[unit];
                      }

                      if (heldPair != emptyMarker) {
                        int cost = nodeCost(heldPair);
                        countC += cost;
                        budget -= cost;
                        if (budget < 0) {
                          budget = 0;
                        }
                      }
                    }

                    // Reaching entry 1 of the chapter row leads to stage 3, and falling short
                    // leads to stage 9.
                    if (computeRemainingCount() >= effectBuffer[4 * (chapter - 1) + 1]) {
                      enterStage(3);
                    } else {
                      enterStage(9);
                    }
                  }
                  break;
                }

                case 3:
                  if (isMessageDone()) {
                    // A bossStage of -1 means the message has not been shown yet, so it is shown
                    // on the first pass and the step after it follows on a later pass.
                    if (bossStage == -1) {
                      showMessage(0, 1);
                    }

                    clearDelay();
                    if (bossNextTime != -1 && gameTime >= bossNextTime || bossStage == -1) {
                      byte unlocked;
                      // The pre-increment also advances chapter itself. The unlocked group is
                      // chapter / 12 + 1, so moving from 11 to 12 gives group 2, which is saved if
                      // it is higher than the stored one.
                      if ((unlocked = (byte) (++chapter / 12 + 1)) > optionsRecord[7]) {
                        optionsRecord[7] = unlocked;
                        saveOptions();
                      }
                      enterStage(6);
                    }
                  }
                  break;

                case 5:
                  clearDelay();
                  if (bossNextTime != -1 && gameTime >= bossNextTime || bossStage == -1) {
                    // Chapter 1 goes straight into play. When the tutorial flag in index 4 is set
                    // and no load is valid, it also opens the first tutorial hint with a 3000 ms
                    // deadline.
                    if (chapter > 1) {
                      enterStage(10);
                    } else {
                      enterStage(1);
                      startStage();
                      if (chapter == 1 && optionsRecord[4] == 1 && !loadValid) {
                        cellKindAtCursor = 0;
                        exitPending = true;
                        loadValid = false;
                        showStageTitle();
                        hintTick = gameTime + 3000;
                        dialogStart = 0;
                        dialogItem = -1;
                        fileHandle = gameTime;
                      }
                    }
                  }
                  break;

                case 6:
                  if (animStartTime != -1 && gameTime >= animStartTime) {
                    int unusedStep = 0;
                    // The scroll speed accumulates animTick per step and is floored at 256. For
                    // example, a speed of 256 and a step of 40 add 10240, which moves the shown
                    // position by 10240 * 26 >> 17 = 2 pixels.
                    animTimer2 += fontScale * animTick;
                    if (animTimer2 < 256) {
                      animTimer2 = 256;
                    }

                    int scroll = fontScale * animTimer2;

                    // When animTimer is 1 the view scrolls back to 0; otherwise it scrolls forward
                    // to 240 * (gridRows + 1), slowing once less than 120 pixels remain.
                    if (animTimer == 1) {
                      animSpeed -= scroll;
                      int position = animSpeed * 26 >> 17;

                      if (position < 240) {
                        animTick = -1;
                      } else if (position < 480) {
                        animTick = 0;
                      }

                      if (position <= 0) {
                        animSpeed = 0;
                        animStartTime = -1;
                      }
                    } else {
                      animSpeed += scroll;
                      int position = animSpeed * 26 >> 17;
                      int end = 240 * (gridRows + 1);

                      if (end - position < 120) {
                        animTick = -1;
                        if (position >= end) {
                          // The end position is converted back to the fixed-point scale, so later
                          // reads return exactly end. The fade then runs 2000 ms.
                          animSpeed = end * 131072 / 26;
                          animStartTime = -1;
                          fadeLevel2 = gameTime + 2000;
                          lastEventTime = gameTime - 2400;
                        }
                      }
                    }
                  }

                  if (animTimer != 1 && chapter > 1 && gameTime >= lastEventTime + 1800 && flashFlag == 1) {
                    flashFlag = 0;
                  }

                  // Sparks burst during a 150 ms window starting 2200 ms after lastEventTime. The
                  // number of sparks is 20, 12 or 6, chosen by the chapter's imageData byte.
                  if (animTimer != 1 && chapter > 1 && gameTime >= lastEventTime + 1800 + 400 && gameTime <= lastEventTime + 1800 + 400 + 150) {
                    int originX = getLeftX(gridRemainder);
                    int originY = getTopY(gridRemainder);
                    flashFlag = 0;
                    int sparks = 6;
                    if (imageData[chapter - 2] == 1) {
                      sparks = 12;
                    } else if (imageData[chapter - 2] == 0) {
                      sparks = 20;
                    }

                    for (int spark = 0; spark < sparks; spark++) {
                      // Each spark takes a radius from 80 to 139 and an offset below it. The x
                      // speed is offset * 8 and the y speed is half of sqrt(radius² - offset²),
                      // and two bits of one random value pick the signs.
                      int radius = 80 + nextPositiveRandom() % 60;
                      int offset = nextPositiveRandom() % radius;
                      int squared = radius * radius - offset * offset;
                      int speedY = sqrt(squared) >> 1;
                      int speedX = offset << 3;

                      int random = nextPositiveRandom();
                      if ((random & 2) == 0) {
                        speedX = -speedX;
                      }

                      if ((random & 1) == 0) {
                        speedY = -speedY;
                      }

                      addParticle(originX, originY, speedX, speedY, 3000, 8);
                    }
                  }

                  updateParticles();

                  // When the fade ends, play moves to stage 5, or to stage 7 after chapter 48.
                  if (fadeLevel2 != -1 && gameTime >= fadeLevel2) {
                    if (chapter > 48) {
                      enterStage(7);
                    } else {
                      enterStage(5);
                    }
                  }
                  break;

                case 7:
                  if (cameraX2 != -1 && gameTime >= cameraX2) {
                    advanceMenu();
                  }

                  // cameraX2 is checked again after advanceMenu runs, so a changed value can delay
                  // the stage change.
                  if (cameraX2 != -1 && gameTime >= cameraX2) {
                    if (chapter > 48) {
                      enterStage(11);
                    } else {
                      enterStage(6);
                    }
                  }
                  break;

                case 9:
                  if (isMessageDone()) {
                    if (bossStage == -1) {
                      // Lives are counted in countdown. The last one shows message 4 instead of 2,
                      // and reaching 0 goes to stage 2 instead of a retry through stage 5.
                      if (countdown <= 1) {
                        showMessage(0, 4);
                      } else {
                        showMessage(0, 2);
                      }
                    }

                    clearDelay();
                    if (bossNextTime != -1 && gameTime >= bossNextTime || bossStage == -1) {
                      countdown--;
                      if (countdown <= 0) {
                        enterStage(2);
                      } else {
                        enterStage(5);
                      }
                    }
                  }
                  break;

                case 10:
                  if (brightness > budget) {
                    // The shown value falls towards budget by at least 11 and never by a multiple
                    // of 10. For example, a gap of 400 with a step of 50 gives 20, which is bumped
                    // to 21, so 500 becomes 479.
                    int drop = (brightness - budget) * fontScale / 1000;
                    if (drop < 11) {
                      drop = 11;
                    }

                    if (drop % 10 == 0) {
                      ++drop;
                    }

                    int shown = brightness - drop;
                    if (shown < budget) {
                      shown = budget;
                    }

                    brightness = shown;
                  }

                  // When moveEndTime passes, the menu entries are rebuilt, alertIndex is wrapped
                  // to 0 if it is out of range, and the selection is reset.
                  if (moveEndTime > 0 && gameTime > moveEndTime) {
                    buildMenuEntries();

                    if (alertIndex >= entryCount) {
                      alertIndex = 0;
                    }

                    moveEndTime = -1;
                    moveSelection(0);
                    selectionTime = gameTime - 500;
                  }

                  if (moveStartTime > 0 && gameTime > moveStartTime + 2000) {
                    moveStartTime = -1;
                  }

                  // This saves chapter, budget and countdown, then starts the stage again through
                  // stage 1.
                  if (exitRequested) {
                    saveGame(chapter, budget, countdown);
                    startStage();
                    enterStage(1);
                    dialogRunning = true;
                  }
                  break;

                default:
                  break;
              }

              inGame = 1;
            }

            // Session teardown. Every table set to null here is allocated again only when null at
            // the next session start, so dropping them frees memory without breaking reuse.
            if (inGame == 0) {
              if (gameThread == null) {
                return;
              }

              if (optionsRecord[5] == 1) {
                optionsRecord[4] = 0;
              }

              int unusedFlag = 1;
              if (soundOn) {
                int track = 1;
                // The player is stopped only if bufferPos lies inside track 1's range, from entry
                // 455 for the length in entry 453.
                if (frameDone[track]) {
                  short start = frameIndexTable[track + 455];
                  short length = frameIndexTable[track + 453];
                  if (start <= bufferPos && start + length > bufferPos) {
                    stopPlayer();
                  }
                }

                if (frameDone[1]) {
                  short first = frameIndexTable[456];
                  short count = frameIndexTable[454];

                  // This walks track 1's resources from entry 456 for a count of entry 454. Frames
                  // of types 1, 3, 4 and 9 are dropped, and each resource is mapped to its frame
                  // through entry res + 457.
                  for (int res = first; res < first + count; res++) {
                    byte type;
                    switch (type = colorTable[res]) {
                      case 1:
                      case 3:
                      case 4:
                      case 9: {
                        short frame = frameIndexTable[res + 457];
                        frameData[frame] = null;
                        break;
                      }
                      default:
                        break;
                    }
                  }

                  frameDone[1] = false;
                }
              }

              clearStrings(3);
              clearFrames(2);
              clearFrames(7);
              clearFrames(4);
              clearFrames(5);
              clearFrames(6);
              clearFrames(3);
              clearFrames(7);
              keyMap = null;
              keyMap = null;
              encounterTable = null;
              encounterTable = null;
              particleData = null;
              particleData = null;
              imageData = null;
              imageData = null;
              actionTypes = null;
              actionArgs = null;
              actionTypes = null;
              actionArgs = null;
              resetTimer();
              hasBonus = false;
              dirty2 = false;
              dialogRunning = true;
              dialogOpen = false;
              loadMainMenu();
              resetKeys();
            }
          } else {
            int waiting;

            // The intro plays until someone presses a key, or it ends itself after 7000 ms.
            if (introPlaying) {
              if (!dialogOpen2) {
                if (!introStarted) {
                  if (!introOpen && optionsRecord[0] == 1) {
                    playSoundEffect(0, 0);
                    introOpen = true;
                  }

                  // The timestamps come out as cheatCode = start + 2000, cheatArg = start + 4000,
                  // and cheatResult = start + 7000.
                  cheatCode = currentTime;
                  cheatArg = currentTime;
                  cheatResult = currentTime;
                  cheatCode += 2000;
                  cheatArg += 2000;
                  cheatResult += 2000;
                  cheatArg += 2000;
                  cheatResult = (cheatResult += 2000) + 3000;
                  bgColorTop = 4226703;
                  bgColorBottom = 14668;
                  warnCount = 321499;
                  debugLevel = 297602;
                  errorCount = currentTime + 250;
                  introStarted = true;
                }

                int finishedFlag = 0;
                if (currentTime >= cheatResult) {
                  finishedFlag = 1;
                }

                int introDone = finishedFlag;

                // The current target value doubles as the phase marker. Each phase switch keeps
                // the blended colours as the new starting point and gives new targets.
                if (currentTime >= cheatArg) {
                  if (warnCount == 14737408) {
                    bgColorTop = warnCount;
                    bgColorBottom = debugLevel;
                    warnCount = 16776960;
                    debugLevel = 15626496;
                    errorCount = currentTime + 250;
                  }
                } else if (currentTime >= cheatCode && warnCount == 321499) {
                  bgColorTop = warnCount;
                  bgColorBottom = debugLevel;
                  warnCount = 14737408;
                  debugLevel = 11571200;
                  errorCount = currentTime + 250;
                }

                // blend the background colours a step towards their targets
                if (currentTime > errorCount) {
                  // Red and blue are weighted together in one multiply, and green is done
                  // separately. Each channel becomes (56 * target + 200 * current) / 256 every 250
                  // ms, so it closes about 22 percent of the remaining gap per step.
                  bgColorTop = ((warnCount & 0xff00ff) * 56 + (bgColorTop & 0xff00ff) * 200 & ~0xff00ff
                      | (warnCount & 0xff00) * 56 + (bgColorTop & 0xff00) * 200 & 0xff0000) >> 8;
                  bgColorBottom = ((debugLevel & 0xff00ff) * 56 + (bgColorBottom & 0xff00ff) * 200 & ~0xff00ff
                      | (debugLevel & 0xff00) * 56 + (bgColorBottom & 0xff00) * 200 & 0xff0000) >> 8;
                  errorCount = currentTime + 250;
                }

                if (introDone != 0) {
                  // This ends the intro by feeding a key code to the normal key handler, as if a
                  // key had been pressed.
                  instance.keyPressed(frameIndexTable[17] - 204);
                }
              }

              dialogOpen = true;
              waiting = 1;
            } else if (!cheatActive) {
              // These loops scroll the list so that row cameraX stays within visibleRows rows of
              // cursorY. For example, cameraX 7 with 5 rows moves cursorY from 0 up to 3.
              while (cursorY > cameraX) {
                --cursorY;
              }

              while (cursorY + visibleRows <= cameraX) {
                ++cursorY;
              }

              if (attack == 0) {
                int rowHeight = getFontHeight(0);
                // The marker y is 90 plus the row offset times the font height; it is -1 while
                // attack is non-zero or dialogOpen2 is set.
                edgeCount = 90 + (cameraX - cursorY) * rowHeight;
              } else {
                edgeCount = -1;
              }

              if (dialogOpen2) {
                edgeCount = -1;
              }

              dialogOpen = true;
              waiting = 1;
            } else {
              waiting = 0;
            }

            if (waiting == 0) {
              if (gameThread == null) {
                return;
              }

              dialogOpen = false;
              dialogRunning = true;
              dirty2 = true;
              // hasBonus marks that a session was set up, so this block runs once per session
              // until teardown clears it.
              if (!hasBonus) {
                clearStrings(2);
                dialogText = null;
                resetTimer();
                hasBonus = true;
                gameTime = 0;
                fontScale = 0;
                creditsStarted = false;
                dialogRunning = true;
                loadFrames(2);
                loadStrings(3);
                loadSection(1);
                cameraX2 = 0;
                bossNextTime = 0;
                bossStage = -1;
                lastSlot = -1;
                if (keyMap == null) {
                  keyMap = new int[60];
                }
                alertIndex = 0;
                entryCount = 0;
                exitRequested = true;
                checkpoint = -1;
                headerHeight = 0;
                encounterRate = 0;
                if (encounterTable == null) {
                  encounterTable = new int[48];
                }
                for (int idx = 0; idx < 12; idx++) {
                  encounterTable[(idx << 2) + 3] = 0;
                }
                hudText = null;
                hudSlot = -1;
                if (particleData == null) {
                  particleData = new int[280];
                }
                particleIndex = 0;
                // Every particle record is marked free; particleIndex starts at 0.
                for (int idx = 0; idx < 40; idx++) {
                  particleData[idx * 7 + 5] = -1;
                }
                trailCount = 0;
                trailHead = -1;
                if (imageData == null) {
                  imageData = new byte[48];
                }
                for (int idx = 0; idx < 48; idx++) {
                  imageData[idx] = 0;
                }
                fadeLevel2 = 0;
                idleTicks = 0;
                remainingWaves = 0;
                waveIndex = 0;
                waveTimer = 0;
                if (actionTypes == null) {
                  actionTypes = new int[20];
                }
                if (actionArgs == null) {
                  actionArgs = new int[20];
                }
                actionCount = 0;
                cellKindAtCursor = 26;
                exitPending = false;
                loadValid = false;
                canMove = true;
                hintTick = -1;
                dialogStart = 0;
                dialogItem = -1;

                // Chapters 2 to 48 resume at scene (chapter - 1) / 12, so chapter 25 uses scene 2,
                // and enter through stage 5. Any other chapter resets progress and starts at stage
                // 7.
                if (chapter > 1 && chapter <= 48) {
                  setScene((chapter - 1) / 12);
                  enterStage(5);
                } else {
                  setScene(0);
                  resetProgress();
                  enterStage(7);
                }
              } else if (titleText != null) {
                wrapText(eventStep, titleText, eventFlag, availableHeight, false);
              }

              resetKeys();
            }
          }

          if (gameThread == null) {
            return;
          }

          if (dialogOpen) {
            instance.refreshScreen();
            // wait until the frame has been shown
            do {
              // The wait ends only after a full 10 ms sleep in which the canvas is shown and no
              // other thread has set frameReady again. This keeps updates from running ahead of
              // painting.
              frameReady = false;
              try {
                Thread.sleep(10L);
              } catch (Exception ex) {
              }
            } while (!canvasShown || frameReady);

            dialogOpen = false;
          } else {
            if (gameThread == null) {
              return;
            }
            try {
              Thread.sleep(10L);
            } catch (Exception ex) {
            }
          }

          // The thread blocks on keyLock for up to 10 s only if no session is running, menuOpen
          // was set again during this pass, and no key was recorded for 10 s. Code holding keyLock
          // can wake it early.
          boolean idleMenu = !dirty2 & menuOpen;
          boolean keysStale = false;

          if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
            keysStale = true;
          }

          if (idleMenu & keysStale) {
            synchronized (keyLock) {
              try {
                keyLock.wait(10000L);
              } catch (Exception ex) {
                lastKeyTime = (int) System.currentTimeMillis();
              }
            }
          }
          continue mainLoop;
        }

        // While suspended is true, nothing updates and the thread polls every 100 ms until it
        // resumes or gameThread becomes null.
        try {
          Thread.sleep(100L);
        } catch (Exception ex) {
        }
      } while (gameThread != null);
      return;
    }
  }
}
