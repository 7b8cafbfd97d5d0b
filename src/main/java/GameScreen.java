/*
 * Turns packed pixel resources into MIDP images by assembling uncompressed PNG files in memory.
 * loadImageGroup reads the palette resource once, then calls loadImage for each image slot of a
 * group. loadImage reads raw pixels into the tail of rowBuffer, keeps a copy in decodeBuffer, and
 * calls buildPng, which writes a complete PNG (IHDR, optional PLTE and tRNS, IDAT with stored
 * deflate blocks, IEND) at the head of rowBuffer for Image.createImage. Flipped or rotated
 * variants are rebuilt from decodeBuffer by flipPixels or rotatePixels and recorded in frameOps,
 * which findFrame later scans. All of this state is static and shared, so each step depends on
 * fields set by the step before.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the PNG helpers below pass data through shared buffers and positions
 * rather than parameters; two image loads running at once would overwrite each other's rowBuffer
 * and pngPos.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /** CRC-32 lookup table, built on first use. */
    private static int[] crcTable;
    /**
     * Running CRC-32 register: writeChunk sets it to -1, updateCrc folds in the chunk type and
     * payload, and writeChunk stores its complement.
     */
    private static int crc;
    /** Write position inside the PNG being assembled in rowBuffer. */
    private static int pngPos;
    /** Length of the last PNG assembled in rowBuffer. */
    private static int pngSize;
    /** True when the current image is 32-bit RGBA rather than palette-indexed. */
    private static boolean hasAlpha;
    /**
     * PNG chunk type names passed to writeChunk, which always copies exactly 4 bytes of them into
     * the file and into the CRC.
     */
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] pngTransparencyTag = "tRNS".getBytes();
    private static byte[] pngEndTag = "IEND".getBytes();
    /**
     * Holds the PNG image-data chunk type as bytes.
     */
    private static byte[] pngDataTag = "IDAT".getBytes();
    /** RGB565 palettes; entry 0 of each palette is left unused. */
    private static short[][] palettes;
    /**
     * Set only after the palette resource has been read without an exception; until then every
     * loadImageGroup call tries again.
     */
    private static boolean palettesLoaded = false;
    /** Payload of the PNG chunk being written. */
    private static byte[] chunkData = new byte[4096];
    /** Holds the assembled PNG at its start and the raw pixel data at its end. */
    private static byte[] rowBuffer = new byte[35020];
    /** Palette of the current image, or 255 for RGBA pixel data. */
    private static int paletteIndex;
    /** True when width and height are swapped by a rotation. */
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    /** Untransformed copy of the current image's pixel data. */
    private static byte[] decodeBuffer = new byte[35020];
    /** Start of the raw pixel data inside rowBuffer. */
    private static int pixelOffset;
    /**
     * Decoded images indexed by slot; a group's slots run from resourceOffsets[group + 37] up to
     * resourceOffsets[group + 38], and each base image is followed by its transformed variants.
     */
    private static Image[] images = new Image[427];
    /** Transform code of each derived image; 15 closes the list of an image. */
    private static int[] frameOps = new int[427];
    /**
     * Distance in bytes from pixelOffset to where the latest buildPng began reading pixels;
     * flipPixels and rotatePixels use it as the start of both source and target.
     */
    private static int pixelDataOffset;
    /**
     * Per-section flags set by loadSection once all of a section's sound data has been read.
     */
    private static boolean[] soundSectionLoaded;
    /**
     * Index of the sound effect last started, or -1 when nothing is recorded as playing; stopPlayer
     * acts only when it is not -1.
     */
    private static int currentSound;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static boolean soundReady = false;
    /**
     * Proportional bold fonts in small, medium and large sizes, plus a plain small system font,
     * chosen by getFont.
     */
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int outlineColor;
    /**
     * cachedFontId, cachedFrame and cachedGraphics cache the font index, frame counter and
     * Graphics last used by drawText, so setFont runs only when one of them changes.
     */
    private static int cachedFontId = -1;
    private static int cachedFrame = -1;
    private static Graphics cachedGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    /**
     * The default clip covers the full 240 by 307 canvas, the same rectangle renderFrame sets on
     * every frame.
     */
    private static int clipWidth = 240;
    private static int clipHeight = 307;
    private static int frameCount;
    /**
     * currentTime is the smoothed game clock in milliseconds since startTime, advanced by
     * updateTimer.
     */
    private static int currentTime;
    private static int playTime;
    private static int clockStep;
    private static boolean blinkVisible;
    private static int blinkToggleTime;
    private static boolean showLoadingText;
    private static int newTime;
    private static int previousTime;
    private static int historyCount;
    private static int averageStep;
    private static int startTime;
    /**
     * Timestamps of the last four updateTimer calls, oldest first; historyCount counts how many are
     * valid, up to 4.
     */
    private static int[] timeHistory = new int[4];
    /**
     * Eight bytes read from the record named "ropt". The shown code uses index 0 to decide on the
     * intro sound, index 3 as the saved chapter, indexes 4 and 5 for the first-chapter tutorial, and
     * index 7 as the unlocked group that saveOptions writes back.
     */
    private static byte[] optionsRecord;
    /**
     * Filled with 12 bytes from resource "i". It is indexed by resource number, and at session end
     * only entries equal to 1, 3, 4 or 9 have their soundData slot released.
     */
    private static byte[] soundTypes;
    /**
     * Holds 639 shorts from resource "i". Entries 453 to 456 give the start and length of a track's
     * range, entries from 457 on map a resource number to a frame index, and entry 17 feeds the key
     * code that ends the intro.
     */
    private static short[] resourceOffsets;
    private static int[] resourceLayout;
    private static boolean loaded;
    private static boolean tilesLoaded;
    private static boolean hideOverlay;
    private static int loadingDotCount;
    private static DataInputStream resourceIn;
    /**
     * Text entries looked up by fixed index, such as 19 for the loading text, 31 for the name
     * prompt and 51 for the score-line template.
     */
    private static String[] stringTable = new String[322];
    /**
     * Key event queue: keyQueue holds shifted key codes, keyQueuePressed holds true for press and
     * false for release, and keyQueueLength is the number of queued events.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Held state for each key code below 264. It is set when a press is dequeued and cleared when
     * a release is dequeued.
     */
    private static boolean[] keyHeld = new boolean[264];
    /**
     * Parallel to keyQueue: true for a press event and false for a release.
     */
    private static boolean[] keyQueuePressed = new boolean[20];
    /**
     * Number of queued events in keyQueue and keyQueuePressed; handleKeys sets it back to 0 after
     * draining them.
     */
    private static int keyQueueLength = 0;
    private static boolean keyEventArrived;
    /**
     * Holds the Graphics of the current paint call, so the draw helpers can only use it while
     * paint is running.
     */
    private static Graphics graphics;
    private static boolean paintNeeded = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream bytesOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bytesIn;
    private static DataInputStream dataInput;
    private static boolean sessionStarted;
    private static boolean gameRunning;
    private static boolean gameOverFlag;
    public static boolean suspended;
    private static boolean repaintRequested;
    private static boolean redrawSoftKeys;
    private static MainMIDlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean menuDrawn;
    private static boolean menuClosed;
    private static boolean introPlaying;
    private static boolean confirmDialogOpen;
    private static boolean introStarted;
    private static boolean menusInitialized;
    private static int dialogItem;
    private static String dialogText;
    /**
     * menuStack and selectionStack hold five entries each, so menus may nest only five deep;
     * pushMenu does not check the bound.
     */
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    /**
     * Holds the item ids of the current list menu after hidden and empty slots are dropped, so a
     * list menu can show at most nine items.
     */
    private static int[] visibleItems = new int[9];
    private static int menuDepth;
    private static int selectedIndex;
    private static int itemCount;
    private static int menuType;
    private static int menuTitleId;
    private static int firstVisibleItem;
    private static int pendingMenu;
    private static int pendingGameMenu;
    private static int textScroll;
    private static int visibleLines;
    private static int selectionBarY;
    private static int dialogScroll;
    private static int scoreSlot;
    /**
     * Holds blocks of ten per table: scores at 0 to 9 and rank numbers at 10 to 19, with three
     * more blocks at 20, 30 and 40. When defaults are written, 30 to 39 hold seconds since the
     * epoch; scoreNames holds names at 0 to 9 and a second string per rank at 10 to 19.
     */
    private static int[] scoreValues;
    /**
     * Two string columns with the same r + c*10 layout: the player name and an empty second
     * column.
     */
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
    private static int boxTextX;
    private static int boxTextY;
    private static int maxLineWidth;
    private static int boxFontId;
    private static int boxFirstLine;
    private static int wrapWidth;
    private static int layoutFontId;
    private static int layoutWidth;
    private static int availableHeight;
    private static String layoutSource;
    private static String inputText;
    private static boolean textInputActive;
    private static int maxInputLength;
    /**
     * Multi-tap slot (0..9) of the last text key, or -1 after an erase or key 200, so the next
     * digit key starts a new character.
     */
    private static int lastKeyIndex;
    /**
     * Value of currentTime at the last text edit; a repeat of the same digit key within 1000 of it
     * cycles the letter instead of adding a new one.
     */
    private static int lastEditTime;
    /**
     * Position of the current letter inside the current slot's letter run in keyChars.
     */
    private static int charIndex;
    private static boolean lastKeyErased;
    /**
     * Start offsets into keyChars for each slot; slot s owns entries from keyCharOffsets[s] up
     * to, but not including, keyCharOffsets[s + 1].
     */
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputDone;
    private static boolean inputCleared;
    private static Random random;
    /**
     * Holds 12 records of four ints, addressed as (record << 2) + field; field 3 of every record is
     * zeroed when a session starts.
     */
    private static int[] floatingScores;
    private static int floatingScoreIndex;
    private static String floatingLabel;
    private static int floatingLabelSlot;
    /**
     * Holds 40 records of seven ints, addressed as record * 7 + field; field 5 set to -1 marks a
     * record as free when a session starts.
     */
    private static int[] particleData;
    private static int particleIndex;
    private static int particleLifetime;
    private static int intermissionEndTime;
    private static int intermissionStartTime;
    private static int scrollStartTime;
    private static int scrollPosition;
    private static int intermissionMode;
    private static int floorSpriteX;
    private static int floorPairX;
    private static int chapterPage;
    private static int chapterSlot;
    private static int scrollSpeed;
    private static int scrollAcceleration;
    private static int flashFlag;
    /**
     * Holds one byte per chapter transition, read at index chapter - 2, so chapters 2 to 48 use
     * entries 0 to 46; a value of 0 or 1 raises the spark count.
     */
    private static byte[] chapterGrades;
    private static int storyAdvanceTime;
    private static int storyFrame;
    /**
     * The stage ends once stageTime reaches this value. stageTime grows by the frame step
     * only while stageClockRunning is set, and waves spawn only while it is still below
     * stageLength.
     */
    private static int stageLength;
    /**
     * The stage clock. It is also the one blink clock shared by every slot whose blinkingIn entry
     * is set; isVisible reads it in 1000-unit phases.
     */
    private static int stageTime;
    private static boolean stageClockRunning;
    /**
     * Every charge subtracts a cost and then clamps this at 0, so it never stays negative after a
     * charge. Payouts in the card handler add to it.
     */
    private static int budget;
    private static int prevSelection;
    private static int currentSlot;
    /**
     * The pair currently carried between cells, or emptyMarker when nothing is carried. Each handler
     * that stores the carried pair into a unit resets this to emptyMarker, so one pair is never held
     * in two places.
     */
    private static int carriedPair;
    private static boolean carryingCheck;
    private static int lastInputTime;
    private static int cookFrameTime;
    private static int cookFrame;
    private static int idleFrameIndex;
    /**
     * Fixed-point cook position. Tile coordinates from iconOffsets are multiplied by 10082, which
     * is 262144 / 26 rounded down, the same scale used for the stop point near the altars.
     */
    private static int cookX;
    private static int cookY;
    private static int cookTile;
    /**
     * The tile the cook is heading for on a ring of 15 tiles numbered 0 to 14; cookTile holds
     * the tile it last reached.
     */
    private static int targetTile;
    private static boolean cookWalking;
    private static int pathAnimFrame;
    /**
     * Entries 10 and 11 give the start offset of a thrown dish relative to 120,138.
     */
    private static short[] iconOffsets;
    /**
     * Marks "no cell", and tryAssignSlot and tutorialCellType return it.
     */
    private static int emptySlot;
    /**
     * Together with cellIndex this describes 18 cells. The type picks which unit arrays cellIndex
     * indexes: 0 card slots, 1 altars, 2 gates, 3 counters, and 4 to 7 single handlers in the action
     * switch.
     */
    private static int[] cellType;
    private static int[] cellIndex;
    private static short[] upgradeTable;
    /**
     * True while a slot is still blinking in; isVisible clears it once stageTime reaches 3000.
     */
    private static boolean[] blinkingIn;
    /**
     * Level a slot had before its last upgrade, shown during the hidden phases of its blink; -1
     * means the slot blinks out entirely instead.
     */
    private static int[] previousLevel;
    private static int cursorColumn;
    private static int cursorRow;
    private static int lastCursorMoveTime;
    /**
     * Sentinel for an unused pair or queue entry, compared in canStack, startAltar, isAltarBusy,
     * startGate and startCounter.
     */
    private static int emptyMarker;
    /**
     * Pair i occupies indices 2i and 2i+1 of itemKind, itemColor and itemExtra, so these
     * arrays need 100 entries for 50 pairs.
     */
    private static int[] itemKind;
    private static int[] itemColor;
    private static int[] itemExtra;
    /**
     * Current level per slot, -1 when none; lookupUpgradeValue(1, level, 0) gives that level's
     * duration in startAltar.
     */
    private static int[] altarLevel;
    /**
     * Per altar: altarPending is the pair being held, altarQueued is promoted into it once
     * altarNextTime has passed, and emptyMarker means none.
     */
    private static int[] altarPending;
    private static int[] altarQueued;
    private static int[] altarStartTime;
    private static int[] altarNextTime;
    private static int[] gateLevel;
    /**
     * Per gate: gateHeld is the pair held, gateColor is the colour it adds, and gateEndTime
     * and gateStartTime are timestamps compared against gameTime.
     */
    private static int[] gateHeld;
    private static int[] gateColor;
    /**
     * gateEndTime marks the end of a gate's effect, and the last 500 ms before it write gateColor
     * into the held pair. gateStartTime plus 250 ms is the earliest time particles appear.
     */
    private static int[] gateStartTime;
    private static int[] gateEndTime;
    /**
     * Level of each of the two counters, -1 when none.
     */
    private static int[] counterLevel;
    /**
     * Per counter: counterHeld is the held pair, counterExtra is the extra it adds, and
     * counterEndTime ends the effect, with its last 700 ms used to write into the pair.
     */
    private static int[] counterHeld;
    private static int[] counterExtra;
    private static int[] counterStartTime;
    private static int[] counterEndTime;
    private static int[] counterExtraLevel;
    private static boolean rushActive;
    private static int rushEndTime;
    private static int refillLevel;
    private static int refillUses;
    /**
     * Start and end of the kind-4 slot's time window. Its progress bar runs across this window,
     * and its check marks are timed from refillEndTime.
     */
    private static int refillStartTime;
    private static int refillEndTime;
    private static boolean refilling;
    private static int throwStartTime;
    private static int thrownPair;
    private static int platePair;
    private static int heldReleaseTime;
    private static int walkSpeedLevel;
    /**
     * Four card slots indexed in parallel. cardStep 0 means empty, and 1 to 6 are steps advanced by
     * the stage-1 loop and the action switch. cardOrderTime holds the time at which step 2 turns
     * into 3, and cardOrder holds the pair built for the slot.
     */
    private static int[] cardKind;
    /**
     * The state of each of the four card slots. 0 is free, 1 is newly spawned, and spawnWave skips
     * 4 and 5.
     */
    private static int[] cardStep;
    private static int[] cardOrderTime;
    private static int[] cardStartTime;
    private static int[] cardDeadline;
    private static int[] cardOrder;
    private static int[] cardPayment;
    /**
     * Holds 640 shorts, eight per cardKind, read as (cardKind << 3) + field. Field 1 is seconds of
     * wait, field 3 is a score multiplier, field 4 is time added when a step is cancelled, field 5
     * bounds the pair size, and bit 0 of field 6 sets the time added during a rush.
     */
    private static short[] cardKindTable;
    private static int messageCloseTime;
    private static int messageKind;
    /**
     * A FIFO of up to 20 actions. actionCells holds a cell index and actionArgs an argument, where
     * -2 skips the handler and -3 on an altar cell takes its pair. Only entry 0 is acted on, and
     * only once the cook has stopped walking.
     */
    private static int[] actionCells;
    private static int[] actionArgs;
    private static int actionCount;
    /**
     * Pixel amount by which every cursor corner is pushed outward, so a changing value makes the
     * frame pulse.
     */
    private static int cursorBounce;
    /**
     * Sparkle frame counters; frames 0..11 draw sprites 8..19 and larger values hide the sparkle.
     */
    private static int sparkleFrameA;
    private static int sparkleFrameB;
    /**
     * Set by the cursor drawers so the caller can tell which parts of the frame have already been
     * drawn.
     */
    private static boolean topDrawn;
    private static boolean bottomDrawn;
    /**
     * Index of the current scene. A negative value means no scene has been set yet, so the first
     * call to setScene frees nothing.
     */
    private static int currentScene;
    private static int netTimeout;
    private static int avatarIcon;
    private static int badgeIcon;
    private static int headerIcon;
    private static int plateFrame;
    private static int bodyIcon;
    private static int groundFrame;
    private static int narrowSideFrame;
    private static int altarStandFrame;
    private static int paintCount;
    private static int screenKind;
    private static int screenChoice;
    private static int screenCell;
    private static int lastConfirmTime;
    private static int menuOptionCount;
    private static int menuOptionX;
    private static int menuItemHeight;
    /**
     * The gameTime deadline for timed screens, or -1 for menus.
     */
    private static int screenHold;
    /**
     * Advanced by advanceTutorial, and past 24 the tutorial ends.
     */
    private static int tutorialStep;
    /**
     * Cursor drawing is skipped only when both this and tutorialTextShown are set.
     */
    private static boolean tutorialActive;
    private static boolean tutorialDone;
    private static boolean tutorialAutoAdvance;
    private static int tutorialDeadline;
    private static int hintBlinkTime;
    private static int hintCell;
    private static boolean tutorialTextShown;
    private static int tutorialStepTime;
    private static int nextSpawnTime;
    private static int lostCost;
    private static int servedCost;
    private static int wasteCost;
    private static int baseScore;
    /**
     * Time the earnings first reached the chapter target, or -1. A negative value turns off the
     * two-line prompt. Otherwise the prompt shows for 3000 from this time.
     */
    private static int targetReachedTime;
    private static int spawnsLeft;
    private static int spawnIndex;
    private static int spawnTimer;
    private static boolean endingShown;
    /**
     * Gate and counter particles are emitted only when gameTime has passed this time, and it is
     * then pushed 200 ms ahead, so emission is throttled to about one burst every 200 ms.
     */
    private static int nextParticleTime;
    private static int stageStartBudget;
    /**
     * Index of the selected triple in menuEntries; moveSelection wraps it into 0..entryCount-1.
     */
    private static int selectedEntry;
    private static int entryCount;
    private static boolean shopDone;
    // Menu entries stored as triples: category, level, slot index (-1 when none)
    private static int[] menuEntries;
    /**
     * Time the confirmation popup started, or -1 while no popup is showing; buySelectedEntry
     * ignores input until it is -1.
     */
    private static int popupStartTime;
    private static int popupEndTime;
    private static int shownBudget;
    private static int slideStartTime;
    /**
     * Index that was selected before the last moveSelection call, used as the entry sliding out.
     */
    private static int previousEntry;
    /**
     * Used as the clip width, in pixels from x=80, of the filled layer of the footer bar.
     */
    private static int progressBarWidth;
    private static int lifeLostTime;
    /**
     * Chapter records at four shorts each, and from index 192 the spawn entries at two shorts
     * each.
     */
    private static short[] chapterTable;
    private static boolean sessionEndRequested;
    private static int totalScore;
    private static int chapter;
    /**
     * Number of hearts drawn with frame 119; the other 4 - livesLeft hearts on the left use frame
     * 121.
     */
    private static int livesLeft;
    /**
     * Holds the stage number last passed to enterStage.
     */
    private static int currentStage;
    /**
     * The shared clock that all deadlines compare against. Offsets are added at 1000 per second.
     */
    private static int gameTime;
    private static int frameStep;
    private static int lastLoadingFrameTime;
    private static int loadingTicks;
    private static int blinkStart;
    private static int scoresScroll;
    private static boolean musicOn;
    private static int nameBoxWidth;
    private static String playerName;
    private static boolean showSubmit;
    private static int introPhase2Time;
    private static int introPhase3Time;
    private static int introEndTime;
    private static boolean menuBackgroundReady;
    private static int bgColorTop;
    private static int bgColorBottom;
    private static int bgTargetTop;
    private static int bgTargetBottom;
    private static int bgBlendTime;

    /** Feeds the given bytes into the running CRC-32. */
    private static void updateCrc(byte[] data, int length) {
        // The table is filled on the first call and reused; each entry is the CRC of one byte
        // value under the reflected polynomial 0xEDB88320, the CRC-32 used by PNG.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        // Shifting right and xoring in the polynomial when the low bit was set
                        // processes one bit; eight rounds process the whole byte.
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // Table-driven step: the low byte of crc xor the data byte picks the entry, and the
            // rest of crc moves down 8 bits; masking with 0xff also drops the sign extension of a
            // negative byte.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    /** Stores a big-endian int in the chunk payload, chunkData. */
    private static void putInt(int offset, int value) {
        // Big-endian order, as PNG requires for the IHDR width and height and the final Adler-32;
        // fills chunkData[offset] through chunkData[offset + 3].
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    /**
     * Appends length bytes from data to the PNG being assembled at rowBuffer[pngPos], advancing
     * pngPos.
     */
    private static void writeBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            rowBuffer[pngPos++] = data[n];
        }
    }

    /**
     * Appends a big-endian int at pngPos, used for chunk lengths and CRCs.
     */
    private static void writeInt(int value) {
        rowBuffer[pngPos++] = (byte) (value >> 24);
        rowBuffer[pngPos++] = (byte) (value >>> 16);
        rowBuffer[pngPos++] = (byte) (value >>> 8);
        rowBuffer[pngPos++] = (byte) value;
    }

    /** Writes one PNG chunk (length, type, payload from chunkData, CRC). */
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the type and payload but not the length field, so it is reset here and
        // fed only with those two parts.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        // PNG stores the complement of the final CRC register.
        writeInt(~crc);
    }

    /**
     * Builds a PNG at the start of rowBuffer from the pixel data at the given offset,
     * using stored (uncompressed) deflate blocks; returns the offset after the pixels read.
     */
    private static int buildPng(int offset) {
        // Every call starts a new PNG at the head of rowBuffer while the pixels being read sit
        // near its end, so the written PNG has to stay below the read position or unread pixels
        // would be overwritten.
        pngPos = 0;
        // The fixed eight-byte PNG signature.
        writeBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After rotatePixels the pixel data has imageHeight columns and imageWidth rows, so the
        // dimensions are swapped for the header.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        putInt(0, width);
        putInt(4, height);
        // Bit depth 8: one byte per palette index, or one byte per channel for RGBA.
        chunkData[8] = 8;
        hasAlpha = paletteIndex == 255;
        // Colour type 6 is RGBA and 3 is palette-indexed; the three zero bytes after it select
        // deflate compression, adaptive filtering and no interlacing.
        if (hasAlpha) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);
        if (paletteIndex != 255) {
            // expand RGB565 entries to 8 bits per channel
            for (int entry = 1; entry < palettes[paletteIndex].length; entry++) {
                short color = palettes[paletteIndex][entry];
                int red = color >> 11 & 0x1f;
                // Scaling 5 bits to 8 repeats the top bits in the low ones: red 31 gives 248 + 7 =
                // 255, red 16 gives 128 + 4 = 132.
                chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                // Green has 6 bits, so it shifts by 2 and 4 instead: 63 gives 252 + 3 = 255.
                chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteType, palettes[paletteIndex].length * 3 + 3);
            // The one-byte tRNS payload is chunkData[0], still the top byte of the width from IHDR,
            // so for any width below 2^24 palette index 0 is fully transparent and every other
            // index stays opaque.
            writeChunk(pngTransparencyTag, 1);
        }
        // On the first build of an image offset equals pixelOffset, which makes this 0.
        pixelDataOffset = offset - pixelOffset;
        // zlib header
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(pngDataTag, 2);
        // Adler-32 sums
        int adlerA = 1;
        int adlerB = 0;
        // Counts scanline positions: each row has one filter byte plus width pixels; e.g. width
        // 10, height 2 gives 22 positions, of which 0 and 11 are filter bytes.
        int remaining = (width + 1) * height;
        int column = 0;
        do {
            // Block limits keep each stored block plus its 5-byte header inside the 4096 bytes of
            // chunkData: 4087 + 5 = 4092, and for RGBA at most 1015 positions of 4 bytes, 4060 +
            // 5 = 4065.
            int blockSize = remaining;
            if (paletteIndex == 255 && blockSize > 1015) {
                blockSize = 1015;
            } else if (blockSize > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            if (paletteIndex == 255) {
                int written = 0;
                for (int n = 0; n < blockSize; n++) {
                    // the first byte of each row is the filter byte (0)
                    int value = 0;
                    // Positions at a multiple of width + 1 start a row and get filter type 0
                    // (none) without consuming input.
                    if (column % (width + 1) != 0) {
                        // Source pixels are stored blue, green, red, alpha; they are written out
                        // in PNG's red, green, blue, alpha order.
                        int blue = rowBuffer[offset];
                        offset++;
                        int green = rowBuffer[offset];
                        offset++;
                        int red = rowBuffer[offset];
                        offset++;
                        int alphaValue = rowBuffer[offset];
                        offset++;
                        // Java bytes are signed, so 256 is added to get the 0 to 255 value the
                        // Adler sums need.
                        if (alphaValue < 0) {
                            alphaValue += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        chunkData[written + 5] = (byte) red;
                        adlerA = (adlerA + red) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        written++;
                        chunkData[written + 5] = (byte) green;
                        adlerA = (adlerA + green) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        written++;
                        chunkData[written + 5] = (byte) blue;
                        adlerA = (adlerA + blue) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        written++;
                        // Alpha leaves through the shared tail below, which also writes the zero
                        // filter byte for row-start positions.
                        value = alphaValue;
                    }
                    column++;
                    chunkData[written + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA = (adlerA + value) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                    written++;
                }
                // In RGBA mode the block header needs the byte count rather than the position
                // count, so blockSize becomes the number of bytes written.
                blockSize = written;
            } else {
                for (int n = 0; n < blockSize; n++) {
                    int value = 0;
                    if (column % (width + 1) != 0) {
                        value = rowBuffer[offset];
                        offset++;
                    }
                    column++;
                    // The payload starts at chunkData[5], after the stored-block header filled in
                    // below.
                    chunkData[n + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA = (adlerA + value) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                }
            }
            // stored block header: final flag, length and its complement
            if (remaining == 0) {
                // Bit 0 marks the final block, and the zero block-type bits mean stored
                // (uncompressed) data.
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN is little-endian, unlike PNG's own integers.
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            // NLEN is the one's complement of LEN, 0xFFFF - LEN, so a 4087-byte block gives 61448.
            chunkData[3] = (byte) (0xFFFF - blockSize);
            chunkData[4] = (byte) (0xFFFF - blockSize >>> 8);
            writeChunk(pngDataTag, blockSize + 5);
        } while (remaining > 0);
        // The Adler-32 trailer closes the zlib stream in its own IDAT chunk, with the B sum in the
        // high 16 bits and A in the low ones.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(pngDataTag, 4);
        writeChunk(pngEndTag, 0);
        // pngSize tells createImage how many bytes of rowBuffer form the finished file; the return
        // value is just past the last pixel byte read.
        pngSize = pngPos;
        return offset;
    }

    /**
     * Decodes the first length bytes of data as an image through Image.createImage; loadImage
     * passes rowBuffer and pngSize after each buildPng.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    /** Copies decodeBuffer into rowBuffer mirrored horizontally and/or vertically. */
    private static void flipPixels(boolean mirrorX, boolean mirrorY) {
        // Flips keep width and height as they are, so buildPng must not swap them.
        transposed = false;
        // With step -1 a row is written right to left; rowSkip then moves target from where the
        // row it filled ended to where the next row begins.
        int step = 1;
        int rowSkip = 0;
        int target = pixelOffset + pixelDataOffset;
        int source = pixelDataOffset;
        if (mirrorX) {
            step = -1;
            // Mirroring horizontally starts at the last pixel of the first row; for RGBA every
            // pixel is 4 bytes, hence the shifts by 2.
            target += hasAlpha ? (imageWidth - 1) << 2 : imageWidth - 1;
            if (!mirrorY) {
                // E.g. width 3: after writing 2, 1, 0 target is -1, and adding 6 gives 5, the last
                // pixel of the second row.
                rowSkip = imageWidth << 1;
            }
        }
        if (mirrorY) {
            // Mirroring vertically starts at the first pixel of the last row and, alone, moves
            // back two rows after each row: with width 3, height 2 the row from 3 ends at 6, and 6
            // - 6 = 0.
            target += hasAlpha ? (imageWidth * (imageHeight - 1)) << 2 : imageWidth * (imageHeight - 1);
            if (!mirrorX) {
                rowSkip = -imageWidth << 1;
            }
        }
        // With both mirrors rowSkip stays 0 and target walks backwards through the whole image
        // from its last pixel, a 180 degree turn; the source is always read in order from
        // decodeBuffer.
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                rowBuffer[target] = decodeBuffer[source];
                if (hasAlpha) {
                    rowBuffer[target + 1] = decodeBuffer[source + 1];
                    rowBuffer[target + 2] = decodeBuffer[source + 2];
                    rowBuffer[target + 3] = decodeBuffer[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    /** Copies decodeBuffer into rowBuffer transposed, swapping width and height. */
    private static void rotatePixels(boolean mirrorX, boolean mirrorY) {
        // Rotations make the result imageHeight pixels wide and imageWidth tall, which buildPng
        // picks up from this flag.
        transposed = true;
        // Without mirrors, source pixel (row r, column c) goes to c * imageHeight + r, row c and
        // column r of the result, a transpose; step moves down one result row per source column
        // and rowSkip returns to the top one column further right.
        int step = imageHeight;
        int rowSkip = -imageWidth * imageHeight + 1;
        int target = pixelOffset + pixelDataOffset;
        int source = pixelDataOffset;
        if (mirrorX && mirrorY) {
            // Both mirrors send (r, c) to (imageWidth - 1 - c) * imageHeight + imageHeight - 1 -
            // r, a transpose about the other diagonal; e.g. width 3, height 2 sends (0, 0) to 5
            // and (1, 2) to 0.
            step = -imageHeight;
            rowSkip = imageHeight * imageWidth - 1;
            target += hasAlpha ? (imageWidth * imageHeight - 1) << 2 : imageWidth * imageHeight - 1;
        } else if (mirrorX) {
            // mirrorX alone sends (r, c) to c * imageHeight + imageHeight - 1 - r, so the source
            // top row becomes the rightmost column: a quarter turn clockwise.
            rowSkip = -imageHeight * imageWidth - 1;
            target += hasAlpha ? (imageHeight - 1) << 2 : imageHeight - 1;
        } else if (mirrorY) {
            // mirrorY alone sends (r, c) to (imageWidth - 1 - c) * imageHeight + r, so the source
            // top row becomes the leftmost column read bottom to top: a quarter turn
            // counterclockwise.
            rowSkip = imageHeight * imageWidth + 1;
            step = -imageHeight;
            target += hasAlpha ? (imageHeight * (imageWidth - 1)) << 2 : imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                rowBuffer[target] = decodeBuffer[source];
                if (hasAlpha) {
                    rowBuffer[target + 1] = decodeBuffer[source + 1];
                    rowBuffer[target + 2] = decodeBuffer[source + 2];
                    rowBuffer[target + 3] = decodeBuffer[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    /** Index of the frame's image with the given transform (0 = the base image). */
    private static int findFrame(int frame, int op) {
        // frameOps[i] holds the transform of image i + 1, so the scan stops one slot after the
        // matching code; e.g. base 10 with variants 4 and 6 has frameOps[10] = 4, [11] = 6, [12] =
        // 15, and op 6 reads 4 at 10, 6 at 11 and returns 12.
        int index = resourceOffsets[frame + 46];
        if (op != 0) {
            int current;
            do {
                current = frameOps[index];
                // Reaching the 15 end mark without a match returns the last image of the list.
                if (current == 15) {
                    return index;
                }
                index++;
            } while (current != op);
            return index;
        }
        return index;
    }

    /**
     * Measures the untransformed image, whose width and height a rotated variant has swapped; the
     * frame's group must be loaded first, since its image is null otherwise.
     */
    private static int getImageHeight(int frame) {
        return images[findFrame(frame, 0)].getHeight();
    }

    private static int getImageWidth(int frame) {
        return images[findFrame(frame, 0)].getWidth();
    }

    private static void loadImageGroup(int group) {
        // First image slot of the group; its slots end where the next group's begin, at
        // resourceOffsets[group + 38].
        int index = resourceOffsets[group + 37];
        // Palette resource format: an unsigned count byte, then per palette an unsigned size byte
        // and size - 1 big-endian shorts for entries 1 onward, so entry 0 is never read and stays
        // 0.
        if (!palettesLoaded) {
            try {
                openStream("p", 0L);
                int count = resourceIn.readByte();
                // readByte is signed, so counts of 128 or more arrive negative and are brought
                // back to 0 to 255.
                if (count < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int n = 0; n < count; n++) {
                    int size = resourceIn.readByte();
                    if (size < 0) {
                        size += 256;
                    }
                    palettes[n] = new short[size];
                    for (int entry = 1; entry < size; entry++) {
                        palettes[n][entry] = resourceIn.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // Only the first slot is checked, since loading fills a group's slots together and
        // unloadImageGroup clears them together.
        if (images[index] != null) {
            return;
        }
        try {
            openStream("g" + group, 0L);
            // loadImage returns the slot after the image and all its variants, so each pass moves
            // past a whole variant list.
            for (; index < resourceOffsets[37 + (group + 1)]; index = loadImage(index)) {
                tickFrame(2, index);
            }
            closeStream();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void unloadImageGroup(int group) {
        // Clearing the references lets the images be collected and makes the next loadImageGroup
        // read the group again.
        for (int index = resourceOffsets[group + 37]; index < resourceOffsets[37 + (group + 1)]; index++) {
            images[index] = null;
        }
    }

    /** Reads one image and its transformed variants; returns the next free image index. */
    private static int loadImage(int index) {
        try {
            // Image header: width and height as unsigned shorts, then the palette number, where
            // 255 marks 4-byte pixels.
            imageWidth = resourceIn.readUnsignedShort();
            imageHeight = resourceIn.readUnsignedShort();
            paletteIndex = resourceIn.readUnsignedByte();
            int size = (paletteIndex == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            // Pixels go at the end of rowBuffer so buildPng can write the PNG from offset 0 while
            // reading them; e.g. a 10 by 10 RGBA image needs 400 bytes and starts at 34619.
            int start = 35020 - size - 1;
            readFully(start, size, rowBuffer);
            transposed = false;
            pixelOffset = start;
            // decodeBuffer keeps the untransformed pixels, because each transform overwrites this
            // region of rowBuffer.
            for (int n = 0; n < size; n++) {
                decodeBuffer[n] = rowBuffer[n + start];
            }
            buildPng(start);
            images[index] = createImage(rowBuffer, 0, pngSize);
            // Only the low 4 bits give the number of variants, so there are at most 15.
            int count = resourceIn.readByte() & 0xf;
            if (count > 0) {
                int[] ops = new int[count];
                for (int n = 0; n < count; n++) {
                    ops[n] = resourceIn.readByte();
                }
                for (int n = 0; n < count; n++) {
                    for (int p = 0; p < pixelDataOffset; p++) {
                        rowBuffer[p + pixelOffset] = decodeBuffer[p];
                    }
                    switch (ops[n]) {
                        // Codes: 1 turns a quarter clockwise, 2 turns 180 degrees, 3 turns a
                        // quarter counterclockwise, 4 mirrors horizontally, 5 mirrors vertically,
                        // 6 transposes and 7 transposes about the other diagonal.
                        case 1:
                            rotatePixels(true, false);
                            break;
                        case 2:
                            flipPixels(true, true);
                            break;
                        case 3:
                            rotatePixels(false, true);
                            break;
                        case 4:
                            flipPixels(true, false);
                            break;
                        case 5:
                            flipPixels(false, true);
                            break;
                        case 6:
                            rotatePixels(false, false);
                            break;
                        case 7:
                            rotatePixels(true, true);
                            break;
                        default:
                            break;
                    }
                    // Rebuilt from pixelOffset with the transposed flag just set, so rotated
                    // variants get swapped dimensions.
                    buildPng(pixelOffset);
                    images[index + 1] = createImage(rowBuffer, 0, pngSize);
                    // Recorded at the preceding slot, which is the layout findFrame relies on.
                    frameOps[index] = ops[n];
                    index++;
                }
                // Marks the end of this image's variant list for findFrame.
                frameOps[index] = 15;
            }
        } catch (Exception e) {}
        // Next free slot: one past the base image when there are no variants, otherwise one past
        // the last variant; e.g. base 10 with two variants returns 13.
        return index + 1;
    }

/*
 * Supplies the drawing, timing, resource, sound, record-store and key-queue support for a MIDP
 * game canvas whose state is held entirely in static fields. Resource reads go through openStream,
 * which closes any earlier stream, opens a named bundled resource and skips to a byte offset;
 * readFully and readUTF then consume the shared resourceIn. Long loads call tickFrame, which
 * advances the smoothed clock and calls showLoadingFrame about every 400 ms once loaded is set.
 * loadSection must have run for a section before playSoundEffect can find its bytes in soundData.
 * Key presses and releases are queued as shifted codes in keyQueue and keyQueuePressed, and also
 * wake any thread waiting on keyLock.
 */
/**
 * Every field and most methods are static, so there is one shared screen state; instance supplies
 * an object where one is needed, such as for getResourceAsStream and the injected key presses.
 */

   private static void drawFrame(int frame, int x, int y, int anchor, int trans) {
      int w;
      int h;
      w = getImageWidth(frame);
      h = getImageHeight(frame);
      // these transforms rotate the frame by 90 degrees
      if (trans == 1 || trans == 3 || trans == 6 || trans == 7) {
         int t = w;
         w = h;
         h = t;
      }

      // HCENTER and RIGHT shift left by half or all of the width, and VCENTER and BOTTOM shift up
      // by half or all of the height; for example, width 20 with HCENTER moves x left by 10.
      x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : ((anchor & Graphics.RIGHT) != 0 ? w : 0);
      y -= (anchor & Graphics.VCENTER) != 0 ? h >> 1 : ((anchor & Graphics.BOTTOM) != 0 ? h : 0);
      // The position is already adjusted for the anchor, so the image is drawn from its top-left
      // corner.
      graphics.drawImage(images[findFrame(frame, trans)], x, y, 0);
   }

   private static void loadSection(int section) {
      // The first call sets up the sound tables: two section flags and eleven soundData slots.
      if (!soundReady) {
         player = null;
         currentSound = -1;
         soundSectionLoaded = new boolean[2];
         soundData = new byte[2 + 9][];

         for(int k = 0; k < 2; ++k) {
            soundSectionLoaded[k] = false;
         }

         soundReady = true;
      }

      if (soundSectionLoaded[section]) {
         return;
      }

      // The section's first entry and entry count come from resourceOffsets, and resourceLayout
      // gives the section's byte offset in resource "s".
      short firstEntry = resourceOffsets[section + 375 + 80];
      short count = resourceOffsets[section + 453];
      int offset = resourceLayout[firstEntry + 4];

      try {
         openStream("s", offset);

         for(int n = firstEntry; n < firstEntry + count; ++n) {
            tickFrame(3, n);
            byte type = soundTypes[n];
            // Entries are stored back to back, so each must be either read or skipped to reach the
            // next one.
            int len = resourceLayout[n + 12 + 4];
            switch(type) {
            // These are the types playSoundEffect can play; each is read into its soundData slot
            // unless that slot is already filled.
            case 1:
            case 3:
            case 4:
            case 9:
            case 11:
               short index = resourceOffsets[n + 375 + 82];
               if (soundData[index] == null) {
                  soundData[index] = new byte[len];
                  readFully(0, len, soundData[index]);
               }
               break;
            default:
               long skip;
               // skip may skip fewer bytes than asked, so it is repeated until the whole entry is
               // passed.
               for(long skipped = len; skipped > 0L; skipped -= skip) {
                  skip = resourceIn.skip(skipped);
               }
               break;
            }
         }

         // This is reached only when every entry was read; an exception leaves the flag false, so
         // a later call tries the section again.
         soundSectionLoaded[section] = true;
         return;
      } catch (Exception e) {
      }

   }

   private static void playSound(int dataIndex, String mime, int loopCount) {
      stopPlayer();

      try {
         // The current player is already stopped, and the sound is played from the bytes that
         // loadSection stored.
         player = Manager.createPlayer(new ByteArrayInputStream(soundData[dataIndex]), mime);
         player.prefetch();
         player.addPlayerListener(playerListener);
         // A loop count of 1 keeps the player's default of playing once.
         if (loopCount != 1) {
            // 0 means loop forever
            if (loopCount == 0) {
               loopCount = -1;
            }

            player.setLoopCount(loopCount);
         }

         player.start();
      } catch (Exception e) {
      }

   }

   private static void playSoundEffect(int sound, int loopCount) {
      int type = soundTypes[sound];
      // Nothing plays when the first option byte is zero or the entry's type is zero.
      if (optionsRecord[0] == 0 || type == 0) {
         return;
      }

      stopPlayer();
      short dataIndex = resourceOffsets[sound + 375 + 82];
      switch(type) {
      case 1:
         playSound(dataIndex, "audio/midi", loopCount);
         break;
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
      default:
         break;
      case 3:
         playSound(dataIndex, "audio/x-wav", loopCount);
         break;
      case 4:
         playSound(dataIndex, "audio/amr", loopCount);
         break;
      case 9:
         playSound(dataIndex, "audio/mpeg", loopCount);
         break;
      case 11:
         // Type 11 bytes are a tone sequence handed to the device tone player's ToneControl
         // instead of a media stream.
         stopPlayer();

         try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ToneControl control = (ToneControl)player.getControl("ToneControl");
            control.setSequence(soundData[dataIndex]);
            player.start();
         } catch (Exception e) {
         }
      }

      // Records which effect is current so that stopPlayer and stopMusic can act on it.
      currentSound = sound;
   }

   private static void stopMusic(int i) {
      // Stops playback only when the current effect is the one at index 0.
      if (0 == currentSound) {
         stopPlayer();
      }

   }

   private static void stopPlayer() {
      // soundReady is checked because the player fields are not set up before the first loadSection
      // call.
      if (currentSound != -1 && soundReady) {
         try {
            player.stop();
            player.close();
         } catch (Exception e) {
         }

         player = null;
         currentSound = -1;
      }

   }

   private static void drawText(int style, String text, int x, int y, int anchor) {
      // The low seven bits select the font; higher bits select effects.
      int font = style & 127;
      // frameCount changes on every updateTimer call, so the font is set again at least once per
      // frame.
      if (cachedGraphics != graphics || cachedFrame != frameCount || cachedFontId != font) {
         cachedGraphics = graphics;
         cachedFrame = frameCount;
         cachedFontId = font;
         graphics.setFont(getFont(font));
      }

      // Shadow and outline are drawn in outlineColor, then the original colour is restored for the
      // main text on top; for example, style 0x201 draws bold text with a shadow one pixel left
      // and down.
      int c = graphics.getColor();
      graphics.setColor(outlineColor);
      // 0x200: drop shadow
      if ((style & 512) != 0) {
         graphics.drawString(text, x - 1, y + 1, anchor);
      }

      // 0x400: outline
      if ((style & 1024) != 0) {
         graphics.drawString(text, x - 1, y, anchor);
         graphics.drawString(text, x, y - 1, anchor);
         graphics.drawString(text, x + 1, y, anchor);
         graphics.drawString(text, x, y + 1, anchor);
      }

      graphics.setColor(c);
      graphics.drawString(text, x, y, anchor);
   }

   private static int textWidth(int style, String text) {
      return getFont(style).stringWidth(text);
   }

   private static Font getFont(int style) {
      // Only 0, 1, 2 and 16 in the low seven bits are valid; other values return null, which
      // textWidth cannot measure.
      switch(style & 127) {
      case 0:
         return smallFont;
      case 1:
         return boldFont;
      case 2:
         return largeFont;
      case 16:
         return systemFont;
      default:
         return null;
      }
   }

   private static int getFontHeight(int style) {
      switch(style & 127) {
      case 0:
         return smallFont.getHeight();
      case 1:
         return boldFont.getHeight();
      case 2:
         return largeFont.getHeight();
      case 16:
         return systemFont.getHeight();
      default:
         // Unknown sizes give -1 rather than a height.
         return -1;
      }
   }

   private static void setClipRect(int x, int y, int width, int height) {
      // The clip is stored in fields as well as set on the Graphics.
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private static void drawHLine(int x1, int y, int x2) {
      if (x2 < x1) {
         int t = x1;
         x1 = x2;
         x2 = t;
      }

      // The width is x2 - x1, so the pixel at x2 is not filled and equal ends draw nothing.
      graphics.fillRect(x1, y, x2 - x1, 1);
   }

   private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      // sort the vertices by y
      if (y2 < y1) {
         int t = y1;
         y1 = y2;
         y2 = t;
         t = x1;
         x1 = x2;
         x2 = t;
      }

      if (y3 < y2) {
         int t = y2;
         y2 = y3;
         y3 = t;
         t = x2;
         x2 = x3;
         x3 = t;
      }

      if (y2 < y1) {
         int t = y1;
         y1 = y2;
         y2 = t;
         t = x1;
         x1 = x2;
         x2 = t;
      }

      // The triangle is skipped only when it lies fully above row 0 or fully below row 307; rows
      // in between are not clipped here.
      if (y3 >= 0 && y1 <= 307) {
         int da = y2 - y1;
         int db = y3 - y1;
         int dc = y3 - y2;
         int sa = 0;
         int sb = 0;
         int sc = 0;
         // edge slopes in 8.8 fixed point
         if (da != 0) {
            // For example, from (0,0) to (10,5) sa is (10 << 8) / 5 = 512, which is 2 pixels per
            // row.
            sa = (x2 - x1 << 8) / da;
         }

         if (db != 0) {
            sb = (x3 - x1 << 8) / db;
         }

         if (dc != 0) {
            sc = (x3 - x2 << 8) / dc;
         }

         // a follows the short edge and b follows the long edge from vertex 1 to vertex 3, both as
         // 8.8 offsets from vertex 1's x.
         int a = 0;
         int b = 0;

         int y;
         for(y = y1; y < y2; ++y) {
            drawHLine(x1 + (a >> 8), y, x1 + (b >> 8));
            a += sa;
            b += sb;
         }

         // The lower half starts the short-edge offset again from vertex 2, while b keeps going
         // along the long edge; row y3 itself is not filled.
         a = 0;

         for(y = y2; y < y3; ++y) {
            drawHLine(x2 + (a >> 8), y, x1 + (b >> 8));
            a += sc;
            b += sb;
         }

      }
   }

   private static void resetTimer() {
      frameCount = 0;
      historyCount = 0;
      clockStep = 0;
      playTime = 0;
      showLoadingText = false;
      // Starts the smoothed clock at the real elapsed time, so the first updateTimer sees no jump.
      currentTime = (int)System.currentTimeMillis() - startTime;

      for(int i = 0; i < 4; ++i) {
         timeHistory[i] = 0;
      }

      // blinkVisible starts true and blinkToggleTime, the time of its last toggle, starts at zero.
      blinkVisible = true;
      blinkToggleTime = 0;
   }

   private static void updateTimer() {
      // frameCount counts frames and also invalidates drawText's font cache.
      ++frameCount;
      previousTime = currentTime;
      newTime = (int)System.currentTimeMillis() - startTime;
      // drift is real time minus the previous smoothed time, used below to detect large jumps.
      int drift = newTime - previousTime;

      for(int i = 0; i < 3; ++i) {
         timeHistory[i] = timeHistory[i + 1];
      }

      timeHistory[3] = newTime;
      if (historyCount < 4) {
         ++historyCount;
      }

      // average frame time over the recorded history
      if (historyCount > 1) {
         // For example, with history 100, 150, 200, 250 and four samples the average step is (250
         // - 100) / 3 = 50.
         averageStep = (newTime - timeHistory[4 - historyCount]) / (historyCount - 1);
      } else {
         averageStep = 0;
      }

      clockStep = currentTime;
      currentTime += averageStep;
      // The predicted time moves a quarter of the way toward the real time; for example, 200 plus
      // 50 gives 250, and real time 262 adds (262 - 250) >> 2 = 3, giving 253.
      currentTime += newTime - currentTime >> 2;
      // clockStep becomes how far the smoothed clock moved this frame, clamped to at least 0.
      clockStep = currentTime - clockStep;
      // a jump of more than a second counts as a fixed short step
      if (drift < -1000 || drift > 1000) {
         clockStep = 10;
      }

      if (clockStep < 0) {
         clockStep = 0;
      }

      if (gameRunning) {
         // playTime adds up frame steps only while gameRunning is set.
         playTime += clockStep;
      }

      if (currentTime - blinkToggleTime > 300) {
         // blinkVisible flips about every 300 ms of smoothed time.
         blinkVisible = !blinkVisible;
         blinkToggleTime = currentTime;
      }

   }

   private static void saveOptions() {
      writeRecord("ropt", optionsRecord);
   }

   /**
    * The arguments do not affect the result; nothing happens until loaded is set.
    */
   private static void tickFrame(int tick, int step) {
      if (loaded) {
         updateTimer();
         // showLoadingFrame is called when the clock has gone backwards or more than 400 ms have
         // passed since the last call, and loadingTicks counts those calls.
         if (lastLoadingFrameTime > currentTime || currentTime - lastLoadingFrameTime > 400) {
            ++loadingTicks;
            showLoadingFrame();
            lastLoadingFrameTime = currentTime;
         }

         redrawSoftKeys = true;
      }
   }

   public final void hideNotify() {
      if (introPlaying && !confirmDialogOpen) {
         // While the intro is playing and confirmDialogOpen is clear, a synthetic press is queued
         // whose shifted code is resourceOffsets[17].
         instance.keyPressed(resourceOffsets[17] - 204);
      }

      redrawSoftKeys = true;
      stopPlayer();
      if (gameRunning) {
         pauseGame();
      }

      // Sound is stopped and pauseGame runs if gameRunning is set before the screen is marked
      // suspended.
      suspended = true;
   }

   public final void showNotify() {
      // Clears the key queue so that events from before the screen was hidden are dropped.
      resetKeys();
      redrawSoftKeys = true;
      repaintRequested = true;
      if (introPlaying && !confirmDialogOpen) {
         instance.keyPressed(resourceOffsets[17] - 204);
      }

      suspended = false;
   }

   private static byte[] readRecord(String name) {
      RecordStore store = null;
      byte[] data = null;

      try {
         // Opening without create fails when the store does not exist, so the result is null; only
         // record 1 is read.
         store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
      } catch (Exception e) {
      }

      // The store is closed on both the success and the failure path.
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return data;
   }

   private static boolean writeRecord(String name, byte[] data) {
      boolean ok = true;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream stream;
         (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
         byte[] buffer = stream.toByteArray();
         // An empty store gets its first record added; otherwise record 1 is overwritten.
         if (store.getNumRecords() == 0) {
            store.addRecord(buffer, 0, buffer.length);
         } else {
            store.setRecord(1, buffer, 0, buffer.length);
         }
      } catch (Exception e) {
         // Any failure, including null data, returns false.
         ok = false;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return ok;
   }

   private static void closeStream() {
      if (resourceIn != null) {
         try {
            resourceIn.close();
         } catch (Exception e) {
         }

         // Clearing the field leaves no stale stream for later reads.
         resourceIn = null;
      }

   }

   /**
    * offset is the starting byte offset inside the resource; any earlier stream is closed first.
    */
   private static void openStream(String name, long offset) {
      try {
         tickFrame(4, (int)offset);
         closeStream();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

         long skip;
         for(long skipped = offset; skipped > 0L; skipped -= skip) {
            skip = stream.skip(skipped);
         }

         // The field is set only after the skip succeeds, so a failure leaves resourceIn null.
         resourceIn = stream;
      } catch (Exception e) {
      }

   }

   private static void readFully(int offset, int length, byte[] buffer) throws IOException {
      int read;
      // read may return fewer bytes than asked, so it is called until length bytes have arrived.
      for(; length > 0; length -= read) {
         read = resourceIn.read(buffer, offset, length);
         offset += read;
      }
   }

   private static byte[] readBytes(int index, int offset, int length, byte[] skip) {
      // On an IOException the buffer is returned zero-filled or partly filled.
      byte[] buffer = new byte[length];

      try {
         openStream("b" + index, offset);
         readFully(0, length, buffer);
         closeStream();
      } catch (IOException e) {
      }

      return buffer;
   }

   private static short[] readShorts(int pad, int offset, int length, short[] skip) {
      // length is a byte count, and the bytes always come from resource "b0"; for example, 0x01
      // followed by 0x02 gives 258.
      short[] shorts = new short[length >> 1];
      byte[] bytes = readBytes(0, offset, length, null);

      // big-endian 16-bit values
      for(int i = 0; i < length; i += 2) {
         shorts[i >> 1] = (short)(((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
      }

      return shorts;
   }

   private static void clearStrings(int id) {
      // A string group spans indices from resourceOffsets[32 + id] up to but not including
      // resourceOffsets[33 + id].
      for(int i = resourceOffsets[id + 32]; i < resourceOffsets[32 + (id + 1)]; ++i) {
         stringTable[i] = null;
      }

   }

   private static void loadStrings(int id) {
      // A group is read only when its first slot is empty; its UTF strings start at byte offset
      // resourceLayout[id] in resource "l".
      if (stringTable[resourceOffsets[id + 32]] == null) {
         try {
            openStream("l", resourceLayout[id]);

            for(int i = resourceOffsets[id + 32]; i < resourceOffsets[32 + (id + 1)]; ++i) {
               stringTable[i] = resourceIn.readUTF();
            }

            closeStream();
         } catch (Exception e) {
         }

      }
   }

   private static String replaceArg(String text, String arg, int index) {
      // Only the first "%" plus index is replaced, and exactly two characters are removed; for
      // example, "Score %0" with "12" and index 0 gives "Score 12".
      int i = text.indexOf("%" + index);
      if (i == -1) {
         return text;
      } else {
         return new StringBuffer().append(text.substring(0, i)).append(arg)
               .append(text.substring(i + 2, text.length())).toString();
      }
   }

   private static void resetKeys() {
      // Empties the key queue and clears all 264 keyHeld entries.
      keyQueueLength = 0;

      for(int i = 0; i < 264; ++i) {
         keyHeld[i] = false;
      }
   }

   public final void keyPressed(int keyCode) {
      // The time of the last press is recorded, and threads waiting on keyLock are woken.
      lastKeyTime = (int)System.currentTimeMillis();
      synchronized(keyLock) {
         keyLock.notifyAll();
      }

      // key codes are shifted by 204 so that negative device codes fit the arrays
      boolean tooHigh = keyCode + 204 >= 264;
      // Accepted codes are -204 through 59, so that each shifted code lies in 0 to 263.
      boolean tooLow = keyCode < -204;
      if (!tooHigh && !tooLow) {
         keyEventArrived = true;
         // Once 19 events are queued, the queue is emptied before storing the new event, so older
         // events that have not been handled are lost.
         if (keyQueueLength >= 19) {
            resetKeys();
         }

         keyCode += 204;
         keyQueue[keyQueueLength] = keyCode;
         keyQueuePressed[keyQueueLength] = true;
         ++keyQueueLength;
      }
   }

   public final void keyReleased(int keyCode) {
      // Uses the same range and queue rules as keyPressed, but stores false to mark a release.
      boolean tooHigh = keyCode + 204 >= 264;
      boolean tooLow = keyCode < -204;
      if (!tooHigh && !tooLow) {
         keyEventArrived = true;
         if (keyQueueLength >= 19) {
            resetKeys();
         }

         keyCode += 204;
         keyQueue[keyQueueLength] = keyCode;
         keyQueuePressed[keyQueueLength] = false;
         ++keyQueueLength;
      }
   }

/*
 * Drains a queue of raw key events and turns each one into game actions. The handler chooses a
 * branch from the active mode: text entry while textInputActive is set, the menus' handleKey while
 * no game is running, and otherwise a branch picked by the value of currentStage. Held-key state is
 * kept in keyHeld so that one event can also be checked against keys that are still held down. Some
 * key codes stand for a single key and others for a group of keys listed in resourceOffsets;
 * isKeyGroupPressed and matchesKey both decode these. The queue must be filled (keyQueue,
 * keyQueuePressed and keyQueueLength) before handleKeys runs, and handleKeys empties it.
 */
/**
 * A GameCanvas that also implements Runnable; nearly all of its state is static, so every instance
 * shares it.
 */

    private static void handleKeys() {
        // Processes events in queue order. A press updates the held state first, so group checks
        // made later for the same event already see that key as held.
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyHeld[key] = true;
                // Text entry: digit keys work as multi-tap input, one code erases, and one group
                // raises inputDone.
                if (textInputActive) {
                    if (matchesKey(key, 200)) {
                        lastKeyIndex = -1;
                    } else {
                        int offset;
                        int slot;
                        // Maps codes 252..261 to slots 0..9 and all other codes to -1; for
                        // example, code 255 gives offset 3, which is slot 3.
                        if ((slot = (offset = key - 252) >= 0 && offset <= 9 ? offset : -1) != -1) {
                            clearInputText();
                            // Same slot again within 1000 time units: cycle to the next letter of
                            // that slot and overwrite the last character.
                            if (lastKeyIndex == slot && currentTime - lastEditTime < 1000) {
                                // Wraps modulo the slot's letter count; with 3 letters, charIndex
                                // runs 0, 1, 2, 0.
                                if (++charIndex == keyCharOffsets[slot + 1] - keyCharOffsets[slot]) {
                                    charIndex = 0;
                                }
                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[slot] + charIndex]).toString();
                            } else if (lastKeyIndex != slot || currentTime - lastEditTime >= 1000) {
                                // Starts a new character at the slot's first letter. When the text
                                // already has maxInputLength characters, the last one is dropped
                                // first, so the length never goes past that limit.
                                charIndex = 0;
                                if (inputText.length() == maxInputLength) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[slot] + charIndex]).toString();
                            }
                            // Any digit key clears lastKeyErased.
                            lastKeyErased = false;
                            lastEditTime = currentTime;
                            lastKeyIndex = slot;
                        } else if (matchesKey(key, 196625)) {
                            inputDone = true;
                        } else if (matchesKey(key, 131102)) {
                            // Erase: removes one character, sets blinkVisible only if there was
                            // something to remove, and sets lastKeyIndex to -1 so the next digit
                            // starts a fresh letter.
                            clearInputText();
                            if (inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                                charIndex = 0;
                                blinkVisible = true;
                            }
                            lastKeyErased = true;
                            lastEditTime = currentTime;
                            lastKeyIndex = -1;
                        }
                    }
                } else if (!gameRunning) {
                    // While no game is running, each pressed key goes straight to the menus'
                    // handleKey.
                    handleKey(key);
                } else {
                    // Mode 10: list selection. matchesKey tests only this event, while
                    // isKeyGroupPressed tests held keys, so a held direction repeats once for
                    // every event dequeued while it stays down.
                    if (currentStage == 10) {
                        if (matchesKey(key, 198)) {
                            shopDone = true;
                        }
                        if (matchesKey(key, 197)) {
                            buySelectedEntry(false);
                        }
                        // Moving the selection needs at least two entries.
                        if (isKeyGroupPressed(131076) && entryCount > 1) {
                            moveSelection(-1);
                        }
                        if (isKeyGroupPressed(131078) && entryCount > 1) {
                            moveSelection(1);
                        }
                        // boxFirstLine is kept within 0..maxScroll by these guards before it
                        // scrolls either way.
                        if (isKeyGroupPressed(131072) && boxFirstLine > 0) {
                            scrollText(4);
                        }
                        if (isKeyGroupPressed(131074) && boxFirstLine < maxScroll) {
                            scrollText(2);
                        }
                    } else if (matchesKey(key, 197)) {
                        pauseGame();
                    } else if (currentStage == 1) {
                        // Paging a message: each confirm adds linesPerPage to boxFirstLine. Once
                        // boxFirstLine has reached maxScroll, the next confirm either advances the
                        // tutorial (when tutorialDeadline is not -1) or turns paging off.
                        if (tutorialTextShown && tutorialActive && !isPatienceHintShown()) {
                            if (matchesKey(key, 196616)) {
                                if (boxFirstLine < maxScroll) {
                                    // The step is undone only if it goes past maxScroll +
                                    // linesPerPage - 1. For example, with maxScroll 10 and
                                    // linesPerPage 4, a boxFirstLine of 9 becomes 13 and is kept.
                                    if ((boxFirstLine += linesPerPage) > maxScroll + linesPerPage - 1) {
                                        boxFirstLine -= linesPerPage;
                                    }
                                } else if (tutorialDeadline != -1) {
                                    advanceTutorial();
                                } else {
                                    tutorialTextShown = false;
                                }
                                // Clears key state after a page step, so a held confirm does not
                                // also act on the next page.
                                resetKeys();
                            }
                            if (matchesKey(key, 131072) && boxFirstLine > 0) {
                                scrollText(4);
                            }
                            if (matchesKey(key, 131074) && boxFirstLine < maxScroll) {
                                scrollText(2);
                            }
                        } else if (isPatienceHintShown() && matchesKey(key, 262166)) {
                            advanceTutorial();
                        } else if (screenKind >= 0) {
                            if (screenKind > 0 && screenKind < 4) {
                                // Left and right cycle screenChoice with wraparound: with
                                // menuOptionCount 4, stepping back from 0 gives 3.
                                if (matchesKey(key, 131076) && --screenChoice < 0) {
                                    screenChoice = menuOptionCount - 1;
                                }
                                if (matchesKey(key, 131078) && ++screenChoice >= menuOptionCount) {
                                    screenChoice = 0;
                                }
                                // Confirm is accepted only 200 or more gameTime units after the
                                // previous accepted confirm, and lastConfirmTime records when that
                                // was.
                                if (matchesKey(key, 131083) && gameTime >= lastConfirmTime + 200) {
                                    lastConfirmTime = gameTime;
                                    int done;
                                    applyBlock: {
                                        // While tutorialActive is set, only fixed pairs are
                                        // accepted: tutorial step 2 needs item 0, step 10 needs
                                        // item 3, and step 16 needs item 2. Any other pair leaves
                                        // the picker open (done = 0).
                                        if (tutorialActive) {
                                            int ok;
                                            if (tutorialStep == 2) {
                                                ok = 0;
                                                if (screenChoice == 0) {
                                                    ok = 1;
                                                }
                                            } else if (tutorialStep == 10) {
                                                ok = 0;
                                                if (screenChoice == 3) {
                                                    ok = 1;
                                                }
                                            } else if (tutorialStep == 16) {
                                                ok = 0;
                                                if (screenChoice == 2) {
                                                    ok = 1;
                                                }
                                            } else {
                                                ok = 0;
                                            }
                                            if (ok == 0) {
                                                done = 0;
                                                break applyBlock;
                                            }
                                        }
                                        int oldActionCount = actionCount;
                                        if (screenKind == 1) {
                                            // The last picker entry, menuOptionCount - 1, adds no
                                            // action. All three picker modes add the same action.
                                            if (screenChoice != menuOptionCount - 1) {
                                                addAction(screenCell, screenChoice);
                                            }
                                        } else if (screenKind == 2) {
                                            if (screenChoice != menuOptionCount - 1) {
                                                addAction(screenCell, screenChoice);
                                            }
                                        } else if (screenKind == 3 && screenChoice != menuOptionCount - 1) {
                                            addAction(screenCell, screenChoice);
                                        }
                                        // When this confirm creates the first queued action, that
                                        // action's slot is selected.
                                        if (oldActionCount == 0 && actionCount > 0) {
                                            selectSlot(actionCells[0]);
                                        }
                                        if (tutorialActive) {
                                            advanceTutorial();
                                        }
                                        done = 1;
                                    }
                                    // Closes the picker only when the choice was applied.
                                    if (done != 0) {
                                        screenKind = -1;
                                    }
                                }
                            }
                        } else {
                            // On tutorial step 13 only the group-131072 key is accepted; it
                            // advances the step and then also scrolls by (0, -1) in the chain
                            // below.
                            if (tutorialStep == 13) {
                                // Any other key skips straight to the next queued event.
                                if (!matchesKey(key, 131072)) {
                                    continue;
                                }
                                advanceTutorial();
                            }
                            // Eight directions: the two-key groups move along one axis, and the
                            // single codes 253, 255, 259 and 261 move diagonally.
                            if (matchesKey(key, 131076)) {
                                moveCursor(-1, 0);
                            } else if (matchesKey(key, 131078)) {
                                moveCursor(1, 0);
                            } else if (matchesKey(key, 131072)) {
                                moveCursor(0, -1);
                            } else if (matchesKey(key, 131074)) {
                                moveCursor(0, 1);
                            } else if (matchesKey(key, 253)) {
                                moveCursor(-1, -1);
                            } else if (matchesKey(key, 255)) {
                                moveCursor(1, -1);
                            } else if (matchesKey(key, 259)) {
                                moveCursor(-1, 1);
                            } else if (matchesKey(key, 261)) {
                                moveCursor(1, 1);
                            } else if (matchesKey(key, 131083)) {
                                int cursorCell = findCurrentSlot();
                                // Stamps the time of the confirm in lastCursorMoveTime before any
                                // branch below can skip the rest.
                                lastCursorMoveTime = gameTime;
                                // In a tutorial step with no cell type and no blocking
                                // tutorial, confirm only advances the step.
                                if (tutorialActive && tutorialCellType() == -1 && !needsBlockingTutorial()) {
                                    advanceTutorial();
                                } else {
                                    if (tutorialActive) {
                                        // While tutorialActive is set, confirm goes on only on an
                                        // eligible slot while the cook is not walking and no action
                                        // is queued; otherwise the event is dropped.
                                        if (needsBlockingTutorial() || !isTutorialCell(cursorCell) || (cookWalking || actionCount > 0)) {
                                            continue;
                                        }
                                        if (tutorialStep == 1 || tutorialStep == 15) {
                                            advanceTutorial();
                                        }
                                    }
                                    // Works out the target carried by the last take (-3) action. A
                                    // drop queued after it (dropIndex > takeIndex) clears the
                                    // target. With no take and no drop, carriedPair is used
                                    // when it is set.
                                    if (cursorCell != emptySlot) {
                                        int takeIndex = findLastTakeAction();
                                        int dropIndex = findLastDropAction();
                                        int target;
                                        if (takeIndex != -1) {
                                            if (dropIndex <= takeIndex) {
                                                int actionCell = actionCells[takeIndex];
                                                // The target is the stored state of the cell the
                                                // special action points at, chosen by its cell type;
                                                // type 7 uses platePair, and other types give no
                                                // target.
                                                switch (cellType[actionCell]) {
                                                    case 1:
                                                        target = altarPending[cellIndex[actionCell]];
                                                        break;
                                                    case 2:
                                                        target = gateHeld[cellIndex[actionCell]];
                                                        break;
                                                    case 3:
                                                        target = counterHeld[cellIndex[actionCell]];
                                                        break;
                                                    case 7:
                                                        target = platePair;
                                                        break;
                                                    default:
                                                        target = emptyMarker;
                                                        break;
                                                }
                                            } else {
                                                target = emptyMarker;
                                            }
                                        } else if (dropIndex == -1 && carriedPair != emptyMarker) {
                                            target = carriedPair;
                                        } else {
                                            target = emptyMarker;
                                        }
                                        int oldActionCount = actionCount;
                                        int blocked = 0;
                                        // blocked means there is no target and no check mark will
                                        // be carried; several cases below use it to queue action -3
                                        // or -7.
                                        if (target == emptyMarker && !willCarryCheck()) {
                                            blocked = 1;
                                        }
                                        // Chooses an action by the type of the selected cell. A
                                        // plain break leaves the switch and reaches the shared
                                        // tail (action -4 if there is a target, or -6 with a check
                                        // mark), whereas break cellSwitch skips that tail.
                                        cellSwitch: {
                                            switch (cellType[cursorCell]) {
                                                case 0:
                                                    {
                                                        int slotIndex = cellIndex[cursorCell];
                                                        int step;
                                                        // A card at step 3 needs a target that
                                                        // pairsEqual matches against the card's
                                                        // order; with no target it acts only with a
                                                        // check mark.
                                                        if ((step = cardStep[slotIndex]) == 3) {
                                                            if (target != emptyMarker) {
                                                                if (pairsEqual(target, cardOrder[slotIndex])) {
                                                                    addAction(cursorCell, -4);
                                                                }
                                                                break;
                                                            }
                                                            if (willCarryCheck()) {
                                                                addAction(cursorCell, -6);
                                                            }
                                                            break;
                                                        }
                                                        if (step == 1) {
                                                            if (willCarryCheck()) {
                                                                addAction(cursorCell, -6);
                                                                break;
                                                            }
                                                            addAction(cursorCell, -9);
                                                            break;
                                                        }
                                                        if (step == 5) {
                                                            addAction(cursorCell, -8);
                                                            break;
                                                        }
                                                        if (step == 2) {
                                                            if (willCarryCheck()) {
                                                                addAction(cursorCell, -6);
                                                            }
                                                            break;
                                                        }
                                                        // Steps 4 and 6 skip the shared tail; every
                                                        // other step not handled above reaches it.
                                                        if (step != 4 && step != 6) {
                                                            break;
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 1:
                                                    {
                                                        int slotIndex = cellIndex[cursorCell];
                                                        // Altar: when blocked, an occupied altar queues
                                                        // action -3. When both altar slots are empty, a
                                                        // sub-screen opens and the event ends, so neither
                                                        // the -2 fallback nor auto-select runs.
                                                        if (blocked != 0 && altarPending[slotIndex] != emptyMarker) {
                                                            addAction(cursorCell, -3);
                                                            break cellSwitch;
                                                        }
                                                        if (altarQueued[slotIndex] == emptyMarker && altarPending[slotIndex] == emptyMarker) {
                                                            enterScreen(1, cursorCell);
                                                            continue;
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 2:
                                                    {
                                                        int slotIndex = cellIndex[cursorCell];
                                                        // Gate: when blocked, a held gate that is
                                                        // not busy queues -3. With a target, a held
                                                        // gate needs canStack and queues -5, while
                                                        // an empty gate queues -4.
                                                        if (blocked != 0 && gateHeld[slotIndex] != emptyMarker && !isGateBusy(slotIndex)) {
                                                            addAction(cursorCell, -3);
                                                            break cellSwitch;
                                                        }
                                                        if (target != emptyMarker) {
                                                            if (gateHeld[slotIndex] != emptyMarker) {
                                                                if (canStack(gateHeld[slotIndex], target)) {
                                                                    // Two itemColor entries per
                                                                    // target. The index is target*2
                                                                    // + countPairItems(target) - 1;
                                                                    // for example, target 3 with a
                                                                    // count of 1 reads entry 6. A
                                                                    // -1 there opens the gate
                                                                    // sub-screen instead of queuing
                                                                    // an action.
                                                                    if (itemColor[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                        enterScreen(2, cursorCell);
                                                                        continue;
                                                                    }
                                                                    addAction(cursorCell, -5);
                                                                }
                                                            } else {
                                                                if (itemColor[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                    enterScreen(2, cursorCell);
                                                                    continue;
                                                                }
                                                                addAction(cursorCell, -4);
                                                            }
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 3:
                                                    {
                                                        int slotIndex = cellIndex[cursorCell];
                                                        // Counter: the same rules as a gate, but it
                                                        // uses counterHeld, isCounterBusy and the
                                                        // itemExtra table, and opens sub-screen 3.
                                                        if (blocked != 0 && counterHeld[slotIndex] != emptyMarker && !isCounterBusy(slotIndex)) {
                                                            addAction(cursorCell, -3);
                                                            break cellSwitch;
                                                        }
                                                        if (target != emptyMarker) {
                                                            if (counterHeld[slotIndex] != emptyMarker) {
                                                                if (canStack(counterHeld[slotIndex], target)) {
                                                                    if (itemExtra[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                        enterScreen(3, cursorCell);
                                                                        continue;
                                                                    }
                                                                    addAction(cursorCell, -5);
                                                                }
                                                            } else {
                                                                if (itemExtra[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                    enterScreen(3, cursorCell);
                                                                    continue;
                                                                }
                                                                addAction(cursorCell, -4);
                                                            }
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 4:
                                                    // When blocked, this cell type queues -7 only if
                                                    // countRefillUsesLeft() finds uses left.
                                                    if (blocked != 0 && countRefillUsesLeft() > 0) {
                                                        addAction(cursorCell, -7);
                                                    }
                                                    break cellSwitch;
                                                case 5:
                                                    break;
                                                case 6:
                                                    // This cell type queues -10 only while
                                                    // rushActive is false.
                                                    if (!rushActive) {
                                                        addAction(cursorCell, -10);
                                                    }
                                                    break cellSwitch;
                                                case 7:
                                                    // Plate cell: with no target and a pair on the
                                                    // plate, it queues -3. With a target, it queues
                                                    // -5 when there is a pair and canStack with
                                                    // platePair allows it, or -4 when nothing is
                                                    // pending.
                                                    if (target == emptyMarker && willPlateHoldPair()) {
                                                        addAction(cursorCell, -3);
                                                        break cellSwitch;
                                                    }
                                                    if (target != emptyMarker) {
                                                        if (willPlateHoldPair()) {
                                                            if (canStack(platePair, target)) {
                                                                addAction(cursorCell, -5);
                                                            }
                                                        } else {
                                                            addAction(cursorCell, -4);
                                                        }
                                                    }
                                                    break cellSwitch;
                                                default:
                                                    break cellSwitch;
                                            }
                                            if (target != emptyMarker) {
                                                addAction(cursorCell, -4);
                                            } else if (willCarryCheck()) {
                                                addAction(cursorCell, -6);
                                            }
                                        }
                                        // When no branch added an action, action -2 is queued on
                                        // the slot, so a confirm always records at least one
                                        // action unless the event ended early.
                                        if (oldActionCount == actionCount) {
                                            addAction(cursorCell, -2);
                                        }
                                        // Auto-selects the first action's slot, but not when that
                                        // slot's cell type is 6.
                                        if (oldActionCount == 0 && actionCount > 0 && cellType[actionCells[0]] != 6) {
                                            selectSlot(actionCells[0]);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (currentStage == 7) {
                        // Mode 7: confirm advances the story, and held group keys scroll within the
                        // boxFirstLine limits.
                        if (matchesKey(key, 196616)) {
                            advanceStory();
                        }
                        if (isKeyGroupPressed(131072) && boxFirstLine > 0) {
                            scrollText(4);
                        }
                        if (isKeyGroupPressed(131074) && boxFirstLine < maxScroll) {
                            scrollText(2);
                        }
                    } else if (currentStage == 6) {
                        if (matchesKey(key, 196616)) {
                            // Mode 6: confirm ends the intermission now.
                            intermissionEndTime = gameTime;
                        }
                        if (isKeyGroupPressed(131072) && boxFirstLine > 0) {
                            scrollText(4);
                        }
                        if (isKeyGroupPressed(131074) && boxFirstLine < maxScroll) {
                            scrollText(2);
                        }
                    } else if (currentStage == 5 || currentStage == 3 || currentStage == 9) {
                        // Modes 5, 3 and 9 take input only while messageKind is set and the wait at
                        // messageCloseTime (none when it is -1) has not passed. Confirm sets
                        // messageCloseTime to gameTime, which ends the wait from then on.
                        if ((messageCloseTime == -1 || gameTime < messageCloseTime) && messageKind != -1) {
                            if (matchesKey(key, 131072)) {
                                scrollText(4);
                            } else if (matchesKey(key, 131074)) {
                                scrollText(2);
                            } else if (matchesKey(key, 196616)) {
                                messageCloseTime = gameTime;
                            }
                        }
                    }
                }
            } else if (keyHeld[key]) {
                // A release clears the held state, but only for a key that is marked as held.
                keyHeld[key] = false;
            }
        }
        // The queue is emptied even if no event matched, so each event is handled only once.
        keyQueueLength = 0;
    }

    // Codes of 65536 and above name a group: count in the high half, offset into resourceOffsets in the low half.
    private static boolean isKeyGroupPressed(int group) {
        // Example: 196616 is 3 << 16 | 8, so the entries at resourceOffsets[8..10] are checked,
        // and the result is true if any of them is held.
        if (group >= 65536) {
            for (int n = 0; n < group >> 16; n++) {
                short id;
                // The mask 0xFFFF keeps the low 16 bits. Entries of 264 or more are skipped,
                // since keyHeld has only 264 slots.
                if ((id = resourceOffsets[(group & 0xFFFF) + n]) < 264 && keyHeld[id]) {
                    return true;
                }
            }
            return false;
        }
        // A plain code counts only if it fits within keyHeld; any other code returns false.
        if (group < 264) {
            return keyHeld[group];
        }
        return false;
    }

    // Same group encoding as isKeyGroupPressed.
    private static boolean matchesKey(int key, int code) {
        // A plain code must equal the key exactly. A group code matches when the key appears among
        // its (code >> 16) table entries starting at offset code & 0xFFFF; for example, 131083
        // checks resourceOffsets[11] and [12].
        if (code < 65536) {
            return key == code;
        }
        for (int j = 0; j < code >> 16; j++) {
            if (resourceOffsets[(code & 0xFFFF) + j] == key) {
                return true;
            }
        }
        return false;
    }

    private void refreshScreen() {
        // Clears paintDone and sets paintNeeded before painting, so the paint sees the new flags.
        // serviceRepaints then blocks until the requested repaint has been drawn.
        paintDone = false;
        paintNeeded = true;
        repaint();
        serviceRepaints();
    }

/*
 * Draws every view of a game canvas from shared static state. paint does nothing unless
 * paintNeeded was set beforehand; it clears that flag, keeps the Graphics in graphics for the drawing
 * helpers, and then picks exactly one view: suspended, overlay, main menu, or an in-game screen
 * chosen by currentStage, messageKind and tutorialActive. gameTime drives the blinking, oscillating
 * and sliding effects, and scrollPosition shifts the chapter strip. showLoadingFrame and paint hand
 * control back and forth through suspended, paintDone and redrawSoftKeys. openUrl hands a URL to
 * the platform and may shut the MIDlet down.
 */

    /**
     * cachedFontId is reset on every call, even when the paintNeeded gate makes the rest of the
     * method return early.
     */
    public final void paint(Graphics g) {
        cachedFontId = -1;
        if (!paintNeeded) {
            return;
        }
        paintNeeded = false;
        graphics = g;

        if (suspended) {
            if (showLoadingText) {
                // Loading message with one to three trailing dots
                String loadingText = stringTable[19];
                // Cycles through one to three dots: a loadingDotCount of 0 gives one dot, 2 gives
                // three, and 3 wraps back to one.
                for (int dot = 0; dot < 1 + loadingDotCount % 3; dot++) {
                    loadingText = new StringBuffer().append(loadingText).append('.').toString();
                }
                loadingDotCount++;
                // The box is sized from the text with all three dots, so it keeps one width as the
                // dots change; a 100 px text gives a 125 px box.
                int fullWidth = textWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString());
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = smallFont.getHeight();
                // The box is two lines tall and centred near y 153; with a 16 px smallFont boxY is 153
                // - 8 - 16 = 129.
                int boxY = 153 - (height >> 1) - height;
                // The shadow is drawn first, one pixel left and two down, so the filled box then
                // covers all of it except an offset edge.
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7446955);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                // The x position comes from the full-width text, so the left edge stays put as
                // dots are added.
                drawText(0, loadingText, 120 - (textWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1), 153, Graphics.BOTTOM | Graphics.LEFT);
                // Only one loading frame is drawn per request; later suspended paints go to
                // drawLoading() until the flag is set again.
                showLoadingText = false;
            } else {
                drawLoading();
            }
        } else if (textInputActive) {
            drawNameEntry();
        } else if (!gameRunning) {
            renderFrame();
        } else {
            paintCount++;

            if (currentStage != 0) {
                if (currentStage == 10) {
                    drawShopScreen();
                } else if (currentStage == 7) {
                    drawStoryScreen();
                } else if (currentStage == 6) {
                    // Scales scrollPosition down into pixels: 65536 * 26 >> 17 gives 13. The
                    // arithmetic shift rounds negative offsets down.
                    int scroll = scrollPosition * 26 >> 17;
                    // Once the scroll has started in mode 1, all four pages are drawn 240 px apart,
                    // so the strip can scroll across them.
                    if (intermissionMode == 1 && gameTime >= scrollStartTime && scrollStartTime != -1) {
                        drawTilesFrom(-scroll);
                        drawStripPage(0, 120 - scroll);
                        drawStripPage(1, 120 - scroll + 240);
                        drawStripPage(2, 120 - scroll + 480);
                        drawStripPage(3, 120 - scroll + 720);
                        drawFloor(-scroll);
                    } else if (intermissionMode == 2 && gameTime >= scrollStartTime) {
                        if (scrollStartTime != -1) {
                            drawTilesFrom(-scroll);
                            drawFloor(-scroll);
                            drawStripPage(chapterPage, 120 - scroll + chapterPage * 240);
                            drawStripPage(chapterPage + 1, 120 - scroll + (chapterPage + 1) * 240);
                            drawGradeIcon(scroll);
                        } else {
                            drawTilesFrom(-scroll);
                            drawFloor(-scroll);
                            drawStripPage(chapterPage + 1, 120);
                            drawGradeIcon(scroll);
                        }
                    } else {
                        drawTilesFrom(-scroll);
                        drawFloor(-scroll);
                        drawStripPage(chapterPage, 120);
                        drawGradeIcon(scroll);
                    }

                    int spriteX = floorSpriteX - scroll;
                    // Adds an eighth of the distance from centre x 120: a spriteX of 200 gives
                    // 10, so the frame is drawn at 210. Integer division truncates toward zero.
                    int spriteShift = (spriteX - 120) / 8;
                    drawFrame(328, spriteX + spriteShift, 306 - getFontHeight(1024) + 1, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    int pairX = floorPairX - scroll;
                    int pairShift = (pairX - 120) / 8;
                    drawFrame(329, pairX + pairShift, 306 - getFontHeight(1024) + 1, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    // Same frame drawn a second time, 50 px to the right of the one before.
                    drawFrame(329, pairX + pairShift + 49 + 1, 306 - getFontHeight(1024) + 1, Graphics.BOTTOM | Graphics.HCENTER, 0);

                    // The result popup for the previous level lasts 1800 ms from
                    // intermissionStartTime and only appears from level 2 onward.
                    if (chapter > 1 && gameTime < intermissionStartTime + 1800) {
                        // Blinks during the first 800 ms, then stays visible
                        boolean popupVisible = gameTime >= intermissionStartTime + 800 || (gameTime - intermissionStartTime) % 400 < 200;
                        if (popupVisible) {
                            // chapterGrades holds one byte per finished level, so level - 2 is the
                            // entry for the level just played; 0 and 1 pick their own texts and
                            // any other value picks stringTable[144].
                            byte popupStatus = chapterGrades[chapter - 2];
                            String popupText = popupStatus == 0 ? stringTable[146] : popupStatus == 1 ? stringTable[145] : stringTable[144];
                            int popupW = textWidth(1025, popupText);
                            int popupHeight = getFontHeight(1025);
                            int popupY = getSlotY(4);
                            // Rounds the height up to even so popupHeight >> 1 is exact; 15 becomes
                            // 16 and the box is 24 px tall.
                            if (popupHeight % 2 == 1) {
                                popupHeight++;
                            }
                            drawDialogBox(120, popupY, popupW * 5 >> 2, popupHeight * 6 >> 2);
                            graphics.setColor(1289471);
                            outlineColor = 17370;
                            drawText(1025, popupText, 120, getSlotY(4) - (popupHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    drawSoftKeys(35, 38);
                } else if (messageKind != -1) {
                    // The soft keys and scroll arrows are only drawn once messageCloseTime is -1.
                    boolean showControls = messageCloseTime == -1;

                    if (messageKind == 0) {
                        // The intro background falls into four bands of 12 levels each. The title
                        // index wraps every 12 levels: level 13 gives 147 and level 24 gives 158.
                        if (chapter > 36) {
                            graphics.setColor(13434676);
                            graphics.fillRect(0, 0, SCREEN_W, 100);
                            fillGradient(0, 100, SCREEN_W, 207, 13434676, 8577285, 24);
                            drawFrame(133, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                            graphics.setColor(808375);
                            String levelText = stringTable[147 + (chapter - 1) % 12];
                            int drawTextX = 185;
                            int levelTextW = textWidth(0, levelText);
                            // Centred at 185 with TOP|HCENTER; a 120 px title would
                            // reach 245, so it moves to x 178 and ends at 238.
                            if (185 + (levelTextW >> 1) > 238) {
                                drawTextX = 240 - (levelTextW >> 1) - 2;
                            }
                            drawText(0, levelText, drawTextX, 25, Graphics.TOP | Graphics.HCENTER);
                        } else if (chapter > 24) {
                            fillGradient(0, 0, SCREEN_W, SCREEN_H, 12254767, 5826304, 24);
                            drawFrame(131, 240, 0, Graphics.TOP | Graphics.RIGHT, 0);
                            graphics.setColor(808375);
                            drawText(0, stringTable[147 + (chapter - 1) % 12], 7, 17, Graphics.TOP | Graphics.LEFT);
                        } else if (chapter > 12) {
                            graphics.setColor(11926064);
                            graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                            fillGradient(0, 69, SCREEN_W, 238, 11926064, 14415931, 24);
                            drawFrame(132, 240, 0, Graphics.TOP | Graphics.RIGHT, 0);
                            graphics.setColor(808375);
                            drawText(0, stringTable[147 + (chapter - 1) % 12], 7, 34, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setColor(9830185);
                            graphics.fillRect(0, 0, SCREEN_W, 103);
                            fillGradient(0, 103, SCREEN_W, 204, 9830185, 14415931, 24);
                            // Top band
                            graphics.setColor(6881244);
                            graphics.fillRect(0, 0, SCREEN_W, 6);
                            graphics.setColor(2537522);
                            graphics.drawLine(0, 6, 240, 6);
                            drawFrame(134, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                            drawFrame(135, 101, 0, Graphics.TOP | Graphics.LEFT, 0);
                            graphics.setColor(808375);
                            // Title card
                            String levelText = stringTable[147 + (chapter - 1) % 12];
                            int drawTextX = 170;
                            int levelTextW = textWidth(0, levelText);
                            if (170 + (levelTextW >> 1) > 238) {
                                drawTextX = 240 - (levelTextW >> 1) - 2;
                            }
                            drawText(0, levelText, drawTextX, 34, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        drawBackground();
                    }

                    graphics.setColor(808375);
                    drawTextLines(boxFontId, boxTextX, boxTextY, boxFirstLine);

                    if (showControls) {
                        drawSoftKeys(35, 38);
                        // Each arrow is shown only while the text can still scroll in that
                        // direction.
                        drawScrollArrows(boxFirstLine > 0, boxFirstLine < maxScroll);
                    }
                } else {
                    // These effect flags are reset on every frame, before the scene is drawn.
                    bottomDrawn = false;
                    topDrawn = false;
                    cursorBounce = 0;
                    int elapsed = gameTime - lastCursorMoveTime;
                    // After 10 s cursorBounce steps through -1, 0, 1, 0 over each 1400 ms: phases 0 to
                    // 349 give -1, 350 to 699 give 0, 700 to 1049 give 1 and 1050 to 1399 give 0.
                    if (elapsed >= 10000) {
                        int phase = elapsed % 1400;
                        if (phase >= 700) {
                            cursorBounce = 1 - (phase % 700 << 1) / 700;
                        } else {
                            cursorBounce = (phase << 1) / 700 - 1;
                        }
                    }

                    // Counts from 0 to 23 over a 4000 ms cycle; at gameTime 1000 it is 6, which
                    // makes sparkleFrameB 12.
                    sparkleFrameA = 12 * (gameTime % 4000) / 2000;
                    sparkleFrameB = (sparkleFrameA + 6) % 24;

                    drawScene();
                    drawLanes();
                    drawParticles();

                    if (currentScene == 0) {
                        drawFrame(346, 0, 276, Graphics.BOTTOM | Graphics.LEFT, 0);
                    }

                    // marginX is the x where the right margin starts, reduced for frame styles 2
                    // and 3; marginWidth is the leftover width filled with gradients on both sides.
                    int marginX = getImageWidth(badgeIcon) + 195;
                    if (currentScene == 2) marginX -= 6;
                    if (currentScene == 3) marginX -= 7;
                    int marginWidth = 240 - marginX;

                    if (marginWidth > 0) {
                        drawGradientBands(marginX, 0, marginWidth, 307, 11534304, 1866838, marginWidth);
                        drawGradientBands(0, 0, marginWidth, 307, 1866838, 11534304, marginWidth);
                        // Rounds an eighth of the margin down to an even number: 20 gives 4.
                        int edgeWidth = marginWidth / 8 << 1;
                        drawGradientBands(marginX, 0, edgeWidth, 307, 11534304, 1866838, marginWidth);
                        drawGradientBands(marginWidth - edgeWidth, 0, edgeWidth, 307, 1866838, 11534304, marginWidth);
                    }

                    drawStatusBar();
                    drawFloatingScores();

                    // drawScreen is skipped only when a dialog covers it: tutorialActive and
                    // tutorialTextShown both set.
                    if (!tutorialActive || !tutorialTextShown) {
                        drawScreen();
                    }

                    if (tutorialActive) {
                        if (tutorialTextShown) {
                            drawDialogBox(boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), boxWidth, boxHeight);
                            graphics.setColor(344972);
                            drawTextLines(boxFontId, boxTextX, boxTextY, boxFirstLine);
                        }

                        drawFrame(126, 237, 303, Graphics.BOTTOM | Graphics.RIGHT, 0);

                        boolean showHint = tutorialStep == 1 || tutorialStep == 5 || tutorialStep == 9 || tutorialStep == 10 || tutorialStep == 15 || tutorialStep == 19 || tutorialStep > 24;

                        // The hint waits until gameTime passes hintBlinkTime and is not drawn when
                        // hintCell equals emptySlot.
                        if (showHint && !tutorialTextShown && gameTime > hintBlinkTime && hintCell != emptySlot) {
                            int column = getCellColumn(hintCell);
                            int row = getCellRow(hintCell);
                            int hintX = 23 + row * 6 + row * (column + 1) / 2 + (column + 1) * 39;
                            int hintY = 88 + row * 26;
                            // Keeps the 24 px hint on screen by moving it to x 216, so that it
                            // ends at 240.
                            if (hintX + 24 > 240) {
                                hintX = 216;
                            }
                            drawFrame(128, hintX, hintY, Graphics.BOTTOM | Graphics.LEFT, 0);
                        }

                        if (tutorialTextShown) {
                            drawScrollArrows(boxFirstLine > 0, boxFirstLine < maxScroll);
                            drawSoftKeys(37, -1);
                        }
                    }

                    // Cleared here so the check below does not draw a second right soft key over
                    // this frame.
                    redrawSoftKeys = false;
                }
            }

            // Other views draw only the right soft key when it is flagged, as happens after
            // showLoadingFrame returns.
            if (redrawSoftKeys) {
                redrawSoftKeys = false;
                drawSoftKeys(-1, 38);
            }
        }
        // Set on every call that gets past the gate, including paused frames, and read by
        // showLoadingFrame.
        paintDone = true;
    }

    /**
     * Returns at once unless paintDone is already set. Otherwise it switches to the paused view,
     * asks for a repaint and polls every 10 ms until paintDone is true, then clears suspended and
     * marks the soft keys for a redraw.
     */
    private static void showLoadingFrame() {
        if (!paintDone) return;
        repaintRequested = false;
        suspended = true;
        instance.refreshScreen();
        while (true) {
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
            if (paintDone) {
                suspended = false;
                redrawSoftKeys = true;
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
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

/*
 * Runs the whole game on one background thread. run() loads lookup tables from a resource stream
 * and a stored options record once, then loops until gameThread becomes null. Each pass reads the
 * clock and keys, advances whichever mode is active, and asks the canvas to redraw. Almost all
 * state sits in static fields that the key and paint handlers also use, so those fields are shared
 * across threads. Play is a state machine keyed on currentStage, and stage 1 walks the cook round
 * a ring of tiles, four card slots, three altar units, three gate units, two counter units and a
 * queue of pending actions. A finished session frees its tables and returns to the menu.
 */

  /**
   * Thread body. It loads once, then repeats update, redraw and wait until gameThread is set to
   * null by other code; it checks that field after every step that can take time.
   */
  public final void run() {
    loaded = false;
    scoreSlot = -1;
    paintDone = true;
    try {
      // The reads must follow the resource layout exactly: 12 bytes, then 639 shorts, then 28
      // ints. If a read throws, the later reads are skipped, the tables keep whatever was filled,
      // and startup carries on.
      openStream("i", 0L);
      soundTypes = new byte[12];
      readFully(0, 12, soundTypes);
      resourceOffsets = new short[639];
      for (int idx = 0; idx < 639; idx++) {
        resourceOffsets[idx] = resourceIn.readShort();
      }
      resourceLayout = new int[28];
      for (int idx = 0; idx < 28; idx++) {
        resourceLayout[idx] = resourceIn.readInt();
      }
      closeStream();
    } catch (IOException ex) {
    }

    if (!loaded) {
      startTime = (int) System.currentTimeMillis();
      currentTime = 0;
      newTime = 0;
      previousTime = 0;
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
      pendingMenu = -1;
      introStarted = false;
      menusInitialized = false;
      menuTitleId = -1;
      pendingGameMenu = -1;
      selectionBarY = -1;
      confirmDialogOpen = false;
      showSubmit = false;
      totalScore = 0;
      chapter = 1;
      livesLeft = 4;
      currentStage = 0;
      lastLoadingFrameTime = 0;
      loadingTicks = 0;
      blinkStart = -1;
      scoresScroll = 0;
      musicOn = false;
      showSubmit = false;
      // Ten times the width of "w" in font 0.
      nameBoxWidth = textWidth(0, "w") * 10;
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
      blinkingIn = new boolean[18];
      previousLevel = new int[18];
      for (int idx = 0; idx < 18; idx++) {
        clearSlot(idx);
      }
      // The readShorts blocks tile one contiguous range: 3032 shorts at 62, then 280 at 3094 (62 +
      // 3032), 640 at 3374, and 140 at 4014. Changing any count moves every later offset.
      upgradeTable = readShorts(0, 3094, 280, null);
      emptyMarker = -1;
      itemKind = new int[100];
      itemColor = new int[100];
      itemExtra = new int[100];
      // Only 50 clears are needed because each pair covers two entries of the 100-entry item
      // arrays.
      for (int idx = 0; idx < 50; idx++) {
        clearPair(idx);
      }
      altarLevel = new int[3];
      altarPending = new int[3];
      altarQueued = new int[3];
      altarStartTime = new int[3];
      altarNextTime = new int[3];
      for (int idx = 0; idx < 3; idx++) {
        resetAltar(idx);
      }
      gateLevel = new int[3];
      gateHeld = new int[3];
      gateColor = new int[3];
      gateStartTime = new int[3];
      gateEndTime = new int[3];
      for (int idx = 0; idx < 3; idx++) {
        resetGate(idx);
      }
      counterLevel = new int[2];
      counterHeld = new int[2];
      counterExtra = new int[4];
      counterStartTime = new int[2];
      counterEndTime = new int[2];
      for (int idx = 0; idx < 2; idx++) {
        resetCounter(idx);
      }
      rushActive = false;
      throwStartTime = 0;
      thrownPair = emptyMarker;
      refillLevel = -1;
      refillUses = 0;
      cardKind = new int[4];
      cardStep = new int[4];
      cardOrderTime = new int[4];
      cardDeadline = new int[4];
      cardOrder = new int[4];
      cardPayment = new int[4];
      cardStartTime = new int[4];
      cardKindTable = readShorts(0, 3374, 640, null);
      for (int idx = 0; idx < 4; idx++) {
        resetSlotData(idx);
      }
      cursorColumn = 2;
      cursorRow = 2;
      lastCursorMoveTime = 0;
      platePair = emptyMarker;
      iconOffsets = readShorts(0, 4014, 140, null);
      walkSpeedLevel = 0;
      counterExtraLevel = new int[2];
      for (int idx = 0; idx < 2; idx++) {
        counterExtraLevel[idx] = -1;
      }
      initGameState();
      chapterTable = readShorts(0, 62, 3032, null);
      floatingScores = null;
      floatingLabel = null;
      floatingLabelSlot = -1;
      particleData = null;
      chapterGrades = null;
      menuEntries = null;
      actionCells = null;
      actionArgs = null;
      loadStrings(0);
      // This is set before loadImageGroup(0), so a later pass through run() that finds loaded true
      // skips all this table setup.
      loaded = true;
      loadImageGroup(0);
      tilesLoaded = true;
    }

    sessionStarted = false;
    gameRunning = false;
    gameOverFlag = false;
    repaintRequested = false;
    redrawSoftKeys = true;
    textInputActive = false;
    hideOverlay = false;
    suspended = false;
    loadMainMenu();
    resetKeys();

    // Each pass through the labelled loop clears menuDrawn and runs one update. The inner do-while
    // only repeats with 100 ms sleeps while suspended is true.
    mainLoop: while (true) {
      if (gameThread == null) {
        return;
      }
      menuDrawn = false;
      do {
        if (!suspended) {
          updateTimer();
          handleKeys();
          if (gameThread == null) {
            return;
          }

          // Text entry stops the game update and only forces a redraw for this pass.
          if (textInputActive) {
            redrawSoftKeys = false;
            repaintRequested = true;
          } else if (gameRunning) {
            int inGame;
            if (sessionEndRequested) {
              inGame = 0;
            } else {
              // The frame step is taken from clockStep and capped at 200. A long stall therefore
              // advances gameTime by at most 200, so timers cannot jump far in one pass.
              if ((frameStep = clockStep) > 200) {
                frameStep = 200;
              }
              gameTime += frameStep;
              repaintRequested = true;
              switch (currentStage) {
                case 0:
                  enterStage(7);
                  break;

                case 1: {
                  int expiredFlag = 0;
                  if (gameTime > cookFrameTime) {
                    expiredFlag = 1;
                  }
                  // When the cook is idle and the 200 ms timer has expired, idleFrameIndex cycles
                  // 0 to 39 and picks an idle icon from iconOffsets[30..69] added to 180.
                  if (expiredFlag != 0 && isIdleTooLong()) {
                    cookFrameTime = gameTime + 200;
                    if (++idleFrameIndex >= 40) {
                      idleFrameIndex = 0;
                    }
                    cookFrame = 180 + iconOffsets[30 + idleFrameIndex];
                  }

                  if (!isIdleTooLong() && !cookWalking) {
                    cookFrame = 180;
                  }

                  if (cookWalking) {
                    int tile = cookTile;
                    // This is the travel budget for this pass. The frame step is multiplied by
                    // 1000, or by a tenth of lookupUpgradeValue(8, walkSpeedLevel, 0) once
                    // walkSpeedLevel is positive.
                    int distanceLeft = frameStep * (walkSpeedLevel <= 0 ? 1000 : lookupUpgradeValue(8, walkSpeedLevel, 0) / 10);
                    int tileDelta = targetTile - cookTile;
                    boolean backwards = false;

                    // The cook takes the shorter way round the 15-tile ring. For example, from
                    // tile 2 to 12 the delta is 10, which is 8 or more, so it walks backwards 2, 1,
                    // 0, 14, 13, 12. From 12 to 1 the delta is -11, which is -8 or lower, so it
                    // walks forwards 12, 13, 14, 0, 1.
                    if (tileDelta < 8 && (tileDelta >= 0 || tileDelta <= -8)) {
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
                      dx = targetX - cookX;
                      dy = targetY - cookY;
                      int dist;
                      if (dx == 0) {
                        dist = dy;
                      } else if (dy == 0) {
                        dist = dx;
                      } else {
                        // approximate distance without a square root
                        int absDy = (targetY > cookY) ? targetY - cookY : cookY - targetY;
                        int absDx = (targetX > cookX) ? targetX - cookX : cookX - targetX;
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

                      // If the waypoint is within the remaining budget, the cook snaps to it and
                      // the leftover budget carries to the next tile. Otherwise the cook moves
                      // part way and the budget ends.
                      if (dist == 0 || distanceLeft > dist) {
                        cookX = targetX;
                        cookY = targetY;
                        distanceLeft -= dist;
                        // Intermediate tiles step round the ring with wrap-around at 0 and 14.
                        // Reaching targetTile stores the icon and clears cookWalking, which lets
                        // the action queue run.
                        if (tile != targetTile) {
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
                          pathAnimFrame = cookFrame;
                          cookWalking = false;
                          distanceLeft = 0;
                        }
                      } else {
                        // The partial step is budget * delta / dist. For large distances both
                        // delta and dist are first shifted right by 14 or 10 so the product stays
                        // within int. For example, a budget of 40,000 times a delta of 2,000,000
                        // would overflow, but times 2,000,000 >> 14 = 122 it does not.
                        if (dist >= 262144) {
                          cookX += distanceLeft * (dx >> 14) / (dist >> 14);
                          cookY += distanceLeft * (dy >> 14) / (dist >> 14);
                        } else if (dist >= 16384) {
                          cookX += distanceLeft * (dx >> 10) / (dist >> 10);
                          cookY += distanceLeft * (dy >> 10) / (dist >> 10);
                        } else {
                          cookX += distanceLeft * dx / dist;
                          cookY += distanceLeft * dy / dist;
                        }

                        distanceLeft = 0;
                      }
                    }
                    cookTile = tile;

                    // The four-frame icon range is chosen by the last step's direction, with
                    // vertical movement taking priority. Within the range it advances one frame
                    // per 100 ms, and it restarts at the first frame when the direction changes.
                    if (cookWalking) {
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

                      if (cookFrame >= firstIcon && cookFrame <= lastIcon) {
                        if (expiredFlag != 0) {
                          if (++cookFrame > lastIcon) {
                            cookFrame = firstIcon;
                          }
                          cookFrameTime = gameTime + 100;
                        }
                      } else {
                        cookFrame = firstIcon;
                        cookFrameTime = gameTime + 100;
                      }
                    }
                  }

                  // While tutorialActive is set, advanceTutorial is called when tutorialAutoAdvance
                  // is set and no tutorial blocks, when the hint deadline passes, or when certain
                  // steps meet a matching active slot.
                  if (tutorialActive && !tutorialTextShown) {
                    if (tutorialActive && !tutorialTextShown) {
                      if (tutorialAutoAdvance && !needsBlockingTutorial()) {
                        advanceTutorial();
                      }

                      if (tutorialDeadline >= 0 && gameTime > tutorialDeadline) {
                        advanceTutorial();
                      }

                      if ((tutorialStep == 1 || tutorialStep == 15) && isTutorialCell(getActiveSlot())) {
                        advanceTutorial();
                      }

                      if (gameTime > hintBlinkTime + 500) {
                        hintBlinkTime = gameTime + 500;
                      }
                    }
                  } else if (!endingShown && stageTime >= stageLength) {
                    endingShown = true;
                  }

                  // When an altar's time comes, its pending pair is charged against budget and
                  // cleared, and the queued pair then takes its place.
                  for (int altar = 0; altar < 3; altar++) {
                    if (altarLevel[altar] != -1 && isAltarBusy(altar)) {
                      if (isAltarBusy(altar) && gameTime > altarNextTime[altar]) {
                        if (altarPending[altar] != emptyMarker) {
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
                            int actionCell = actionCells[actionIdx];
                            if (cellType[actionCell] == 1 && cellIndex[actionCell] == altar && actionArgs[actionIdx] == -3) {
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
                          int pair;
                          if ((pair = altarPending[altar]) != emptyMarker) {
                            // The same charge pattern appears throughout: cost goes to wasteCost
                            // and is taken from budget, budget is floored at 0, and the pair is
                            // freed.
                            int cost = pairCost(pair);
                            wasteCost += cost;
                            if ((budget -= cost) < 0) {
                              budget = 0;
                            }
                            clearPair(pair);
                            altarPending[altar] = emptyMarker;
                          }
                        }
                        altarPending[altar] = altarQueued[altar];
                        altarQueued[altar] = emptyMarker;
                      }
                    }
                  }

                  for (int gate = 0; gate < 3; gate++) {
                    if (gateLevel[gate] != -1 && isGateBusy(gate)) {
                      if (isGateBusy(gate) && gateHeld[gate] != emptyMarker) {
                        // In the last 500 ms before gateEndTime, gateColor is written into the
                        // last used entry of the held pair. The entry is (pair << 1) +
                        // countPairItems(pair) - 1, so a one-item pair gets its first half.
                        if (gameTime > gateEndTime[gate] - 500) {
                          itemColor[(gateHeld[gate] << 1) + countPairItems(gateHeld[gate]) - 1] = gateColor[gate];
                        }
                        if (gameTime > gateStartTime[gate] + 250 && gameTime > nextParticleTime) {
                          // Gate 1 starts at x 87 + 22 = 109, gate 0 at 153 and gate 2 at 197.
                          // endX adds a random offset of -22 to +22 around that centre.
                          int startX = 87;
                          if (gate == 0) {
                            startX += 44;
                          } else if (gate == 2) {
                            startX += 88;
                          }
                          startX += 22;
                          int endX = startX - 22 + randomPositive() % 45;
                          int color = 0;
                          // The last argument of spawnParticle comes from gateColor. A gateColor of
                          // -1, set when the effect ends, keeps 0.
                          switch (gateColor[gate]) {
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
                          spawnParticle(startX, 192, endX, 216, 500, color);
                        }
                        if (gameTime > gateEndTime[gate]) {
                          gateColor[gate] = -1;
                        }
                      }
                    }
                  }

                  for (int counter = 0; counter < 2; counter++) {
                    if (counterLevel[counter] != -1 && isCounterBusy(counter)) {
                      if (isCounterBusy(counter) && counterHeld[counter] != emptyMarker) {
                        // Counters use an if/else: particles are emitted only before the final 700
                        // ms, and during that window the value is written into the held pair
                        // instead.
                        if (gameTime > counterEndTime[counter] - 700) {
                          itemExtra[(counterHeld[counter] << 1) + countPairItems(counterHeld[counter]) - 1] = counterExtra[counter];
                        } else if (gameTime > nextParticleTime) {
                          // Counter 1 uses base x 212 and y 168, and counter 0 sits 9 left and 31
                          // up. Start points are scattered over 19 by 15 pixels and end at base +
                          // (19, 7).
                          int baseX = 212;
                          int baseY = 168;
                          if (counter == 0) {
                            baseY -= 31;
                            baseX -= 9;
                          }
                          int endX = baseX + 19;
                          int endY = baseY + 7;
                          int startX = baseX + (12 + randomPositive() % 19);
                          int startY = baseY + randomPositive() % 15;
                          int colorA = 16777215;
                          int colorB = 16777215;
                          switch (counterExtra[counter]) {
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
                          spawnParticle(startX, startY, endX, endY, 700, (randomPositive() & 1) == 0 ? colorA : colorB);
                        }
                        if (gameTime > counterEndTime[counter]) {
                          counterExtra[counter] = -1;
                        }
                      }
                    }
                  }

                  // After refillEndTime passes, refilling adds 4 back to refillUses once.
                  if (refilling && gameTime > refillEndTime) {
                    refillUses += 4;
                    refilling = false;
                  }

                  if (rushActive && gameTime > rushEndTime) {
                    rushActive = false;
                  }

                  // The thrown pair is charged and freed 1000 ms after throwStartTime, and the
                  // case-5 cell handler refreshes throwStartTime.
                  if (thrownPair != emptyMarker && gameTime > throwStartTime + 1000) {
                    int cost = pairCost(thrownPair);
                    wasteCost += cost;
                    if ((budget -= cost) < 0) {
                      budget = 0;
                    }
                    clearPair(thrownPair);
                    thrownPair = emptyMarker;
                  }

                  for (int card = 0; card < 4; card++) {
                    if (cardStep[card] != 0) {
                      // While isPatienceHintShown is true, the deadlines of slots below step 4 move
                      // forward by the frame step, so their time is frozen.
                      if (isPatienceHintShown() && cardStep[card] < 4) {
                        cardDeadline[card] += frameStep;
                      }
                      // Step 4 becomes 5 once its deadline, set 2000 ms ahead at the match, has
                      // passed.
                      if (cardStep[card] == 4) {
                        if (gameTime > cardDeadline[card]) {
                          cardStep[card] = 5;
                        }
                      } else if (cardStep[card] == 6) {
                        if (gameTime >= cardDeadline[card] + 700) {
                          int next;
                          int found;
                          // A finished slot waits 700 ms. The scan then stops at the first later
                          // slot that still has a cell with isQueued true or is at step 4 or 5.
                          // Only if it reaches 4 are the slots compacted.
                          for (next = card + 1; next < 4 && (((found = findSlot(0, next)) == emptySlot
                              || !isQueued(found)) && (cardStep[next] != 4 && cardStep[next] != 5)); next++) {}
                          // Compaction copies each later occupied slot down into the lowest free
                          // index and clears its source, keeping occupied slots contiguous from 0.
                          if (next == 4) {
                            resetSlotData(card);
                            int target = card;
                            for (int source = card + 1; source < 4; source++) {
                              if (cardStep[source] != 0) {
                                cardKind[target] = cardKind[source];
                                cardStep[target] = cardStep[source];
                                cardOrderTime[target] = cardOrderTime[source];
                                cardDeadline[target] = cardDeadline[source];
                                cardOrder[target] = cardOrder[source];
                                cardPayment[target] = cardPayment[source];
                                cardStartTime[target] = cardStartTime[source];
                                resetSlotData(source);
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
                        // Step 2 turns into 3 when gameTime passes the time stored in
                        // cardOrderTime, and a pair is built for the slot at that moment.
                        if (cardStep[card] == 2 && gameTime > cardOrderTime[card]) {
                          cardStep[card] = 3;
                          int pair = -1;
                          // While tutorialActive is set, the pair is always kind 3 with first-half
                          // value 2.
                          if (tutorialActive) {
                            pair = allocPair(3);
                            itemColor[pair << 1] = 2;
                          } else if (hasPlatePair() && randomPositive() % 4 == 0
                              && (chapter > 10 || itemKind[(platePair << 1) + 1] == -1)) {
                            pair = allocPair(itemKind[platePair << 1]);
                            for (int half = 0; half < 2; half++) {
                              itemKind[(pair << 1) + half] = itemKind[(platePair << 1) + half];
                              itemColor[(pair << 1) + half] = itemColor[(platePair << 1) + half];
                              itemExtra[(pair << 1) + half] = itemExtra[(platePair << 1) + half];
                            }
                            if (itemColor[pair << 1] == -1) {
                              itemColor[pair << 1] = randomPositive() % 4;
                            }
                          }
                          if (pair == -1) {
                            // The size is 2 + random % (field 5 - 1), so a field value of 4 gives
                            // sizes 2 to 4. A size of 4 or more fills the second half too.
                            int size = 2 + randomPositive() % (cardKindTable[(cardKind[card] << 3) + 5] - 1);
                            int kind = randomPositive() % 4;
                            int color = randomPositive() % 4;
                            pair = allocPair(kind);
                            itemColor[pair << 1] = color;
                            if (size >= 4) {
                              itemKind[(pair << 1) + 1] = randomPositive() % 4;
                              itemColor[(pair << 1) + 1] = randomPositive() % 4;
                            }
                            // When findSlot(3, 0) finds a slot, a random extra below range is
                            // stored. The range is 1, or counterExtraLevel[0] + 2 once that is set,
                            // and it goes in the first half for size 3 or the second half for size
                            // 5.
                            if (findSlot(3, 0) >= 0) {
                              int range = 1;
                              if (counterExtraLevel[0] != -1) {
                                range = 1 + (counterExtraLevel[0] + 1);
                              }
                              int extra = randomPositive() % range;
                              if (size == 3) {
                                itemExtra[pair << 1] = extra;
                              } else if (size == 5) {
                                itemExtra[(pair << 1) + 1] = extra;
                              }
                            }
                          }
                          if (pair >= 0) {
                            cardOrder[card] = pair;
                          }
                        }
                        int alpha = computePatience(card, gameTime);
                        int prevAlpha;
                        // Because prevAlpha must be above 64, the condition reduces to alpha
                        // falling from above 64 into 25 to 64 during this frame. At that moment a
                        // hint text is shown with a 6000 ms deadline, unless tutorialStep is
                        // above 25.
                        if (((prevAlpha = computePatience(card, gameTime - frameStep)) <= 24 || alpha > 24) && prevAlpha > 64 && alpha <= 64) {
                          int found = findSlot(0, card);
                          if (tutorialStep <= 25) {
                            stageClockRunning = false;
                            tutorialStep = 25;
                            hintCell = found;
                            tutorialActive = true;
                            tutorialDeadline = gameTime + 6000;
                            setupTextBox(0, stringTable[88 + tutorialStep], 0, 0, 240, 153, 2, 2, 8, true);
                            stageClockRunning = false;
                          }
                        }
                        // A slot at step 1 to 3 whose alpha reaches 0 is charged its cost, and its
                        // pair is freed if it was built. It then moves to step 6 and is later
                        // cleared by the 700 ms wait.
                        if ((cardStep[card] == 3 || cardStep[card] == 2 || cardStep[card] == 1) && alpha <= 0) {
                          if ((budget -= computeLostCost(card)) < 0) {
                            budget = 0;
                          }
                          lostCost += computeLostCost(card);
                          if (cardStep[card] == 3) {
                            clearPair(cardOrder[card]);
                          }
                          cardStep[card] = 6;
                        }
                      }
                    }
                  }

                  // Outside tutorialActive, a wave spawns while active slots number fewer than
                  // entry 2 of the chapter's four-short row in chapterTable, time is left, and
                  // gameTime has passed nextSpawnTime.
                  if (tutorialActive) {
                    if (tutorialStep == 5 && countActiveSlots() == 0) {
                      spawnWave();
                    }
                  } else if (countActiveSlots() < chapterTable[4 * (chapter - 1) + 2] && stageTime < stageLength && gameTime > nextSpawnTime) {
                    spawnWave();
                  }

                  // While the cook is still walking, a queued altar action with an even index and
                  // an argument of 0 or more fires early. This happens once the cook is on the
                  // altar row less than 373051 fixed-point units to the left of the stop point.
                  if (actionCount > 0 && cookWalking) {
                    int cell = actionCells[0];
                    if (cellType[cell] == 1 && (cellIndex[cell] & 1) == 0 && actionArgs[0] >= 0) {
                      int altar = cellIndex[cell];
                      int stopX = iconOffsets[altar + 4] * 10082;
                      int stopY = iconOffsets[5] * 10082;
                      int gap = stopX - cookX;
                      if (cookY == stopY && gap > 0 && gap < 373051) {
                        startAltar(altar, actionArgs[0]);
                      }
                    }
                  }

                  // The head action runs only after the cook has arrived, and it is always
                  // removed from the queue even when its arg is -2 and no handler runs.
                  if (actionCount > 0 && !cookWalking) {
                    int cell = actionCells[0];
                    if (actionArgs[0] != -2) {
                      switch (cellType[cell]) {
                        case 0: {
                          int card = cellIndex[cell];
                          switch (cardStep[card]) {
                            // The first action on a step-1 card starts its timer, with field 1
                            // seconds added to gameTime. If carryingCheck was set, the action
                            // instead clears it and adds field 4.
                            case 1:
                              if (carryingCheck) {
                                carryingCheck = false;
                                addSlotTime(card, cardKindTable[(cardKind[card] << 3) + 4]);
                                break;
                              }
                              cardStep[card] = 2;
                              cardOrderTime[card] = gameTime + 1000 * cardKindTable[(cardKind[card] << 3) + 1];
                              addSlotTime(card, 1);
                              break;

                            case 2:
                              if (carryingCheck) {
                                carryingCheck = false;
                                addSlotTime(card, cardKindTable[(cardKind[card] << 3) + 4]);
                              }
                              break;

                            case 3:
                              if (isCarrying()) {
                                if (pairsEqual(cardOrder[card], carriedPair)) {
                                  // The reward scales with remaining alpha in steps of 50. For
                                  // example, an alpha of 120 and a field 3 of 10 give (1 + 2) * 10
                                  // = 30, so cardPayment becomes the pair's cost plus 30.
                                  int total = (1 + computePatience(card, gameTime) / 50)
                                      * cardKindTable[(cardKind[card] << 3) + 3];
                                  cardPayment[card] = pairCost(cardOrder[card]) + total;
                                  clearPair(carriedPair);
                                  carriedPair = emptyMarker;
                                  cardStep[card] = 4;
                                  cardDeadline[card] = gameTime + 2000;
                                }
                                break;
                              }
                              if (carryingCheck) {
                                carryingCheck = false;
                                addSlotTime(card, cardKindTable[(cardKind[card] << 3) + 4]);
                              }
                              break;

                            // The payout returns cardPayment to budget and adds the profit beyond
                            // the pair's cost to baseScore; a profit of 5 or more also sets
                            // floatingLabel and floatingLabelSlot. While tutorialActive is set, the
                            // slot is still finished but pays nothing.
                            case 5:
                              if (!tutorialActive) {
                                budget += cardPayment[card];
                                int cost = pairCost(cardOrder[card]);
                                int profit = cardPayment[card] - cost;
                                baseScore += profit;
                                servedCost += cost;
                                // For card 0 this gives baseX 47 and baseY 192. popupY is the
                                // middle of a 26-pixel cell, 205, and popupX is 47 + ((2 + 39) >>
                                // 1) = 67.
                                int baseX = 23 + (5 - card - 1) * 6;
                                int baseY;
                                int popupY = (baseY = 88 + (5 - card - 1) * 26)
                                    + (88 + (5 - card) * 26 - baseY >> 1);
                                int popupX = baseX + (23 + (5 - card - 1) * 6
                                    + (5 - card - 1) / 2 + 39 - baseX >> 1);
                                if (profit >= 5) {
                                  floatingLabelSlot = floatingScoreIndex;
                                  addFloatingScore(popupX, popupY, cost + profit);
                                  floatingLabel = stringTable[143];
                                } else {
                                  addFloatingScore(popupX, popupY, cost + profit);
                                }
                              }
                              clearPair(cardOrder[card]);
                              cardOrder[card] = emptyMarker;
                              cardStep[card] = 6;
                              cardDeadline[card] = gameTime;
                              // targetReachedTime is set only once, the first time the count
                              // reaches entry 1 of the chapter row. The stage-over check below
                              // waits 3000 ms after it.
                              if (targetReachedTime == -1 && computeEarnings() >= chapterTable[4 * (chapter - 1) + 1]) {
                                targetReachedTime = gameTime;
                                playSoundEffect(2, 1);
                              }
                              break;

                            default:
                              break;
                          }
                          break;
                        }

                        // An arg of -3 takes the altar's pending pair into carriedPair unless
                        // something is already carried or a check mark is carried. Any other arg is
                        // passed to startAltar.
                        case 1: {
                          int altar = cellIndex[cell];
                          if (actionArgs[0] == -3) {
                            if (!isCarrying() && !carryingCheck) {
                              carriedPair = altarPending[altar];
                              altarPending[altar] = emptyMarker;
                            }
                            break;
                          }
                          startAltar(altar, actionArgs[0]);
                          break;
                        }

                        // A busy gate ignores actions. Otherwise a
                        // carried pair is placed in the gate or merged with its pair through
                        // stackPairs, and with nothing carried the gate's pair is taken back. An
                        // arg of 0 or more also starts the gate through startGate.
                        case 2: {
                          int gate;
                          if (!isGateBusy(gate = cellIndex[cell])) {
                            if (actionArgs[0] >= 0) {
                              if (isCarrying()) {
                                if (gateHeld[gate] != emptyMarker) {
                                  if (stackPairs(gateHeld[gate], carriedPair)) {
                                    startGate(gate, gateHeld[gate], actionArgs[0]);
                                    carriedPair = emptyMarker;
                                  }
                                } else {
                                  startGate(gate, carriedPair, actionArgs[0]);
                                  carriedPair = emptyMarker;
                                }
                              } else if (gateHeld[gate] != emptyMarker) {
                                startGate(gate, gateHeld[gate], actionArgs[0]);
                              }
                            } else if (isCarrying()) {
                              if (gateHeld[gate] != emptyMarker) {
                                if (stackPairs(gateHeld[gate], carriedPair)) {
                                  carriedPair = emptyMarker;
                                }
                              } else {
                                gateHeld[gate] = carriedPair;
                                carriedPair = emptyMarker;
                              }
                            } else if (!carryingCheck) {
                              carriedPair = gateHeld[gate];
                              gateHeld[gate] = emptyMarker;
                            }
                          }
                          break;
                        }

                        // This follows the gate rules, except that with an arg of 0 or more and
                        // nothing carried, startCounter is called with carriedPair rather
                        // than the held pair.
                        case 3: {
                          int counter;
                          if (!isCounterBusy(counter = cellIndex[cell])) {
                            if (actionArgs[0] >= 0) {
                              if (isCarrying()) {
                                if (counterHeld[counter] != emptyMarker) {
                                  if (stackPairs(counterHeld[counter], carriedPair)) {
                                    startCounter(counter, counterHeld[counter], actionArgs[0]);
                                    carriedPair = emptyMarker;
                                  }
                                } else {
                                  startCounter(counter, carriedPair, actionArgs[0]);
                                  carriedPair = emptyMarker;
                                }
                              } else {
                                startCounter(counter, carriedPair, actionArgs[0]);
                              }
                            } else if (isCarrying()) {
                              if (counterHeld[counter] != emptyMarker) {
                                if (stackPairs(counterHeld[counter], carriedPair)) {
                                  carriedPair = emptyMarker;
                                }
                              } else {
                                counterHeld[counter] = carriedPair;
                                carriedPair = emptyMarker;
                              }
                            } else if (!carryingCheck) {
                              carriedPair = counterHeld[counter];
                              counterHeld[counter] = emptyMarker;
                            }
                          }
                          break;
                        }

                        // Each action with nothing carried uses one of refillUses and sets
                        // carryingCheck, so repeats do not count twice. startRefill runs when
                        // refillUses reaches 0.
                        case 4:
                          if (!isCarrying() && !carryingCheck) {
                            carryingCheck = true;
                            --refillUses;
                          }
                          if (refillUses == 0) {
                            startRefill();
                          }
                          break;

                        case 5:
                          if (isCarrying()) {
                            thrownPair = carriedPair;
                            carriedPair = emptyMarker;
                            throwStartTime = gameTime;
                          } else if (carryingCheck) {
                            carryingCheck = false;
                            throwStartTime = gameTime;
                          }
                          break;

                        // A rush starts only if none is running. It lasts lookupUpgradeValue(6, 0,
                        // 0) and adds 1 or 0 time to every slot not at step 0, 4 or 5, depending on
                        // bit 0 of field 6.
                        case 6:
                          if (!rushActive) {
                            rushActive = true;
                            rushEndTime = gameTime + lookupUpgradeValue(6, 0, 0);
                            for (int rushCard = 0; rushCard < 4; rushCard++) {
                              if (cardStep[rushCard] != 0 && cardStep[rushCard] != 4 && cardStep[rushCard] != 5) {
                                addSlotTime(rushCard, (cardKindTable[(cardKind[rushCard] << 3) + 6] & 1) != 0 ? 1 : 0);
                              }
                            }
                          }
                          break;

                        // Storing in platePair needs a carried pair and an empty store. Taking it
                        // back needs nothing carried, no check mark, and gameTime past
                        // heldReleaseTime.
                        case 7:
                          if (isCarrying() && !hasPlatePair()) {
                            platePair = carriedPair;
                            carriedPair = emptyMarker;
                            heldReleaseTime = gameTime + lookupUpgradeValue(7, 0, 0);
                          } else if (!isCarrying() && hasPlatePair() && !carryingCheck && gameTime > heldReleaseTime) {
                            carriedPair = platePair;
                            platePair = emptyMarker;
                          }
                          break;

                        default:
                          break;
                      }
                    }

                    // This shifts the 20-entry queue left by one; the last entry is copied but
                    // left as it was.
                    for (int idx = 0; idx < 19; idx++) {
                      actionCells[idx] = actionCells[idx + 1];
                      actionArgs[idx] = actionArgs[idx + 1];
                    }

                    // The next queued cell is selected at once, unless it is of type 6.
                    if (--actionCount > 0 && cellType[actionCells[0]] != 6) {
                      selectSlot(actionCells[0]);
                    }

                    if (tutorialActive && !needsBlockingTutorial()) {
                      advanceTutorial();
                    }
                  }

                  // This re-arms the 200 ms particle throttle only after both particle loops have
                  // seen the expired value.
                  if (gameTime > nextParticleTime) {
                    nextParticleTime = gameTime + 200;
                  }

                  if (stageClockRunning) {
                    stageTime += frameStep;
                  }

                  // The bar width is proportional to progress towards the chapter target and
                  // capped at 58. For example, 5 of 10 gives 28.
                  int targetWidth = 56 * computeEarnings() / chapterTable[4 * (chapter - 1) + 1];
                  if (targetWidth > 58) {
                    targetWidth = 58;
                  }

                  int widthStep = 0;
                  // The bar eases by a quarter of the gap per pass, at least 1 pixel. For example,
                  // from 20 to 40 it moves 5, then 3.
                  if (progressBarWidth < targetWidth && (widthStep = targetWidth - progressBarWidth >> 2) == 0) {
                    widthStep = 1;
                  }

                  if (progressBarWidth > targetWidth && (widthStep = targetWidth - progressBarWidth >> 2) == 0) {
                    widthStep = -1;
                  }

                  progressBarWidth += widthStep;
                  if (progressBarWidth < 0) {
                    progressBarWidth = 0;
                  }

                  if (gameTime > lifeLostTime + 3000 + 1000) {
                    lifeLostTime = -1;
                  }

                  updateParticles();

                  // The stage ends no sooner than 3000 ms after targetReachedTime, with no
                  // tutorialActive, no active slots, and either time up or no waves left after
                  // targetReachedTime was set.
                  boolean stageOver = false;
                  if (gameTime < targetReachedTime + 3000) {
                    stageOver = false;
                  } else if (!tutorialActive && countActiveSlots() == 0 && (stageTime >= stageLength || spawnsLeft <= 0 && targetReachedTime > 0)) {
                    stageOver = true;
                  }

                  if (stageOver) {
                    // On stage end, pairs still held in platePair, altars, gates and counters are
                    // all charged against budget before the result is chosen.
                    if (platePair != emptyMarker) {
                      int cost = pairCost(platePair);
                      wasteCost += cost;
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
                        heldPair = counterHeld[unit];
                      }

                      if (heldPair != emptyMarker) {
                        int cost = pairCost(heldPair);
                        wasteCost += cost;
                        budget -= cost;
                        if (budget < 0) {
                          budget = 0;
                        }
                      }
                    }

                    // Reaching entry 1 of the chapter row leads to stage 3, and falling short
                    // leads to stage 9.
                    if (computeEarnings() >= chapterTable[4 * (chapter - 1) + 1]) {
                      enterStage(3);
                    } else {
                      enterStage(9);
                    }
                  }
                  break;
                }

                case 3:
                  if (updateScreenTimeout()) {
                    // A messageKind of -1 means the message has not been shown yet, so it is shown
                    // on the first pass and the step after it follows on a later pass.
                    if (messageKind == -1) {
                      showMessage(0, 1);
                    }

                    closeExpiredMessage();
                    if (messageCloseTime != -1 && gameTime >= messageCloseTime || messageKind == -1) {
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
                  closeExpiredMessage();
                  if (messageCloseTime != -1 && gameTime >= messageCloseTime || messageKind == -1) {
                    // Chapter 1 goes straight into play. When the tutorial flag in index 4 is set
                    // and the tutorial is not done yet, it also opens the first tutorial hint with
                    // a 3000 ms deadline.
                    if (chapter > 1) {
                      enterStage(10);
                    } else {
                      enterStage(1);
                      startStage();
                      if (chapter == 1 && optionsRecord[4] == 1 && !tutorialDone) {
                        tutorialStep = 0;
                        tutorialActive = true;
                        tutorialDone = false;
                        showTutorialText();
                        tutorialDeadline = gameTime + 3000;
                        hintBlinkTime = 0;
                        hintCell = emptySlot;
                        tutorialStepTime = gameTime;
                      }
                    }
                  }
                  break;

                case 6:
                  if (scrollStartTime != -1 && gameTime >= scrollStartTime) {
                    // The scroll speed accumulates scrollAcceleration per step and is floored at
                    // 256. For example, a speed of 256 and a step of 40 add 10240, which moves the
                    // shown position by 10240 * 26 >> 17 = 2 pixels.
                    scrollSpeed += frameStep * scrollAcceleration;
                    if (scrollSpeed < 256) {
                      scrollSpeed = 256;
                    }

                    int scroll = frameStep * scrollSpeed;

                    // When intermissionMode is 1 the view scrolls back to 0; otherwise it scrolls
                    // forward to 240 * (chapterPage + 1), slowing once less than 120 pixels remain.
                    if (intermissionMode == 1) {
                      scrollPosition -= scroll;
                      int position = scrollPosition * 26 >> 17;

                      if (position < 240) {
                        scrollAcceleration = -1;
                      } else if (position < 480) {
                        scrollAcceleration = 0;
                      }

                      if (position <= 0) {
                        scrollPosition = 0;
                        scrollStartTime = -1;
                      }
                    } else {
                      scrollPosition += scroll;
                      int position = scrollPosition * 26 >> 17;
                      int end = 240 * (chapterPage + 1);

                      if (end - position < 120) {
                        scrollAcceleration = -1;
                        if (position >= end) {
                          // The end position is converted back to the fixed-point scale, so later
                          // reads return exactly end. The fade then runs 2000 ms.
                          scrollPosition = end * 131072 / 26;
                          scrollStartTime = -1;
                          intermissionEndTime = gameTime + 2000;
                          intermissionStartTime = gameTime - 2400;
                        }
                      }
                    }
                  }

                  if (intermissionMode != 1 && chapter > 1 && gameTime >= intermissionStartTime + 1800 && flashFlag == 1) {
                    flashFlag = 0;
                  }

                  // Sparks burst during a 150 ms window starting 2200 ms after
                  // intermissionStartTime. The number of sparks is 20, 12 or 6, chosen by the
                  // chapter's chapterGrades byte.
                  if (intermissionMode != 1 && chapter > 1 && gameTime >= intermissionStartTime + 1800 + 400 && gameTime <= intermissionStartTime + 1800 + 400 + 150) {
                    int originX = getSlotX(chapterSlot);
                    int originY = getSlotY(chapterSlot);
                    flashFlag = 0;
                    int sparks = 6;
                    if (chapterGrades[chapter - 2] == 1) {
                      sparks = 12;
                    } else if (chapterGrades[chapter - 2] == 0) {
                      sparks = 20;
                    }

                    for (int spark = 0; spark < sparks; spark++) {
                      // Each spark takes a radius from 80 to 139 and an offset below it. The x
                      // speed is offset * 8 and the y speed is half of fixedSqrt(radius² - offset²),
                      // and two bits of one random value pick the signs.
                      int radius = 80 + randomPositive() % 60;
                      int offset = randomPositive() % radius;
                      int squared = radius * radius - offset * offset;
                      int speedY = fixedSqrt(squared) >> 1;
                      int speedX = offset << 3;

                      int signBits = randomPositive();
                      if ((signBits & 2) == 0) {
                        speedX = -speedX;
                      }

                      if ((signBits & 1) == 0) {
                        speedY = -speedY;
                      }

                      spawnSparkle(originX, originY, speedX, speedY, 3000, 8);
                    }
                  }

                  updateParticles();

                  // When the fade ends, play moves to stage 5, or to stage 7 after chapter 48.
                  if (intermissionEndTime != -1 && gameTime >= intermissionEndTime) {
                    if (chapter > 48) {
                      enterStage(7);
                    } else {
                      enterStage(5);
                    }
                  }
                  break;

                case 7:
                  if (storyAdvanceTime != -1 && gameTime >= storyAdvanceTime) {
                    advanceStory();
                  }

                  // storyAdvanceTime is checked again after advanceStory runs, so a changed value
                  // can delay the stage change.
                  if (storyAdvanceTime != -1 && gameTime >= storyAdvanceTime) {
                    if (chapter > 48) {
                      enterStage(11);
                    } else {
                      enterStage(6);
                    }
                  }
                  break;

                case 9:
                  if (updateScreenTimeout()) {
                    if (messageKind == -1) {
                      // Lives are counted in livesLeft. The last one shows message 4 instead of 2,
                      // and reaching 0 goes to stage 2 instead of a retry through stage 5.
                      if (livesLeft <= 1) {
                        showMessage(0, 4);
                      } else {
                        showMessage(0, 2);
                      }
                    }

                    closeExpiredMessage();
                    if (messageCloseTime != -1 && gameTime >= messageCloseTime || messageKind == -1) {
                      livesLeft--;
                      if (livesLeft <= 0) {
                        enterStage(2);
                      } else {
                        enterStage(5);
                      }
                    }
                  }
                  break;

                case 10:
                  if (shownBudget > budget) {
                    // The shown value falls towards budget by at least 11 and never by a multiple
                    // of 10. For example, a gap of 400 with a step of 50 gives 20, which is bumped
                    // to 21, so 500 becomes 479.
                    int drop = (shownBudget - budget) * frameStep / 1000;
                    if (drop < 11) {
                      drop = 11;
                    }

                    if (drop % 10 == 0) {
                      ++drop;
                    }

                    int shown = shownBudget - drop;
                    if (shown < budget) {
                      shown = budget;
                    }

                    shownBudget = shown;
                  }

                  // When popupEndTime passes, the menu entries are rebuilt, selectedEntry is
                  // wrapped to 0 if it is out of range, and the selection is reset.
                  if (popupEndTime > 0 && gameTime > popupEndTime) {
                    buildMenuEntries();

                    if (selectedEntry >= entryCount) {
                      selectedEntry = 0;
                    }

                    popupEndTime = -1;
                    moveSelection(0);
                    slideStartTime = gameTime - 500;
                  }

                  if (popupStartTime > 0 && gameTime > popupStartTime + 2000) {
                    popupStartTime = -1;
                  }

                  // This saves chapter, score and livesLeft, then starts the stage again through
                  // stage 1.
                  if (shopDone) {
                    saveGame(chapter, totalScore, livesLeft);
                    startStage();
                    enterStage(1);
                    redrawSoftKeys = true;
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

              if (soundReady) {
                int section = 1;
                // The player is stopped only if currentSound lies inside section 1's range, from
                // entry 455 for the length in entry 453.
                if (soundSectionLoaded[section]) {
                  short start = resourceOffsets[section + 455];
                  short length = resourceOffsets[section + 453];
                  if (start <= currentSound && start + length > currentSound) {
                    stopPlayer();
                  }
                }

                if (soundSectionLoaded[1]) {
                  short first = resourceOffsets[456];
                  short count = resourceOffsets[454];

                  // This walks section 1's resources from entry 456 for a count of entry 454.
                  // The soundData slots of types 1, 3, 4 and 9 are dropped, and each resource is
                  // mapped to its slot through entry res + 457.
                  for (int res = first; res < first + count; res++) {
                    switch (soundTypes[res]) {
                      case 1:
                      case 3:
                      case 4:
                      case 9: {
                        short dataIndex = resourceOffsets[res + 457];
                        soundData[dataIndex] = null;
                        break;
                      }
                      default:
                        break;
                    }
                  }

                  soundSectionLoaded[1] = false;
                }
              }

              clearStrings(3);
              unloadImageGroup(2);
              unloadImageGroup(7);
              unloadImageGroup(4);
              unloadImageGroup(5);
              unloadImageGroup(6);
              unloadImageGroup(3);
              unloadImageGroup(7);
              menuEntries = null;
              menuEntries = null;
              floatingScores = null;
              floatingScores = null;
              particleData = null;
              particleData = null;
              chapterGrades = null;
              chapterGrades = null;
              actionCells = null;
              actionArgs = null;
              actionCells = null;
              actionArgs = null;
              resetTimer();
              sessionStarted = false;
              gameRunning = false;
              redrawSoftKeys = true;
              repaintRequested = false;
              loadMainMenu();
              resetKeys();
            }
          } else {
            int waiting;

            // The intro plays until someone presses a key, or it ends itself after 7000 ms.
            if (introPlaying) {
              if (!confirmDialogOpen) {
                if (!introStarted) {
                  if (!musicOn && optionsRecord[0] == 1) {
                    playSoundEffect(0, 0);
                    musicOn = true;
                  }

                  introPhase2Time = currentTime + 2000;
                  introPhase3Time = currentTime + 4000;
                  introEndTime = currentTime + 7000;
                  bgColorTop = 4226703;
                  bgColorBottom = 14668;
                  bgTargetTop = 321499;
                  bgTargetBottom = 297602;
                  bgBlendTime = currentTime + 250;
                  introStarted = true;
                }

                int introDone = 0;
                if (currentTime >= introEndTime) {
                  introDone = 1;
                }

                // The current target value doubles as the phase marker. Each phase switch keeps
                // the blended colours as the new starting point and gives new targets.
                if (currentTime >= introPhase3Time) {
                  if (bgTargetTop == 14737408) {
                    bgColorTop = bgTargetTop;
                    bgColorBottom = bgTargetBottom;
                    bgTargetTop = 16776960;
                    bgTargetBottom = 15626496;
                    bgBlendTime = currentTime + 250;
                  }
                } else if (currentTime >= introPhase2Time && bgTargetTop == 321499) {
                  bgColorTop = bgTargetTop;
                  bgColorBottom = bgTargetBottom;
                  bgTargetTop = 14737408;
                  bgTargetBottom = 11571200;
                  bgBlendTime = currentTime + 250;
                }

                // blend the background colours a step towards their targets
                if (currentTime > bgBlendTime) {
                  // Red and blue are weighted together in one multiply, and green is done
                  // separately. Each channel becomes (56 * target + 200 * current) / 256 every 250
                  // ms, so it closes about 22 percent of the remaining gap per step.
                  bgColorTop = ((bgTargetTop & 0xff00ff) * 56 + (bgColorTop & 0xff00ff) * 200 & ~0xff00ff
                      | (bgTargetTop & 0xff00) * 56 + (bgColorTop & 0xff00) * 200 & 0xff0000) >> 8;
                  bgColorBottom = ((bgTargetBottom & 0xff00ff) * 56 + (bgColorBottom & 0xff00ff) * 200 & ~0xff00ff
                      | (bgTargetBottom & 0xff00) * 56 + (bgColorBottom & 0xff00) * 200 & 0xff0000) >> 8;
                  bgBlendTime = currentTime + 250;
                }

                if (introDone != 0) {
                  // This ends the intro by feeding a key code to the normal key handler, as if a
                  // key had been pressed.
                  instance.keyPressed(resourceOffsets[17] - 204);
                }
              }

              repaintRequested = true;
              waiting = 1;
            } else if (!menuClosed) {
              // These loops scroll the list so that row selectedIndex stays within visibleLines rows of
              // firstVisibleItem. For example, selectedIndex 7 with 5 rows moves firstVisibleItem
              // from 0 up to 3.
              while (firstVisibleItem > selectedIndex) {
                --firstVisibleItem;
              }

              while (firstVisibleItem + visibleLines <= selectedIndex) {
                ++firstVisibleItem;
              }

              if (menuType == 0) {
                int rowHeight = getFontHeight(0);
                // The marker y is 90 plus the row offset times the font height; it is -1 while
                // menuType is non-zero or confirmDialogOpen is set.
                selectionBarY = 90 + (selectedIndex - firstVisibleItem) * rowHeight;
              } else {
                selectionBarY = -1;
              }

              if (confirmDialogOpen) {
                selectionBarY = -1;
              }

              repaintRequested = true;
              waiting = 1;
            } else {
              waiting = 0;
            }

            if (waiting == 0) {
              if (gameThread == null) {
                return;
              }

              repaintRequested = false;
              redrawSoftKeys = true;
              gameRunning = true;
              // sessionStarted marks that a session was set up, so this block runs once per session
              // until teardown clears it.
              if (!sessionStarted) {
                clearStrings(2);
                dialogText = null;
                resetTimer();
                sessionStarted = true;
                gameTime = 0;
                frameStep = 0;
                sessionEndRequested = false;
                redrawSoftKeys = true;
                loadImageGroup(2);
                loadStrings(3);
                loadSection(1);
                storyAdvanceTime = 0;
                messageCloseTime = 0;
                messageKind = -1;
                screenKind = -1;
                if (menuEntries == null) {
                  menuEntries = new int[60];
                }
                selectedEntry = 0;
                entryCount = 0;
                shopDone = true;
                lifeLostTime = -1;
                progressBarWidth = 0;
                floatingScoreIndex = 0;
                if (floatingScores == null) {
                  floatingScores = new int[48];
                }
                for (int idx = 0; idx < 12; idx++) {
                  floatingScores[(idx << 2) + 3] = 0;
                }
                floatingLabel = null;
                floatingLabelSlot = -1;
                if (particleData == null) {
                  particleData = new int[280];
                }
                particleIndex = 0;
                // Every particle record is marked free; particleIndex starts at 0.
                for (int idx = 0; idx < 40; idx++) {
                  particleData[idx * 7 + 5] = -1;
                }
                paintCount = 0;
                currentScene = -1;
                if (chapterGrades == null) {
                  chapterGrades = new byte[48];
                }
                for (int idx = 0; idx < 48; idx++) {
                  chapterGrades[idx] = 0;
                }
                intermissionEndTime = 0;
                nextSpawnTime = 0;
                spawnsLeft = 0;
                spawnIndex = 0;
                stageStartBudget = 0;
                if (actionCells == null) {
                  actionCells = new int[20];
                }
                if (actionArgs == null) {
                  actionArgs = new int[20];
                }
                actionCount = 0;
                tutorialStep = 26;
                tutorialActive = false;
                tutorialDone = false;
                tutorialTextShown = true;
                tutorialDeadline = -1;
                hintBlinkTime = 0;
                hintCell = emptySlot;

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
              } else if (layoutSource != null) {
                layoutText(layoutFontId, layoutSource, layoutWidth, availableHeight, false);
              }

              resetKeys();
            }
          }

          if (gameThread == null) {
            return;
          }

          if (repaintRequested) {
            instance.refreshScreen();
            // wait until the frame has been shown
            do {
              // The wait ends only after a full 10 ms sleep in which the canvas is shown and no
              // other thread has set keyEventArrived again. This keeps updates from running ahead
              // of painting.
              keyEventArrived = false;
              try {
                Thread.sleep(10L);
              } catch (Exception ex) {
              }
            } while (!paintDone || keyEventArrived);

            repaintRequested = false;
          } else {
            if (gameThread == null) {
              return;
            }
            try {
              Thread.sleep(10L);
            } catch (Exception ex) {
            }
          }

          // The thread blocks on keyLock for up to 10 s only if no session is running, menuDrawn
          // was set again during this pass, and no key was recorded for 10 s. Code holding keyLock
          // can wake it early.
          boolean idleMenu = !gameRunning & menuDrawn;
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

/*
 * Runs the game's menu layer: a stack of menus read from the packed resourceOffsets table, and key input
 * sent to the open dialog, the intro or the current menu type. pushMenu and popMenu save and
 * restore the selection and call refreshMenu, which rebuilds the visible item list or wraps the
 * menu's text before renderFrame draws it. runMenuAction is where every menu item takes effect.
 * Items that need confirming go through openDialog first, and the dialog's answer comes back in as
 * item 14 or 15. All state lives in static fields shared by these calls, and options and scores
 * are stored through saveOptions and the loadHighScores/saveHighScores pair.
 */
// Main game canvas: menu stack, key handling, dialogs, the intro screen and score storage.
// resourceOffsets layout: 528 + menu id holds the menu's offset; 469 + offset holds the menu
// (type, parameter, item count, items...); 539 + item * 4 holds the item
// (action, argument, state, label).

	public static void stopGame()
	{
		// Drops the thread reference, then stops sound and stores the options.
		gameThread = null;
		stopPlayer();
		saveOptions();
	}

	private static void destroyMidlet()
	{
		midlet.destroyApp(false);
	}

	private static void pauseGame()
	{
		// Stops playback and reopens the menu layer through loadMainMenu.
		stopPlayer();
		gameRunning = false;
		redrawSoftKeys = true;
		loadMainMenu();
	}

	private static void loadMainMenu()
	{
		// While the intro is showing, no menu is pushed. Music is switched off and the item 9
		// confirmation is opened; accepting it sets optionsRecord[0] back to 1.
		if (introPlaying)
		{
			loadImageGroup(1);
			loadStrings(1);
			optionsRecord[0] = 0;
			openDialog(9);
			return;
		}
		menuClosed = false;
		// Starting at -1 makes the first pushMenu land at depth 0 without saving a selection.
		menuDepth = -1;
		if (sessionStarted)
		{
			// In game, a pending menu replaces the in-game menu 2 and is used only once.
			if (pendingGameMenu != -1)
			{
				pushMenu(pendingGameMenu);
				pendingGameMenu = -1;
			}
			else
			{
				pushMenu(2);
			}
			stopPlayer();
			return;
		}
		loadStrings(2);
		if (!menusInitialized)
		{
			try
			{
				String appProperty = midlet.getAppProperty("X-Mrg-GMG-URL");
				if (appProperty == null || appProperty.equals(""))
					resourceOffsets[605] = 2;
			}
			catch (Exception ex)
			{
				// Index 605 is 539 + 16 * 4 + 2, the state field of item 16. State 2 makes
				// refreshMenu hide that item when the app property is missing, empty or
				// unreadable.
				resourceOffsets[605] = 2;
			}
			// insert item 16 into the main menu right after item 3
			int afterIndex = findMenuItem(0, 3);
			short mainMenu = resourceOffsets[528];
			// Reads the slot one past item 3 (three header slots plus afterIndex plus one), which
			// is the item that follows item 3.
			short nextItem = resourceOffsets[469 + (mainMenu + 4 + afterIndex)];
			int insertIndex = findMenuItem(0, nextItem);
			// Shifts the entries from insertIndex onward one slot right without raising the item
			// count, so the last slot is overwritten. Example: [a,3,b,c,-1] gives afterIndex 1 and
			// insertIndex 2, and the result is [a,3,16,b,c].
			for (int i = resourceOffsets[469 + (mainMenu + 2)] - 1; i > insertIndex; i--)
			{
				resourceOffsets[469 + (mainMenu + i + 3)] = resourceOffsets[469 + (mainMenu + i + 2)];
			}
			resourceOffsets[469 + (mainMenu + insertIndex + 3)] = 16;
			if (!menusInitialized)
			{
				updateSaveFlag();
				menuBackgroundReady = true;
				showSubmit = false;
				menusInitialized = true;
			}
		}
		pushMenu(0);
		// A pending menu is pushed on top of the main menu, so Back returns to the main menu.
		if (pendingMenu != -1)
		{
			pushMenu(pendingMenu);
			pendingMenu = -1;
		}
	}

	// Opens the confirmation dialog of a dialog item; returns true when the action may run.
	private static boolean openDialog(int item)
	{
		// Reads the item's argument field. A value of 1 means the item needs confirming before its
		// action runs.
		short type = resourceOffsets[539 + ((item << 2) + 1)];
		if (!confirmDialogOpen && type == 1)
		{
			confirmDialogOpen = true;
			dialogItem = item;
			// Item 1 has its own prompt; every other item fills its label into the stringTable[4]
			// template.
			dialogText = item == 1 ? stringTable[65] : null;
			if (dialogText == null)
			{
				dialogText = replaceArg(stringTable[4], stringTable[resourceOffsets[539 + ((item << 2) + 3)]], 1);
			}
			// The wrap area is 226 pixels wide. Its height runs from y 90 down to the soft-key
			// row, minus a 4 pixel gap.
			layoutText(0, dialogText, 226, 306 - getFontHeight(1024) - 4 - 90, false);
			dialogScroll = 0;
			// Returning false stops the caller's action. It runs later through item 14, which
			// calls runMenuAction again while confirmDialogOpen is still true, so this check is
			// skipped and true is returned.
			return false;
		}
		return true;
	}

	private static void runMenuAction(int item, int action)
	{
		// Action type 1 opens a submenu, 4 flips an option byte, and 2 and 3 run commands that may
		// need confirming; action 1 is the select key.
		short actionType = resourceOffsets[539 + (item << 2)];
		short actionArg = resourceOffsets[539 + ((item << 2) + 1)];
		if (action == 1 && item == 16)
			openLinkAndExit();

		if (actionType == 1 && action == 1)
			pushMenu(actionArg);
		if (actionType == 4 && action == 1)
		{
			// Options are 0/1 bytes, so 1 - value flips them, and each change is stored at once.
			optionsRecord[actionArg] = (byte) (1 - optionsRecord[actionArg]);
			saveOptions();

			if (actionArg == 0)
				stopPlayer();
			if (actionArg == 1 && optionsRecord[1] != 0)
			{
				if (optionsRecord[1] != 0)
					MainMIDlet.display.vibrate(100);
			}
			// Clearing option 4 while the tutorial runs starts the stage straight away.
			if (actionArg == 4 && optionsRecord[4] == 0 && tutorialActive)
			{
				tutorialActive = false;
				startStage();
				enterStage(1);
			}
			if (actionArg == 0)
			{
				if (optionsRecord[0] == 0)
					musicOn = false;
				else if (!musicOn)
				{
					playSoundEffect(0, 0);
					musicOn = true;
				}
			}
		}
		if (actionType == 2 && action == 1 && openDialog(item))
		{
			if (item == 11)
				menuClosed = true;
			if (item == 5)
				destroyMidlet();
			if (item == 13)
				popMenu();
			if (item == 14)
			{
				// Runs the confirmed item before the dialog closes, so its openDialog call sees
				// the dialog as already open.
				runMenuAction(dialogItem, 1);
				confirmDialogOpen = false;
			}
			if (item == 15)
				confirmDialogOpen = false;
			if (item == 7)
			{
				int slot = scoreSlot;
				for (int i = 0; i < 1; i++)
					initHighScores(0);
				// initHighScores overwrites scoreSlot, so the earlier slot is put back afterwards.
				scoreSlot = slot;
			}
			if (item == 9)
				optionsRecord[0] = 1;
		}
		if (actionType == 3 && action == 1 && openDialog(item))
		{
			if (item == 1)
			{
				stopMusic(0);
				musicOn = false;
				if (optionsRecord[4] != 1)
				{
					// lock the level entries that are not reached yet
					for (int i = 0; i < 4; i++)
					{
						int locked = 0;
						if (optionsRecord[7] > i)
							locked = 1;
						// (i + 21) << 2 selects items 21 to 24. With optionsRecord[7] = 2, items 21 and
						// 22 get state 0 (selectable) and items 23 and 24 get state 1 (greyed).
						resourceOffsets[539 + ((i + 21 << 2) + 2)] = (short) (1 - locked);
					}
					pushMenu(10);
				}
				else
					startLevel(1, 0);
			}
			if (item == 20)
			{
				optionsRecord[4] = 1;
				startLevel(1, 0);
			}
			if (item >= 21 && item <= 24)
			{
				// Items 21 to 24 start levels 1, 13, 25 and 37.
				int level = (item - 21) * 12 + 1;
				startLevel(level, chapterTable[4 * (level - 1) + 1] * 9 * (item - 21));
			}
			if (item == 0)
			{
				stopMusic(0);
				musicOn = false;
				loadSavedGame();
				menuClosed = true;
			}
			if (item == 12)
			{
				menuClosed = true;
				sessionEndRequested = true;
				lastLoadingFrameTime = 0;
			}
			if (item == 11)
			{
				stopMusic(0);
				musicOn = false;
				menuClosed = true;
			}
		}
	}

	private static void handleKey(int key)
	{
		// Input is ignored once the menu layer has been told to close.
		if (menuClosed)
		{
			return;
		}
		if (confirmDialogOpen)
		{
			// While a dialog is open only accept, cancel and scrolling work; scrolling stays
			// within 0 to pageCount - 1.
			if (matchesKey(key, 196625))
				runMenuAction(14, 1);
			if (matchesKey(key, 197))
				runMenuAction(15, 1);
			if (matchesKey(key, 131085) && --dialogScroll < 0)
				dialogScroll = 0;
			if (matchesKey(key, 131087) && ++dialogScroll >= pageCount - 1)
				dialogScroll = pageCount - 1;
			return;
		}
		if (introPlaying)
		{
			// The intro can be left only once introStarted is set. Its frames and strings are
			// freed before the main menu loads.
			if (introStarted && matchesKey(key, 262166))
			{
				introPlaying = false;
				unloadImageGroup(1);
				clearStrings(1);
				loadMainMenu();
				resetKeys();
			}
			return;
		}
		switch (menuType)
		{
			case 0:
			{
				int dir = 0;
				if (matchesKey(key, 131085))
					dir = -1;
				if (matchesKey(key, 131087))
					dir = 1;
				// skip over disabled items
				while (dir != 0)
				{
					blinkVisible = true;
					blinkToggleTime = currentTime;
					selectedIndex += dir;
					if (selectedIndex < 0)
						selectedIndex = itemCount - 1;
					if (selectedIndex >= itemCount)
						selectedIndex = 0;
					short itemState = resourceOffsets[539 + ((visibleItems[selectedIndex] << 2) + 2)];
					if (itemState == 0)
						dir = 0;
				}
				int item = visibleItems[selectedIndex];
				if (!matchesKey(key, 196625) && !matchesKey(key, 131098) && !matchesKey(key, 131100))
					break;
				// The select key gives action 1 and the other two accepted keys give actions 2 and
				// 3.
				int action = 1;
				if (!matchesKey(key, 196625))
				{
					if (matchesKey(key, 131098))
						action = 2;
					else if (matchesKey(key, 131100))
						action = 3;
				}
				runMenuAction(item, action);
				break;
			}
			case 1:
			{
				int menuId = menuStack[menuDepth];
				boolean handled;
				// Menu 6 scrolls its own text by calling scroll, and its select key follows the
				// link.
				if (menuId == 6)
				{
					if (matchesKey(key, 131087))
					{
						if (boxFirstLine < maxScroll)
							scrollText(2);
					}
					else if (matchesKey(key, 131085))
					{
						if (boxFirstLine > 0)
							scrollText(4);
					}
					else if (matchesKey(key, 197))
						popMenu();
					else if (matchesKey(key, 196625))
					{
						if (menuId == 6)
							openLinkAndExit();
						else
							destroyMidlet();
					}
					handled = true;
				}
				else
					handled = false;
				if (handled)
					return;
				// Other text menus scroll one line per key, kept between 0 and maxScroll.
				if (matchesKey(key, 131087))
					textScroll++;
				if (matchesKey(key, 131085))
					textScroll--;
				if (textScroll > maxScroll)
					textScroll = maxScroll;
				if (textScroll < 0)
					textScroll = 0;
				break;
			}
			case 2:
			{
				int menuId = menuStack[menuDepth];
				// The scores menu clears the submit soft key when leaving and scrolls within 0 to
				// maxScroll.
				if (menuId == 5)
				{
					if (matchesKey(key, 197))
					{
						showSubmit = false;
						runMenuAction(13, 1);
					}
					else if (matchesKey(key, 131087))
					{
						if (++scoresScroll > maxScroll)
							scoresScroll = maxScroll;
					}
					else if (matchesKey(key, 131085) && --scoresScroll < 0)
						scoresScroll = 0;
				}
				if (matchesKey(key, 131085) || matchesKey(key, 131087))
				{
					blinkVisible = true;
					blinkToggleTime = currentTime;
				}
				return;
			}
			default:
				break;
		}
		// Back on the root menu asks to exit (item 5) out of game or runs item 11 in game; deeper
		// menus pop through item 13.
		if (matchesKey(key, 197))
		{
			if (menuDepth == 0)
			{
				if (!sessionStarted)
				{
					runMenuAction(5, 1);
					return;
				}
				runMenuAction(11, 1);
			}
			else
				runMenuAction(13, 1);
		}
	}

	private static void refreshMenu()
	{
		int menuId = menuStack[menuDepth];
		// Follows the menu id to its offset and reads the type and parameter from the menu header.
		short offset = resourceOffsets[menuId + 528];
		menuType = resourceOffsets[offset + 469];
		menuTitleId = resourceOffsets[469 + (offset + 1)];
		itemCount = 0;
		firstVisibleItem = 0;
		int rowHeight = getFontHeight(0);
		visibleLines = (306 - getFontHeight(1024) - 4 - 90) / rowHeight;
		if (menuType == 0)
		{
			int firstEnabled = -1;
			for (int i = 3; i < resourceOffsets[469 + (offset + 2)] + 3; i++)
			{
				short item = resourceOffsets[469 + (offset + i)];
				// Item state 2 hides an item, 1 shows it greyed, and 0 makes it selectable; -1
				// marks an empty slot.
				if (item != -1 && resourceOffsets[539 + ((item << 2) + 2)] != 2)
				{
					visibleItems[itemCount] = item;
					if (firstEnabled == -1 && resourceOffsets[539 + ((item << 2) + 2)] == 0)
						firstEnabled = itemCount;
					itemCount++;
				}
			}
			// If the selection restored by popMenu points at an item that is not selectable, it
			// moves to the first selectable one.
			if (resourceOffsets[539 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1)
				selectedIndex = firstEnabled;
		}
		else if (menuType == 1)
		{
			String menuText = "";
			short textType = resourceOffsets[469 + (offset + 2)];
			short textValue = resourceOffsets[469 + (offset + 3)];
			switch (textType)
			{
				case 1:
					menuText = stringTable[textValue];
					if (menuId == 3)
						menuText = menuText + "\n\n" + stringTable[59];
					break;
				case 2:
					// Type 2 text is generated, and only for values below 256; other values leave
					// the text empty.
					if (textValue < 256)
						menuText = getHighScoreText(textValue);
					break;
				default:
					break;
			}
			layoutText(0, menuText, 226, 306 - getFontHeight(1024) - 4 - 90, false);
			textScroll = 0;
			// A text menu counts as a single item.
			itemCount++;
		}
		else if (menuType == 2)
		{
			if (menuId == 5)
			{
				// The scores menu reloads slot 0 every time it is shown and wraps the text with
				// the flag set to true.
				loadHighScores(0);
				scoresScroll = 0;
				layoutText(0, formatScores(), 226, 306 - getFontHeight(1024) - 4 - 90, true);
			}
		}
		// Music starts again on return to the main menu if option 0 is on and it is not playing.
		if (menuId == 0 && !musicOn && optionsRecord[0] == 1)
		{
			playSoundEffect(0, 0);
			musicOn = true;
		}
	}

	private static void pushMenu(int menuId)
	{
		if (menuDepth >= 0)
			selectionStack[menuDepth] = selectedIndex;
		menuDepth++;
		menuStack[menuDepth] = menuId;
		selectedIndex = 0;
		refreshMenu();
	}

	private static void popMenu()
	{
		menuDepth--;
		selectedIndex = selectionStack[menuDepth];
		refreshMenu();
	}

	private static int findMenuItem(int menuId, int item)
	{
		short offset = resourceOffsets[menuId + 528];
		// Returns the item's position among the menu's slots, or -1 if it is not there.
		for (int i = 0; i < resourceOffsets[469 + (offset + 2)]; i++)
			if (resourceOffsets[469 + (offset + 3 + i)] == item)
				return i;
		return -1;
	}

	private static void openLinkAndExit()
	{
		// The game exits only when the URL opens.
		if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
			destroyMidlet();
	}

	private static void drawScrollArrows(boolean up, boolean down)
	{
		if (hideOverlay)
			return;
		// Subtraction binds before the shift, so size is (1 + fontHeight) >> 1; a 15 pixel font
		// gives 8, with y ending at 298.
		int size = 307 - (306 - getFontHeight(1024)) >> 1;
		int y = 307 - size;
		y--;
		graphics.setColor(540784);
		if (up)
		{
			// Both triangles are centred on x 121. The up arrow points above y and the down arrow
			// below it.
			fillTriangle(121 - size, y - 1, 121, y - size - 1, size + 121, y - 1);
		}
		if (down)
		{
			fillTriangle(121 - size, y + 1, 121, y + size + 1, size + 121, y + 1);
		}
	}

	private static void drawSoftKeys(int left, int right)
	{
		if (hideOverlay)
			return;
		outlineColor = 3158064;
		graphics.setColor(16777215);
		// TOP|LEFT and TOP|RIGHT put the labels in the bottom corners.
		if (left != -1)
			drawText(1024, stringTable[left], 5, 306 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
		if (right != -1)
			drawText(1024, stringTable[right], 235, 306 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
	}

	private static void renderFrame()
	{
		setClipRect(0, 0, SCREEN_W, SCREEN_H);
		if (confirmDialogOpen)
		{
			drawMenuBackground();
			graphics.setColor(540784);
			// The dialog draws page by page, starting at dialogScroll * linesPerPage.
			drawTextLines(0, 7, 90, dialogScroll * linesPerPage);

			drawScrollArrows(dialogScroll > 0, dialogScroll < pageCount - 1);
			drawSoftKeys(2, 3);
			return;
		}
		if (introPlaying)
		{
			// The intro shows frame 27, then frame 28 after introPhase2Time, then frame 29 with
			// five looping frames after introPhase3Time.
			if (currentTime >= introPhase3Time)
			{
				drawGradientPanel(0, 0, SCREEN_W, SCREEN_H, bgColorTop, bgColorBottom, 12);
				drawFrame(29, 120, 153, Graphics.VCENTER | Graphics.HCENTER, 0);
				// The frame cycles through 12 steps every 2000 ms, and each copy is 2 steps ahead
				// of the last. At t = 2500 the copies show frames 11, 13, 15, 17 and 19.
				int frame = 12 * (currentTime % 2000) / 2000;
				drawFrame(frame + 8, 65, 160, Graphics.VCENTER | Graphics.HCENTER, 0);
				frame = (frame + 2) % 12;
				drawFrame(frame + 8, 43, 219, Graphics.VCENTER | Graphics.HCENTER, 0);
				frame = (frame + 2) % 12;
				drawFrame(frame + 8, 203, 184, Graphics.VCENTER | Graphics.HCENTER, 0);
				frame = (frame + 2) % 12;
				drawFrame(frame + 8, 116, 209, Graphics.VCENTER | Graphics.HCENTER, 0);
				drawFrame((frame + 2) % 12 + 8, 165, 188, Graphics.VCENTER | Graphics.HCENTER, 0);
			}
			else
			{
				drawGradientPanel(0, 0, SCREEN_W, SCREEN_H, bgColorTop, bgColorBottom, 12);
				if (currentTime >= introPhase2Time)
					drawFrame(28, 120, 153, Graphics.VCENTER | Graphics.HCENTER, 0);
				else
					drawFrame(27, 120, 153, Graphics.VCENTER | Graphics.HCENTER, 0);
			}
			drawSoftKeys(56, -1);
			return;
		}
		menuDrawn = true;
		drawMenuBackground();

		int drawY = 90;
		int leftKey = -1;
		int rightKey;
		// The right soft key shows stringTable 6 in a submenu, 9 on the in-game root and 8 on the main
		// root.
		if (menuDepth > 0)
			rightKey = 6;
		else if (sessionStarted)
			rightKey = 9;
		else
			rightKey = 8;

		int drawLeft;
		int drawRight;
		switch (menuType)
		{
			case 0:
				for (int i = firstVisibleItem; i < itemCount && i - firstVisibleItem < visibleLines; i++)
				{
					int o = visibleItems[i] << 2;
					short action = resourceOffsets[o + 539];
					short value = resourceOffsets[539 + (o + 1)];
					short state = resourceOffsets[539 + (o + 2)];
					String menuItemLabel = stringTable[resourceOffsets[539 + (o + 3)]];
					int menuItemColor = 540784;

					// Toggle items show their current option value after the label.
					if (action == 4)
					{
						String prefix = menuItemLabel + " : ";
						if (optionsRecord[value] == 1)
							menuItemLabel = prefix + stringTable[10];
						else
							menuItemLabel = prefix + stringTable[11];
					}
					if (state == 1)
					{
						menuItemColor = 11184810;
					}
					else if (i == selectedIndex)
					{
						menuItemColor = 540784;
						if (action == 4)
							leftKey = 7;
						else if (action == 5)
						{
							int toggled = 0;
							if (optionsRecord[value] != 0)
								toggled = 1;
							// For action type 5, the left key shows stringTable 10 or 11 depending on
							// the option value.
							leftKey = toggled + 10;
						}
						else
							leftKey = 5;
					}
					outlineColor = 0;
					graphics.setColor(menuItemColor);
					drawText(0, menuItemLabel, 120, drawY, Graphics.TOP | Graphics.HCENTER);
					drawY += getFontHeight(0);
				}
				drawScrollArrows(firstVisibleItem > 0, firstVisibleItem < itemCount - visibleLines);
				drawLeft = leftKey;
				drawRight = rightKey;
				break;
			case 1:
				graphics.setColor(540784);
				drawTextLines(0, 7, 90, textScroll);
				drawScrollArrows(textScroll > 0, textScroll < maxScroll);
				drawLeft = -1;
				drawRight = rightKey;
				break;
			case 2:
			{
				int menuId = menuStack[menuDepth];
				if (menuId == 5)
				{
					graphics.setColor(540784);
					drawTextLines(0, 7, 90, scoresScroll);
					// Scores arrows use linesPerPage and lineCount, while their keys are limited by
					// maxScroll.
					drawScrollArrows(scoresScroll > 0, scoresScroll + linesPerPage < lineCount);
					drawLeft = -1;
					drawRight = showSubmit ? 38 : 6;
					break;
				}
				return;
			}
			default:
				return;
		}
		drawSoftKeys(drawLeft, drawRight);
	}

	private static boolean loadHighScores(int slot)
	{
		// The score arrays are made once, with 50 values and 20 names, and reused for every slot.
		if (scoreValues == null)
		{
			scoreValues = new int[50];
			scoreNames = new String[20];
		}
		scoreSlot = slot;
		// Each slot is stored under the key "420" followed by the slot number.
		byte[] buffer = readRecord("420" + scoreSlot);
		if (buffer != null)
		{
			try
			{
				bytesIn = new ByteArrayInputStream(buffer);
				dataInput = new DataInputStream(bytesIn);
				// Reads the ints and then the names, the same order saveHighScores writes them.
				for (int i = 0; i < scoreValues.length; i++)
					scoreValues[i] = dataInput.readInt();
				for (int i = 0; i < scoreNames.length; i++)
					scoreNames[i] = dataInput.readUTF();
				bytesIn = null;
				dataInput = null;
				return true;
			}
			catch (Exception ex)
			{
			}
			// Returns true whenever a record exists, even if reading stops part way through.
			return true;
		}
		else
		{
			// With no record, the slot is filled with default scores and false is returned.
			initHighScores(slot);
			return false;
		}
	}

	private static boolean saveHighScores()
	{
		// A negative slot means nothing has been loaded, so nothing is written.
		if (scoreSlot < 0)
			return false;
		try
		{
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(bytesOut);
			for (int i = 0; i < scoreValues.length; i++)
				dataOut.writeInt(scoreValues[i]);
			for (int i = 0; i < scoreNames.length; i++)
				dataOut.writeUTF(scoreNames[i]);
			byte[] data = bytesOut.toByteArray();
			bytesOut = null;
			dataOut = null;
			// The result is whatever writeRecord reports; any exception makes the method return
			// false.
			return writeRecord("420" + scoreSlot, data);
		}
		catch (Exception ex)
		{
		}
		return false;
	}


/*
 * Draws and runs a MIDP game canvas whose state lives entirely in static fields shared by every
 * method. Text is wrapped once by layoutText into parallel line arrays. setupTextBox sizes a box
 * around those lines, drawTextLines paints them a page at a time, and scrollText moves the first
 * visible line. High scores are kept in one flat int array and a name array, and are turned into
 * styled text for that same layout path. Floating scores and particles are fixed-size ring
 * buffers: spawn methods write them, updateParticles advances them each frame from gameTime and
 * frameStep, and they are painted onto the shared Graphics g.
 */

    // Fills the high score table with its default entries and stores it.
    private static void initHighScores(int table) {
        // The arrays are allocated once and shared by every table, so filling another table
        // overwrites the previous one.
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreSlot = table;
        for (int rank = 0; rank < 10; rank++) {
            // Each rank gets rank number rank + 1, a descending default score from the switch and
            // the current time in seconds; for example rank 3 gets number 4 and score 5000.
            scoreValues[rank + 10] = rank + 1;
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
            scoreValues[rank] = score;
            scoreValues[rank + 20] = 0;
            scoreNames[rank] = "Jill";
            scoreValues[rank + 40] = 0;
            scoreValues[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[rank + 10] = "";
        }
        // The freshly filled arrays go to saveHighScores before any caller reads them.
        saveHighScores();
    }

    // Builds the styled text of a high score table (rank, name, score per line).
    private static String getHighScoreText(int table) {
        // scoreSlot records which table the arrays hold, so repeated calls for the same table
        // skip loadHighScores.
        if (scoreSlot != table) {
            loadHighScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        // Each rank yields 0x14, rank, space, name, 0x15, score. In layoutText the 0x14 selects
        // style 20, and the 0x15 then splits the row into a label such as "1 name" and a value
        // such as 20000, giving one label/value row per rank.
        for (int rank = 0; rank < 10; rank++) {
            buffer.append('\u0014');
            buffer.append(scoreValues[rank + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[rank]);
            buffer.append('\u0015');
            buffer.append(scoreValues[rank]);
        }
        return buffer.toString();
    }

    // Wraps the text into lines that fit the given width; control characters switch the line style.
    private static void layoutText(int fontId, String text, int width, int height, boolean store) {
        // With store true the arguments are kept in the layout fields; with false only the line
        // arrays and counters change.
        if (store) {
            layoutFontId = fontId;
            layoutSource = text;
            layoutWidth = width;
            availableHeight = height;
        }
        // lineStart is the index just before the current line, so each line is
        // text.substring(lineStart + 1, end); TOP|HCENTER applies to text with no marker.
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int style = Graphics.TOP | Graphics.HCENTER;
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
            // During long layouts the screen is refreshed every 250 ms with hideOverlay set, but
            // only while no game is running.
            if ((!sessionStarted || !gameRunning && sessionStarted) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                hideOverlay = true;
                instance.refreshScreen();
                lastRefresh = (int) System.currentTimeMillis();
            }
            int breakLine = 1;
            int splitWord = 0;
            int lineEnd = pos;
            int nextStyle = -1;
            char c;
            // A newline keeps breakLine at 1 and ends the line at pos. 0x14 selects TOP|LEFT, 0x16
            // TOP|HCENTER, and 0x15 TOP|RIGHT unless it separates a label from its value; any other
            // character counts as text.
            if ((c = text.charAt(pos)) != '\n') {
                if (c == '\u0014') {
                    nextStyle = Graphics.TOP | Graphics.LEFT;
                } else if (c == '\u0016') {
                    nextStyle = Graphics.TOP | Graphics.HCENTER;
                } else if (c == '\u0015') {
                    // Only the first 0x15 on a TOP|LEFT line acts as the separator: the text so
                    // far becomes the label, and the separator is treated as a space so it can
                    // serve as a wrap point.
                    if (style == (Graphics.TOP | Graphics.LEFT) && valueStart < 0) {
                        label = text.substring(lineStart + 1, pos);
                        valueStart = pos;
                        breakLine = 0;
                        c = ' ';
                    } else {
                        nextStyle = Graphics.TOP | Graphics.RIGHT;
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
                    nextStyle = Graphics.TOP | Graphics.RIGHT;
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
        hideOverlay = false;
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
                    style = Graphics.TOP | Graphics.LEFT;
                    hasValue = 1;
                }
                // The styles are MIDP Graphics anchors, so HCENTER moves x to the middle of
                // wrapWidth and RIGHT to its right edge.
                if ((style & Graphics.HCENTER) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((style & Graphics.RIGHT) != 0) {
                    lineX = x + wrapWidth;
                }
                drawText(fontId, lineTexts[line], lineX, y, style);
                // The value is drawn at lineX + wrapWidth, which for a TOP|LEFT row is the right
                // edge, anchored TOP|RIGHT.
                if (hasValue != 0) {
                    drawText(fontId, lineValues[line], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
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
        boxTextX = boxX;
        boxTextY = boxY;
        int textHeight;
        // Text shorter than the inner box is centred vertically: an inner height of 100 with 3
        // lines of 14 pixels gives textY = boxY + 50 - 21.
        if ((textHeight = lineCount * getFontHeight(fontId)) < boxHeight) {
            boxTextY = boxTextY + (boxHeight >> 1) - (textHeight >> 1);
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
                    boxY = boxTextY = boxY + boxHeight - textHeight;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    boxTextY = boxY;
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
        boxFontId = fontId;
        // Every new text box starts scrolled to its first line.
        boxFirstLine = 0;
    }

    /**
     * Key 2 moves one line down and key 4 one line up, clamped to 0 through maxScroll. It returns
     * false when a move hit a limit, and true for a move within range or any other key.
     */
    private static boolean scrollText(int key) {
        if (key == 2 && ++boxFirstLine > maxScroll) {
            boxFirstLine = maxScroll;
            return false;
        }
        if (key == 4 && --boxFirstLine < 0) {
            boxFirstLine = 0;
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
        lastKeyErased = false;
        // The character and key tables are two slices of resource 0 (51 bytes from offset 0, 11
        // bytes from offset 51) and are held only while input runs.
        keyChars = readBytes(0, 0, 51, null);
        keyCharOffsets = readBytes(0, 51, 11, null);
        maxInputLength = 8;
        if (initial == null) {
            inputText = "";
        } else {
            inputText = initial;
        }
        charIndex = 0;
        textInputActive = true;
        inputDone = false;
        lastKeyIndex = -1;
        lastEditTime = currentTime;
        // The game is marked as not running for the whole entry and restored before returning.
        boolean wasRunning = gameRunning;
        gameRunning = false;
        resetKeys();
        repaintRequested = true;
        redrawSoftKeys = true;
        inputCleared = false;
        // The loop ends when input is done or gameThread becomes null; while suspended it polls every
        // 100 ms and also leaves on null.
        while (!inputDone && gameThread != null) {
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            handleKeys();
            if (gameThread == null) {
                break;
            }
            instance.refreshScreen();
            // Waits in 10 ms steps until a paint has completed and no key event arrived meanwhile,
            // so each input frame is drawn before the next update.
            do {
                keyEventArrived = false;
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
            } while (!paintDone || keyEventArrived);
            // repaintRequested is true only during the first pass through the loop.
            repaintRequested = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        textInputActive = false;
        gameRunning = wasRunning;
        // Returns the current text even when the loop ended because gameThread was cleared.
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
                drawNumberLabel(floatingScores[(slot << 2) + 2], x, y, 60, Graphics.VCENTER | Graphics.HCENTER, 70);
                // The entry whose slot equals floatingLabelSlot also gets floatingLabel drawn 6
                // pixels above its number.
                if (slot == floatingLabelSlot) {
                    outlineColor = 6048540;
                    graphics.setColor(16372232);
                    y -= 6;
                    drawText(1024, floatingLabel, x, y, Graphics.BOTTOM | Graphics.HCENTER);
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
    private static void spawnSparkle(int x, int y, int velocityX, int velocityY, int lifetime, int frame) {
        int index = particleIndex;
        // Screen positions become fixed point around (120, 138), with 262144 units per 26 pixels.
        // x = 146 becomes 26 * 262144 / 26 = 262144, and drawParticles maps it back to 120 +
        // (262144 * 26 >> 18) = 146.
        int startX = (x - 120) * 262144 / 26;
        int startY = (y - 138) * 262144 / 26;
        particleData[index * 7] = startX;
        particleData[index * 7 + 1] = startY;
        particleData[index * 7 + 5] = gameTime + 3000;
        particleData[index * 7 + 2] = velocityX;
        particleData[index * 7 + 3] = velocityY;
        // A non-negative frame makes this a sprite particle; it lives 3000 units and falls under
        // the lighter gravity in updateParticles.
        particleData[index * 7 + 6] = 8;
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
        particleData[index * 7] = startX;
        particleData[index * 7 + 1] = startY;
        particleData[index * 7 + 5] = gameTime + duration;
        // Vertical velocity is lowered by 5 * duration / 2 so that, under the gravity of 5 used
        // for dots, the arc ends on the target: duration * vy + 5 * duration * duration / 2 equals
        // endY - startY, up to integer rounding.
        int velocityX = (endX - startX) / duration;
        int velocityY = (endY - startY) / duration - duration * 5 / 2;
        particleData[index * 7 + 2] = velocityX;
        particleData[index * 7 + 3] = velocityY;
        particleData[index * 7 + 4] = color;
        // Frame -1 marks a dot rather than a sprite.
        particleData[index * 7 + 6] = -1;
        if (++particleIndex >= 40) {
            particleIndex = 0;
        }
        particleLifetime = duration;
    }

    private static void updateParticles() {
        for (int index = 0; index < 40; index++) {
            if (particleData[index * 7 + 5] != -1) {
                // Each step adds frameStep times the velocity. Vertical motion also adds constant
                // acceleration, 1 for sprites and 5 for dots, and raises the vertical velocity by
                // the same amount per unit of frameStep.
                particleData[index * 7] += frameStep * particleData[index * 7 + 2];
                if (particleData[index * 7 + 6] >= 0) {
                    particleData[index * 7 + 1] += frameStep * particleData[index * 7 + 3] + (frameStep * frameStep >> 1);
                    particleData[index * 7 + 3] += frameStep;
                } else {
                    particleData[index * 7 + 1] += frameStep * particleData[index * 7 + 3] + (5 * frameStep * frameStep >> 1);
                    particleData[index * 7 + 3] += frameStep * 5;
                }
                // A particle past its expiry is freed by setting the expiry to -1, after its final
                // move has been applied.
                if (gameTime > particleData[index * 7 + 5]) {
                    particleData[index * 7 + 5] = -1;
                }
            }
        }
    }

    private static void drawParticles() {
        for (int index = 0; index < 40; index++) {
            if (particleData[index * 7 + 5] != -1) {
                // Converts the fixed-point position back to screen pixels around (120, 138).
                int x = 120 + (particleData[index * 7] * 26 >> 18);
                int y = 138 + (particleData[index * 7 + 1] * 26 >> 18);
                graphics.setColor(particleData[index * 7 + 4]);
                int remaining = particleData[index * 7 + 5] - gameTime;
                if (particleData[index * 7 + 6] >= 0) {
                    // Sprites cycle through 12 frames every 2000 units, starting at their stored
                    // frame: at gameTime % 2000 = 1000 the frame is base + 6.
                    drawFrame(particleData[index * 7 + 6] + 12 * (gameTime % 2000) / 2000, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else if (remaining < particleLifetime >> 2) {
                    graphics.fillRect(x, y, 1, 1);
                } else if (remaining < particleLifetime >> 1) {
                    graphics.fillRect(x, y, 2, 2);
                } else {
                    graphics.fillRect(x, y, 3, 3);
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

    /**
     * Draws one 240-pixel page of the intermission strip, the band of 12 chapters from page * 12
     * + 1, centred at centerX: the panel that getSlotX and getSlotY lay the slots out in, each
     * chapter's number above its slot, and the grade icon of every chapter finished before the
     * last one, whose icon drawGradeIcon brings in.
     */
    private static void drawStripPage(int page, int centerX) {
        int boxH = 233 > 306 - getFontHeight(1024) - 9 ? 306 - getFontHeight(1024) - 9 - (306 - getFontHeight(1024) - 9 - 162) / 2 : 233;
        // getSlotX(0) is 120 - boxW / 2 + 4 plus half a slot, so the width follows from it.
        int boxW = 120 + 4 + (getSlotX(1) - getSlotX(0) >> 1) - getSlotX(0) << 1;
        drawDialogBox(centerX, ((306 - getFontHeight(1024) - boxH) >> 1) - 4 + (boxH >> 1), boxW, boxH);
        graphics.setColor(808375);
        for (int slot = 0; slot < 12; slot++) {
            int x = getSlotX(slot) - 120 + centerX;
            int y = getSlotY(slot);
            int idx = page * 12 + slot;
            drawText(0, "" + (idx + 1), x, y - (42 - getFontHeight(0) >> 1) - getFontHeight(0), Graphics.TOP | Graphics.HCENTER);
            if (idx < chapter - 2) {
                drawFrame(321 + chapterGrades[idx], x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
    }

    private static void drawGradeIcon(int scroll) {
        // Nothing shows before chapter 2 or during the first 1800 units after
        // intermissionStartTime; after that, particles are drawn beneath the icon.
        if (chapter < 2) {
            return;
        }
        if (gameTime < intermissionStartTime + 1800) {
            return;
        }
        drawParticles();
        int visible = 1;
        // blinks for a short while after appearing
        if (gameTime < intermissionStartTime + 1800 + 400) {
            visible = 0;
            // Visible during the first 200 units of each 400-unit period, for 400 units in all.
            if (gameTime % 400 < 200) {
                visible = 1;
            }
        }
        if (visible != 0) {
            int slotX = getSlotX(chapterSlot);
            int slotY = getSlotY(chapterSlot);
            // Pages are 240 pixels wide and the icon moves with the scroll offset: page 1 at
            // scroll 100 adds 140.
            int x = slotX + (chapterPage * 240 - scroll);
            // The sprite index is 321 plus the icon byte for this stage, where stage 2 reads the
            // first byte.
            drawFrame(321 + chapterGrades[chapter - 2], x, slotY, Graphics.VCENTER | Graphics.HCENTER, 0);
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
        fillGradient(0, top, SCREEN_W, SCREEN_H - top, 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, top, 240, top);
        graphics.setColor(13994805);
        // Lines every 24 pixels from offset fan out from x 120: one starting at 216 ends at 216 +
        // 48 = 264 at the bottom, giving a slanted grid that shifts with offset.
        for (int x = offset; x < 240; x += 24) {
            graphics.drawLine(x, top + 1, x + (x - 120 >> 1), 307);
        }
        int step = 2;
        // Fade lines follow with gaps that double (2, 4, 8 and so on), so they bunch up near the
        // top edge.
        while (top < 307) {
            top += step;
            drawHLine(0, top, 240);
            step <<= 1;
        }
    }

/*
 * Keeps all game state in static fields and supplies the helpers for a 240 by 307 canvas. It draws
 * tiled backgrounds and boxed text screens, and runs fixed-size pools: 18 cells, 50 item
 * pairs, 4 cards and three-entry groups, where -1 or emptyMarker marks a free entry. It also keeps
 * a queue of up to 20 actions that later queries replay to work out flags. initGameState must run
 * first, because every pool query and selectSlot reads arrays that it resets. Timers are compared
 * against gameTime, and chapters are grouped in bands of 12 that pick layouts and sounds.
 */
   /**
    * SCREEN_W and SCREEN_H bound every tiled fill, and TILE_SIZE is the step between tiles on both
    * axes.
    */
   private static final int SCREEN_W = 240;
   private static final int SCREEN_H = 307;
   private static final int TILE_SIZE = 26;

   /**
    * Sets up the timing and layout of an intermission screen for the current chapter, and for
    * later chapters records a grade for the previous one.
    */
   private static void initIntermission(int mode) {
      intermissionEndTime = -1;
      intermissionStartTime = gameTime;
      // Chapters are grouped from chapter 2 in bands of 12. For example, chapter 27 gives
      // chapterPage 2 and chapterSlot 1.
      chapterPage = (chapter - 2) / 12;
      chapterSlot = (chapter - 2) % 12;
      scrollSpeed = 0;
      // Fixed point with 17 fractional bits. For example, chapterPage 2 gives 2*240*131072/26 =
      // 2419790.
      scrollPosition = chapterPage * 240 * 131072 / 26;
      if(mode == 1) {
         scrollStartTime = gameTime;
         scrollPosition = 3629686;
         scrollAcceleration = 1;
         floorSpriteX = 225;
         floorPairX = 720;
         flashFlag = 0;
      } else if(mode == 2) {
         // Past chapter 48 there is no further screen, so mode 2 becomes mode 0, and mode 0 is
         // also what intermissionMode stores.
         if(chapter > 48) {
            mode = 0;
            scrollStartTime = -1;
            intermissionEndTime = gameTime + 5000;
         } else {
            // The animation starts 4200 time units later.
            scrollStartTime = gameTime + 1800 + 400 + 2000;
            scrollAcceleration = 1;
         }
      } else {
         scrollStartTime = -1;
         intermissionEndTime = gameTime + 5000;
      }

      // floorSpriteX and floorPairX are chosen from the band index alone: 225 for the first band
      // and 255 after it, then 705 below band 3 and 698 from band 3 on.
      if(chapterPage == 0) {
         floorSpriteX = 225;
      } else {
         floorSpriteX = 255;
      }

      if(chapterPage < 3) {
         floorPairX = 705;
      } else {
         floorPairX = 698;
      }

      intermissionMode = mode;
      // Needs chapter >= 2 so that chapter-2 is a valid index. The grade is 0 when lostCost <= 0
      // (this also raises flashFlag), 1 when lostCost is between 1 and 100, and 2 above 100.
      if(chapter > 1 && mode != 1) {
         if(lostCost <= 0) {
            chapterGrades[chapter - 2] = 0;
            flashFlag = 1;
         } else if(lostCost <= 100) {
            chapterGrades[chapter - 2] = 1;
         } else {
            chapterGrades[chapter - 2] = 2;
         }
      }

   }

   /**
    * Covers the screen with frame 20 tiles, shifting every column by offset pixels. For example,
    * offset -30 skips the column at -30 and starts at -4.
    */
   private static void drawTilesFrom(int offset) {
      int i = 0;

      while(true) {
         int j;
         if(i >= SCREEN_H) {
            return;
         }

         for(j = offset; j < SCREEN_W; j += TILE_SIZE) {
            // A column is skipped only when it lies wholly left of x = -TILE_SIZE.
            if(j + TILE_SIZE >= 0) {
               drawFrame(20, j, i, Graphics.TOP | Graphics.LEFT, 0);
            }
         }

         i += TILE_SIZE;
      }
   }

   /**
    * Draws the tiled backdrop, then a 145-pixel-tall picture with a text box below it, with the
    * pair centred vertically above the bottom bar.
    */
   private static void drawStoryScreen() {
      int i;
      for(i = 0; i < SCREEN_H; i += TILE_SIZE) {
         for(int j = 0; j < SCREEN_W; j += TILE_SIZE) {
            drawFrame(20, j, i, Graphics.TOP | Graphics.LEFT, 0);
         }
      }

      graphics.setColor(0);
      // The text box height is the space left under the picture, rounded down to whole lines, plus
      // 4. Taking font heights of 20 and 18: (306-20-153)/18*18+4 = 130, so the picture top is
      // 286/2 - (145+130)/2 = 6. This black fill sits 2 pixels outside that top.
      graphics.fillRect(28, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 - 2, 184, 149);
      drawFrame(storyFrame, 120, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2, Graphics.TOP | Graphics.HCENTER, 0);
      graphics.setColor(16777200);
      // The box begins 1 pixel below the 145-pixel picture and shares the text-area height
      // computed above.
      graphics.fillRect(7, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
      graphics.setColor(0);
      graphics.drawRect(7, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 225, (306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
      graphics.setColor(0);
      drawTextLines(boxFontId, boxTextX, boxTextY, boxFirstLine);
      drawSoftKeys(35, 38);
      // The arrows are shown whenever the text can scroll either way, and each direction is passed
      // on separately.
      if(boxFirstLine > 0 || boxFirstLine < maxScroll) {
         drawScrollArrows(boxFirstLine > 0, boxFirstLine < maxScroll);
      }

   }

   private static void advanceStory() {
      // Scene 405 moves on to 406 and clears the timestamp with -1. Any other scene only restarts
      // its timer at gameTime.
      if(storyFrame == 405) {
         storyFrame = 406;
         storyAdvanceTime = -1;
      } else {
         storyAdvanceTime = gameTime;
      }
   }

   private static void setStageLength(int length) {
      stageLength = length;
      stageTime = 0;
      stageClockRunning = false;
   }

   /**
    * Reduces value into 0..4 by repeated adding or subtracting; the second argument is never read.
    * For example, -7 becomes -2 and then 3.
    */
   private static int wrapMod5(int value, int ignored) {
      while(value < 0) {
         value += 5;
      }

      while(value >= 5) {
         value -= 5;
      }

      return value;
   }

   private static int getActiveSlot() {
      // Returns currentSlot only while cookWalking is false. Because selectSlot sets cookWalking,
      // this gives emptySlot after most selections.
      return !cookWalking?currentSlot:emptySlot;
   }

   private static boolean isCarrying() {
      return carriedPair != emptyMarker;
   }

   private static boolean isIdleTooLong() {
      // All four must hold: more than 5000 units since the last input, no carried pair, no
      // carried check mark, and an active slot.
      return gameTime - lastInputTime > 5000 && carriedPair == emptyMarker && !carryingCheck && getActiveSlot() != emptySlot;
   }

   /**
    * Takes the first free cell out of 18 and resets it through clearSlot before filling it.
    * Returns -1 when all are taken, unlike findSlot, which returns emptySlot.
    */
   private static int allocSlot(int type, int index) {
      for(int i = 0; i < 18; ++i) {
         if(cellType[i] == -1) {
            clearSlot(i);
            cellType[i] = type;
            cellIndex[i] = index;
            return i;
         }
      }

      return -1;
   }

   private static void clearSlot(int cell) {
      cellType[cell] = -1;
      cellIndex[cell] = -1;
      blinkingIn[cell] = false;
      previousLevel[cell] = -1;
   }

   /**
    * Linear search for an exact (type, index) match. A miss returns emptySlot.
    */
   private static int findSlot(int type, int index) {
      for(int i = 0; i < 18; ++i) {
         if(cellType[i] == type && cellIndex[i] == index) {
            return i;
         }
      }

      return emptySlot;
   }

   // Entries are 7 shorts long: two key values followed by five data fields.
   private static int lookupUpgradeValue(int category, int level, int column) {
      // The first record whose two keys match wins. column 0 returns field 2 times 1000, for
      // example 2 becomes 2000. Columns 1 to 4 return fields 3 to 6 as stored. Any other column, or
      // no match, gives -1, which cannot be told apart from a stored -1.
      for(int i = 0; i < upgradeTable.length; i += 7) {
         if(upgradeTable[i] == category && upgradeTable[i + 1] == level) {
            switch(column) {
            case 0:
               return upgradeTable[i + 2] * 1000;
            case 1:
               return upgradeTable[i + 3];
            case 2:
               return upgradeTable[i + 4];
            case 3:
               return upgradeTable[i + 5];
            case 4:
               return upgradeTable[i + 6];
            default:
               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * Matches cursorColumn and cursorRow against the getCellColumn and getCellRow results of each of
    * the 18 slots in turn.
    */
   private static int findCurrentSlot() {
      for(int i = 0; i < 18; ++i) {
         if(cursorColumn == getCellColumn(i) && cursorRow == getCellRow(i)) {
            return i;
         }
      }

      return emptySlot;
   }

   /**
    * A pair is free when its first itemKind entry is -1. Only that first entry receives kind, and
    * the second stays -1 after clearPair.
    */
   private static int allocPair(int kind) {
      for(int i = 0; i < 50; ++i) {
         if(itemKind[i << 1] == -1) {
            clearPair(i);
            itemKind[i << 1] = kind;
            return i;
         }
      }

      return -1;
   }

   private static void clearPair(int pair) {
      for(int i = 0; i < 2; ++i) {
         itemKind[(pair << 1) + i] = -1;
         itemColor[(pair << 1) + i] = -1;
         itemExtra[(pair << 1) + i] = -1;
      }

   }

   /**
    * Two pairs are equal only if both entries agree in all three arrays.
    */
   private static boolean pairsEqual(int pair, int other) {
      for(int i = 0; i < 2; ++i) {
         if(itemKind[(pair << 1) + i] != itemKind[(other << 1) + i] || itemColor[(pair << 1) + i] != itemColor[(other << 1) + i] || itemExtra[(pair << 1) + i] != itemExtra[(other << 1) + i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Gives 0, 1 or 2: the number of entries in the pair whose itemKind is set.
    */
   private static int countPairItems(int pair) {
      int count = 0;

      for(int i = 0; i < 2; ++i) {
         if(itemKind[(pair << 1) + i] != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * The caller chooses the index, so no free-entry search takes place. The entry is reset and
    * given its level, and the same index is returned; allocGate and allocCounter follow the same
    * pattern.
    */
   private static int allocAltar(int altar, int level) {
      resetAltar(altar);
      altarLevel[altar] = level;
      return altar;
   }

   private static void resetAltar(int altar) {
      altarLevel[altar] = -1;
      altarPending[altar] = emptyMarker;
      altarQueued[altar] = emptyMarker;
   }

   private static int allocGate(int gate, int level) {
      resetGate(gate);
      gateLevel[gate] = level;
      return gate;
   }

   private static void resetGate(int gate) {
      gateLevel[gate] = -1;
      gateHeld[gate] = emptyMarker;
      gateColor[gate] = -1;
   }

   private static int allocCounter(int counter, int level) {
      resetCounter(counter);
      counterLevel[counter] = level;
      return counter;
   }

   private static void resetCounter(int counter) {
      counterLevel[counter] = -1;
      counterHeld[counter] = emptyMarker;
      counterExtra[counter] = -1;
   }

   /**
    * Always returns 0.
    */
   private static int allocRefill(int level) {
      refillLevel = level;
      refillUses = 0;
      refilling = false;
      return 0;
   }

   /**
    * Clears the throw and always returns 0, which lets initGameState pass it as a cell index.
    */
   private static int resetThrow() {
      throwStartTime = 0;
      thrownPair = emptyMarker;
      return 0;
   }

   private static boolean hasPlatePair() {
      return platePair != emptyMarker;
   }

   private static int countActiveSlots() {
      int count = 0;

      for(int i = 0; i < 4; ++i) {
         if(cardStep[i] != 0) {
            ++count;
         }
      }

      return count;
   }

   // Fades linearly from 255 down to 0 between the card's start time and its deadline.
   private static int computePatience(int card, int time) {
      if(tutorialActive && tutorialStep <= 21) {
         return 255;
      }

      int alpha;
      if((alpha = 255 - (time - cardStartTime[card] << 8) / (cardDeadline[card] - cardStartTime[card])) < 0) {
         alpha = 0;
      }

      if(alpha > 255) {
         alpha = 255;
      }

      return alpha;
   }

   private static void resetSlotData(int card) {
      cardKind[card] = -1;
      cardStep[card] = 0;
      cardOrderTime[card] = 0;
      cardDeadline[card] = 0;
      cardOrder[card] = emptyMarker;
      cardPayment[card] = 0;
   }

   /**
    * Cards at step 4 or higher are left unchanged. cardKind must already be set, since -1 would
    * index before the cardKindTable record.
    */
   private static void addSlotTime(int card, int count) {
      if(cardStep[card] >= 4) {
         return;
      } else {
         // For example, a duration field of 3 and a count of 2 give a delta of 6000.
         int delta = 1000 * cardKindTable[(cardKind[card] << 3) + 2] * count;
         cardStartTime[card] += delta;
         // The start moves later but never past the current time, which keeps the elapsed time in
         // computePatience from going negative.
         if(cardStartTime[card] > gameTime) {
            cardStartTime[card] = gameTime;
         }

         cardDeadline[card] += delta;
         // Caps the remaining time at five units. With field 3, a deadline at gameTime+12000 plus
         // 6000 is cut back to gameTime+15000.
         int limit = 5 * (1000 * cardKindTable[(cardKind[card] << 3) + 2]);
         if(cardDeadline[card] - gameTime > limit) {
            cardDeadline[card] = gameTime + limit;
         }

      }
   }

   /**
    * Empties every pool before anything reads it, then builds the opening cell and places the cook.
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
         resetAltar(i);
      }

      for(i = 0; i < 3; ++i) {
         resetGate(i);
      }

      for(i = 0; i < 4; ++i) {
         resetSlotData(i);
      }

      for(i = 0; i < 2; ++i) {
         counterExtraLevel[i] = -1;
         counterExtraLevel[i] = -1;
      }

      walkSpeedLevel = 0;
      refillLevel = -1;
      // Since every cell is now free, this always yields slot 0 with type 5 and index 0, and
      // resetThrow also clears the throw.
      int startSlot = allocSlot(5, resetThrow());
      currentSlot = startSlot;
      carriedPair = emptyMarker;
      cookFrame = 180;
      lastInputTime = 0;
      cookFrameTime = gameTime + 5000;
      cookWalking = false;
      // Type 5 makes selectSlot choose target tile 5 and set cookWalking.
      selectSlot(startSlot);
      cookTile = targetTile;
      // The cook's offset is converted to tile units with 18 fractional bits. An offset of 13
      // gives 13*262144/26 = 131072, which is half a tile.
      cookX = iconOffsets[targetTile << 1] * 262144 / TILE_SIZE;
      cookY = iconOffsets[(targetTile << 1) + 1] * 262144 / TILE_SIZE;
      carryingCheck = false;
      idleFrameIndex = 0;
      walkSpeedLevel = 0;
      tryAssignSlot(1, 0);
      tryAssignSlot(2, 0);
      budget = 0;
   }

   // Picks the target tile that matches the selected slot's cell type and index.
   private static void selectSlot(int cell) {
      // The previous active slot is saved before currentSlot changes.
      prevSelection = getActiveSlot();
      currentSlot = cell;
      lastInputTime = gameTime;
      idleFrameIndex = 0;
      cookWalking = true;
      int type = cellType[cell];
      int index = cellIndex[cell];
      switch(type) {
      case 0:
         targetTile = index + 11;
         break;
      case 1:
         if(index == 0) {
            targetTile = 2;
         } else if(index == 1) {
            targetTile = 1;
         } else {
            targetTile = 3;
         }
         break;
      case 2:
         if(index == 0) {
            targetTile = 9;
         } else if(index == 1) {
            targetTile = 10;
         } else {
            targetTile = 8;
         }
         break;
      // Index 0 gives tile 6; any other index gives 7.
      case 3:
         targetTile = 7;
         if(index == 0) {
            targetTile = 6;
         }
         break;
      case 4:
         targetTile = 4;
         break;
      case 5:
         targetTile = 5;
         break;
      case 6:
         targetTile = 0;
         break;
      // Type 7 and unknown types keep the previous target tile. Type 8 also keeps it but clears
      // cookWalking, so getActiveSlot goes back to returning currentSlot.
      case 7:
      default:
         break;
      case 8:
         cookWalking = false;
      }

   }

   private static void closeExpiredMessage() {
      // A negative messageCloseTime, which showMessage sets, switches this timeout off.
      if(messageCloseTime >= 0) {
         if(gameTime >= messageCloseTime) {
            messageKind = -1;
         }

      }
   }

   /**
    * Builds and shows a message box for the given kind, with the chapter band choosing sounds and,
    * for kind 0, the box top. Kinds outside 0 to 4 show an empty box.
    */
   private static void showMessage(int amount, int kind) {
      messageCloseTime = -1;
      messageKind = kind;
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
         text = replaceArg(replaceArg(stringTable[44], label, 1), chapterName, 2);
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
         // For example, baseScore 500, servedCost 120, wasteCost 30 and lostCost 40 give a total of
         // 550.
         int total = baseScore + servedCost - wasteCost - lostCost;
         String rank = stringTable[219 + chapter - 1];
         // Passes the six figures to replaceArg in turn, at positions 1 to 6 of template 41.
         String stats = replaceArg(replaceArg(replaceArg(replaceArg(replaceArg(replaceArg(stringTable[41], (new StringBuffer()).append(lostCost).toString(), 1), (new StringBuffer()).append(servedCost).toString(), 2), (new StringBuffer()).append(wasteCost).toString(), 3), (new StringBuffer()).append(baseScore).toString(), 4), (new StringBuffer()).append(total).toString(), 5), (new StringBuffer()).append(totalScore).toString(), 6);
         text = replaceArg(replaceArg(stringTable[42], rank, 1), stats, 2);
         playSoundEffect(soundB, 1);
      } else if(kind == 2) {
         // Kind 2 matches kind 1 except that its rank string comes from the third per-chapter run.
         String rank = stringTable[267 + chapter - 1];
         int total = baseScore + servedCost - wasteCost - lostCost;
         String stats = replaceArg(replaceArg(replaceArg(replaceArg(replaceArg(replaceArg(stringTable[41], (new StringBuffer()).append(lostCost).toString(), 1), (new StringBuffer()).append(servedCost).toString(), 2), (new StringBuffer()).append(wasteCost).toString(), 3), (new StringBuffer()).append(baseScore).toString(), 4), (new StringBuffer()).append(total).toString(), 5), (new StringBuffer()).append(totalScore).toString(), 6);
         text = replaceArg(replaceArg(stringTable[42], rank, 1), stats, 2);
         playSoundEffect(soundB, 1);
      } else if(kind == 3) {
         text = stringTable[315];
      } else if(kind == 4) {
         text = stringTable[316];
      }

      // The box stretches down to the top of the bottom bar.
      setupTextBox(0, text, boxLeft, boxTop, boxRight - boxLeft, textY - boxTop, 7, 9, anchor, true);
   }

   private static void drawBackground() {
      graphics.setColor(15463419);
      graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
      graphics.setColor(11587578);

      // Draws ruled lines one text line apart, starting 7 pixels below boxY and stopping above
      // the bottom bar.
      for(int y = boxY + 9 - 2; y < 306 - getFontHeight(1024); y += getFontHeight(0)) {
         graphics.drawLine(0, y, SCREEN_W, y);
      }

      graphics.setColor(16761024);
      graphics.drawLine(37, 0, 37, SCREEN_H);

      // Frame 129 is stacked upward every 40 pixels from the bottom bar while y stays above 40.
      for(int y = 306 - getFontHeight(1024); y > 40; y -= 40) {
         drawFrame(129, 0, y, Graphics.BOTTOM | Graphics.LEFT, 0);
      }

      drawFrame(130, 123, 21, Graphics.VCENTER | Graphics.HCENTER, 0);
   }

   /**
    * Adds an action to the queue. Once it holds 20 entries, further actions are dropped without
    * notice.
    */
   private static void addAction(int cell, int arg) {
      if(actionCount >= 20) {
         return;
      }
      actionCells[actionCount] = cell;
      actionArgs[actionCount] = arg;
      actionCount++;
   }

   /**
    * Scans from the newest action back to the oldest. It returns the queue index of the latest -3
    * action on a cell of type 1, 2, 3 or 7, or -1 if there is none.
    */
   private static int findLastTakeAction() {
      for(int i = actionCount - 1; i >= 0; --i) {
         switch(cellType[actionCells[i]]) {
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

   private static int findLastDropAction() {
      for(int i = actionCount - 1; i >= 0; --i) {
         switch(cellType[actionCells[i]]) {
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
    * Replays the queue from oldest to newest, starting from carryingCheck. A type 4 -7 action
    * takes a check mark, and a later type 0 or 5 -6 action hands it over. For example, [4:-7,
    * 0:-6] ends with none carried.
    */
   private static boolean willCarryCheck() {
      boolean carrying = carryingCheck;

      for(int i = 0; i < actionCount; ++i) {
         int cell = actionCells[i];
         if(cellType[cell] == 4 && actionArgs[i] == -7) {
            carrying = true;
         }

         if(carrying && cellType[cell] == 0 && actionArgs[i] == -6) {
            carrying = false;
         }

         if(carrying && cellType[cell] == 5 && actionArgs[i] == -6) {
            carrying = false;
         }
      }

      return carrying;
   }

   /**
    * Starts from refillUses and subtracts one for each type 4 -7 action in the queue, so the result
    * can be negative.
    */
   private static int countRefillUsesLeft() {
      int count = refillUses;

      for(int i = 0; i < actionCount; ++i) {
         if(cellType[actionCells[i]] == 4 && actionArgs[i] == -7) {
            --count;
         }
      }

      return count;
   }

   /**
    * Starts from whether platePair is set. Each type 7 action then overrides it in queue order: -3
    * clears it, and -4 or -5 sets it.
    */
   private static boolean willPlateHoldPair() {
      boolean holding = platePair != emptyMarker;

      for(int i = 0; i < actionCount; ++i) {
         if(cellType[actionCells[i]] == 7) {
            if(actionArgs[i] == -3) {
               holding = false;
            } else if(actionArgs[i] == -4 || actionArgs[i] == -5) {
               holding = true;
            }
         }
      }

      return holding;
   }


/*
 * Paints a game screen with static state from a canvas that can also run as a thread. setScene
 * picks one of four scenes: it sets the sprite ids the scene uses and swaps in that scene's frame
 * set. getCellColumn and getCellRow turn a cell's type and index into small numbers. drawScene
 * builds one frame in layers: the scene's background and ground tiles, then its decorations, then
 * the slots of kinds 4, 1 and 6, then the player. The player's depth order depends on overlap
 * tests. After that come the bottom slots and the timed overlays. setScene has to run before
 * drawScene, because drawScene reads the sprite id fields that only setScene assigns.
 */
/**
 * Every field is static, so all instances share one set of scene, cursor, slot and timing values.
 */

    /**
     * Frame id for the check marks beside the kind-4 slot, and for the item carried while
     * carryingCheck is set.
     */
    private static final int IDX_CHECK = 116;
    /**
     * Frame id drawn on any slot whose index appears in the first actionCount entries of
     * actionCells.
     */
    private static final int IDX_X = 118;

    /**
     * Scans only the first actionCount entries, so stale values beyond that count are ignored.
     * With a count of zero the result is always false.
     */
    private static boolean isQueued(int cell) {
        for (int i = 0; i < actionCount; i++) {
            if (actionCells[i] == cell) {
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
        if (currentScene != newScene) {
            sceneChanged = 1;
            // The next loading frame waits its 400 ms from here, but only on a real change.
            // Calling again with the same scene keeps the old time.
            lastLoadingFrameTime = currentTime;
            if (currentScene >= 0) {
                // All four scene frame sets are released, not just the one that was loaded, and
                // the collector is asked to reclaim them before the new set loads.
                unloadImageGroup(3);
                unloadImageGroup(6);
                unloadImageGroup(4);
                unloadImageGroup(5);
                System.gc();
            }
        }
        // This is stored even for an unknown scene. In that case the default branch leaves the
        // sprite ids as they were and loads no frame set.
        currentScene = newScene;
        switch (newScene) {
            case 0:
                netTimeout    = 330;
                headerIcon    = 331;
                avatarIcon    = 332;
                badgeIcon     = 333;
                plateFrame  = 334;
                bodyIcon      = 336;
                groundFrame        = 335;
                narrowSideFrame       = 339;
                altarStandFrame     = 337;
                // Scene 0 uses frame set 3, scene 1 set 6, scene 2 set 5 and scene 3 set 4. The
                // set is loaded only when the scene changed.
                if (sceneChanged != 0) loadImageGroup(3);
                break;

            case 1:
                netTimeout    = 386;
                headerIcon    = 387;
                avatarIcon    = 388;
                badgeIcon     = 389;
                plateFrame  = 390;
                bodyIcon      = 392;
                groundFrame        = 391;
                narrowSideFrame       = 398;
                altarStandFrame     = 402;
                if (sceneChanged != 0) loadImageGroup(6);
                break;

            case 2:
                netTimeout    = 368;
                headerIcon    = 369;
                avatarIcon    = 370;
                badgeIcon     = 371;
                plateFrame  = 372;
                bodyIcon      = 374;
                groundFrame        = 373;
                narrowSideFrame       = 380;
                altarStandFrame     = 384;
                if (sceneChanged != 0) loadImageGroup(5);
                break;

            case 3:
                netTimeout    = 351;
                headerIcon    = 352;
                avatarIcon    = 353;
                badgeIcon     = 354;
                plateFrame  = 355;
                bodyIcon      = 357;
                groundFrame        = 356;
                narrowSideFrame       = 362;
                altarStandFrame     = 366;
                if (sceneChanged != 0) loadImageGroup(4);
                break;

            default:
                break;
        }
    }

    /**
     * Types 1 and 2 map the same way: index 0 gives 2, index 1 gives 1, and any other index gives
     * 3. Types -1, 8, 9 and any unlisted type give -1.
     */
    private static int getCellColumn(int cell) {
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
    private static int getCellRow(int cell) {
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
        // x of the stage clock: 197 by default, 166 in scene 0.
        int clockX = 276 - 79;
        // -- Sky / background per scene --
        if (currentScene == 0) {
            graphics.setColor(0x85BCC4);
            graphics.fillRect(0, 0, SCREEN_W, 276);
            clockX = 276 - 110;
        } else if (currentScene != 1) {
            if (currentScene == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_W, 103);
                for (int x = 0; x < SCREEN_W; x += TILE_SIZE) {
                    drawFrame(377, x, 40, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
                drawFrame(379, 120, 58, Graphics.BOTTOM | Graphics.RIGHT, 0);
                drawFrame(379, 120, 58, Graphics.TOP | Graphics.RIGHT, 5);
                drawFrame(379, 120, 58, Graphics.BOTTOM | Graphics.LEFT, 4);
                drawFrame(379, 120, 58, Graphics.TOP | Graphics.LEFT, 2);
                drawFrame(378, 120, 58, Graphics.BOTTOM | Graphics.HCENTER, 0);
            } else {
                fillGradient(0, 0, SCREEN_W, 103, 0, 262325, 24);
                for (int x = -64; x < 240; x += 84) {
                    drawFrame(360, x, 99, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
                for (int x = -88; x < 240; x += 84) {
                    drawFrame(361, x, 59, Graphics.BOTTOM | Graphics.LEFT, 0);
                }
            }
        } else {
            fillGradient(0, 0, SCREEN_W, 57, 6086635, 13301240, 8);
            // Sprites drift slowly across a 579px wide strip
            int cycle = 240 * 579;
            // The cycle is 138960 long, so x moves one pixel every 240 units of gameTime. At
            // gameTime 2400, x is 579*2400/138960 = 10. The product stays under 81 million and
            // fits in an int.
            int x = 579 * (gameTime % cycle) / cycle;
            drawFrame(397, x % 579, 46, Graphics.BOTTOM | Graphics.RIGHT, 0);
            // The gaps 61, 122, 91 and 122 add up to 396, so all five sprites fit inside one 579
            // wide strip. Each one wraps on its own through % 579.
            x += 61;
            drawFrame(397, x % 579, 48, Graphics.BOTTOM | Graphics.RIGHT, 0);
            x += 122;
            drawFrame(397, x % 579, 46, Graphics.BOTTOM | Graphics.RIGHT, 0);
            x += 91;
            drawFrame(397, x % 579, 44, Graphics.BOTTOM | Graphics.RIGHT, 0);
            x += 122;
            drawFrame(397, x % 579, 46, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
        // -- Ground tiles, shifted per row (down, then back up) --
        int rowStartX   = 59;
        int dy      = 7;
        int sprW    = getImageWidth(groundFrame);
        int sprH    = getImageHeight(groundFrame);
        if (currentScene == 3) dy = 5;
        // Scene 1 starts the first row at the frame width minus 10. Every other scene starts at
        // 59.
        if (currentScene == 1) rowStartX = sprW - 10;
        int y;
        // Each row is filled leftward from rowStartX to 0, and each next row starts dy further
        // right. With a frame height of 20, the rows sit at 103, 123 and on to 263, and the loop
        // ends with y at 283.
        for (y = 103; y < 276; y += sprH) {
            for (int x = rowStartX; x >= 0; x -= sprW) {
                drawFrame(groundFrame, x, y, Graphics.TOP | Graphics.RIGHT, 0);
            }
            rowStartX += dy;
        }
        // This undoes the last step so the second pass starts from the last row's start. In the
        // example above, 59 + 9*7 - 7 = 115.
        rowStartX -= dy;
        int secondRowY = 103 + getImageHeight(groundFrame);
        // The second pass walks y back up from where the first pass stopped, to one frame height
        // below 103. It fills rightward to 240 and moves the start back by dy per row.
        for (; y >= secondRowY; y -= sprH) {
            for (int x = rowStartX; x < 240; x += sprW) {
                drawFrame(groundFrame, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            rowStartX -= dy;
        }
        drawFrame(bodyIcon, 64, 103, Graphics.TOP | Graphics.LEFT, 0);
        drawCursorSides(true, false);
        drawCursorSides(true, true);
        // -- Scene decorations --
        if (currentScene == 0) {
            drawGradientBands(214, 0, 32, 197, 8764612, 7973553, 8);
            graphics.setColor(7908018);
            graphics.drawLine(208, 0, 208, 103);
            for (int x = 208; x >= 0; x -= 38) {
                drawFrame(345, x, 103, Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
            drawFrame(344, -14, 48, Graphics.TOP | Graphics.LEFT, 0);
            int rowX = -12;
            for (int rowY = 103; rowY < 247; rowY += 23) {
                drawFrame(343, rowX, rowY, Graphics.TOP | Graphics.LEFT, 0);
                rowX += 6;
            }
            drawFrame(347, 30, 60, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawFrame(349, 88, 30, Graphics.VCENTER | Graphics.LEFT, 0);
            drawFrame(349, 125, 34, Graphics.VCENTER | Graphics.LEFT, 0);
            drawFrame(350, 210, 55, Graphics.TOP | Graphics.LEFT, 0);
            drawFrame(348, 6, 43, Graphics.BOTTOM | Graphics.HCENTER, 0);
        } else if (currentScene == 1) {
            drawFrame(394, -14, 103, Graphics.BOTTOM | Graphics.LEFT, 0);
            for (int x = 27; x < 240; x += 35) {
                drawFrame(395, x, 103, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
            int rowX = -12;
            for (int rowY = 103; rowY < 247; rowY += 23) {
                drawFrame(393, rowX, rowY, Graphics.TOP | Graphics.LEFT, 0);
                rowX += 6;
            }
        } else if (currentScene == 2) {
            drawFrame(375, 26, 107, Graphics.BOTTOM | Graphics.LEFT, 0);
            for (int x = 51; x < 240; x += 40) {
                drawFrame(376, x, 107, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        } else {
            drawFrame(358, 20, 107, Graphics.BOTTOM | Graphics.LEFT, 0);
            for (int x = 37; x < 240; x += 11) {
                drawFrame(359, x, 107, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }
        drawFrame(avatarIcon, 183, 94, Graphics.TOP | Graphics.LEFT, 0);

        // -- Slot of kind 4 --
        int stationCell;
        // Drawn only when a kind-4 slot exists and isBlinkedOut reports false. While showsPrevious
        // holds, the sprite is that of previousLevel, otherwise that of refillLevel.
        if ((stationCell = findSlot(4, 0)) != emptySlot && !isBlinkedOut(stationCell)) {
            int unitSprite;
            drawFrame(unitSprite = lookupUpgradeValue(4, showsPrevious(stationCell) ? previousLevel[stationCell] : refillLevel, 4),
                    186, 78, Graphics.TOP | Graphics.LEFT, 0);
            if (refilling) {
                // Progress is a fraction scaled to 256: halfway through the
                // refillStartTime..refillEndTime window gives 128.
                drawProgressBar(185, 73, ((gameTime - refillStartTime) << 8) / (refillEndTime - refillStartTime));
            }
            if (stationCell == findCurrentSlot()) {
                // Values of 12 and above mean nothing is drawn for that sparkle.
                if (sparkleFrameA < 12) drawFrame(8 + sparkleFrameA, 189, 80, Graphics.VCENTER | Graphics.HCENTER, 0);
                if (sparkleFrameB < 12) drawFrame(8 + sparkleFrameB, 207, 92, Graphics.VCENTER | Graphics.HCENTER, 0);
                drawCursorTop();
            }
            if (refillUses > 0) {
                int elapsed;
                // From 2200 after refillEndTime, every mark sits in its final place in two columns:
                // (198,98), (183,98), (202,106), (187,106) and so on. Even indexes step left by
                // 15, and odd indexes start a new row 8 lower.
                if ((elapsed = gameTime - refillEndTime) >= 2200) {
                    int markX = 198;
                    int markY = 98;
                    for (int i = 0; i < refillUses; i++) {
                        drawFrame(IDX_CHECK, markX, markY, Graphics.TOP | Graphics.LEFT, 0);
                        if ((i & 1) == 0) {
                            markX -= 15;
                        } else {
                            markX = 202;
                            markY += 8;
                        }
                    }
                } else {
                    drawFrame(83 + refillLevel, 186 + getImageWidth(unitSprite), 83, Graphics.TOP | Graphics.RIGHT, 0);
                    if (elapsed > 1000) {
                        // Marks fly one by one to their place, 300ms each
                        elapsed -= 1000;
                        // The number of marks comes from the time, not from refillUses: one more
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
                            drawFrame(IDX_CHECK, markX, markY, Graphics.TOP | Graphics.LEFT, 0);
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
            if (isQueued(stationCell)) drawFrame(IDX_X, 200, 85, Graphics.VCENTER | Graphics.HCENTER, 0);
            if (stationCell == findCurrentSlot()) drawCursorBottom();
        }
        // The frame 90 beside the avatar and the badge use per-scene offsets: scene 2 shifts right
        // by 1, and scene 3 shifts left by 2 with the badge at 188.
        if (currentScene == 2) {
            drawFrame(90, 183 + getImageWidth(avatarIcon) + 1, 94 + getImageHeight(avatarIcon), Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawFrame(badgeIcon, 189, 137, Graphics.TOP | Graphics.LEFT, 0);
        } else if (currentScene == 3) {
            drawFrame(90, 183 + getImageWidth(avatarIcon) - 2, 94 + getImageHeight(avatarIcon), Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawFrame(badgeIcon, 188, 137, Graphics.TOP | Graphics.LEFT, 0);
        } else {
            drawFrame(90, 183 + getImageWidth(avatarIcon), 94 + getImageHeight(avatarIcon), Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawFrame(badgeIcon, 195, 137, Graphics.TOP | Graphics.LEFT, 0);
        }

        // -- Altar slots (kind 1): stands and units --
        for (int i = 0; i < 3; i++) {
            int cell;
            if ((cell = findSlot(1, i)) != emptySlot && !isBlinkedOut(cell)) {
                int unit = showsPrevious(cell) ? previousLevel[cell] : altarLevel[i];
                int tx = 64;
                if (i == 0) {
                    tx += 39;
                } else if (i == 2) {
                    tx += 78;
                }
                int unitSprite = lookupUpgradeValue(1, unit, 4);
                drawFrame(altarStandFrame, tx + 1, 119, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawFrame(altarStandFrame + 1, tx + 10, 131, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawFrame(unitSprite, tx, 131, Graphics.BOTTOM | Graphics.LEFT, 0);
                // The bar runs from altarStartTime to altarNextTime, with the same 0 to 256 scale
                // as the kind-4 bar.
                if (isAltarBusy(i))
                    drawProgressBar(tx + 6, 67,
                            ((gameTime - altarStartTime[i]) << 8)
                                    / (altarNextTime[i] - altarStartTime[i]));
            }
        }
        // -- Altar slots: markers and pending cards --
        for (int i = 0; i < 3; i++) {
            int cell;
            if ((cell = findSlot(1, i)) != emptySlot && !isBlinkedOut(cell)) {
                int tx = 64;
                if (i == 0) {
                    tx += 39;
                } else if (i == 2) {
                    tx += 78;
                }

                if (cell == findCurrentSlot()) {
                    if (sparkleFrameA < 12) drawFrame(8 + sparkleFrameA, tx + 4, 68, Graphics.VCENTER | Graphics.HCENTER, 0);
                    if (sparkleFrameB < 12) drawFrame(8 + sparkleFrameB, tx + 37, 95, Graphics.VCENTER | Graphics.HCENTER, 0);

                    drawCursorTop();
                }

                if (altarPending[i] != emptyMarker) {
                    // Lift animation for 500ms after the item is ready
                    if (gameTime >= altarNextTime[i]
                            && gameTime < altarNextTime[i] + 500) {
                        // Over the 500 after the card is ready, it drops from 8 above its rest
                        // spot and 2 to the left of it. At 250 in, liftY = -4 and liftX = -1.
                        int liftY = -8 + 8 * (gameTime - altarNextTime[i]) / 500;
                        int liftX = -2 + 2 * (gameTime - altarNextTime[i]) / 500;
                        drawDish(altarPending[i], tx + 22 + liftX, liftY + 110,
                                false, -1, false);
                        drawFrame(74 + altarLevel[i], tx + 4, 75, Graphics.TOP | Graphics.LEFT, 0);
                    } else {
                        drawDish(altarPending[i], tx + 22, 110, false, -1, false);
                    }
                }

                if (isQueued(cell)) drawFrame(IDX_X, tx + 18 + 2 + 1, 91, Graphics.VCENTER | Graphics.HCENTER, 0);

                if (cell == findCurrentSlot()) drawCursorBottom();
            }
        }

        // Scene 2 places this sprite 4 pixels further right than the other scenes.
        if (currentScene == 2)
            drawFrame(netTimeout, 34, 94, Graphics.TOP | Graphics.LEFT, 0);
        else drawFrame(netTimeout, 30, 94, Graphics.TOP | Graphics.LEFT, 0);
        // -- Slot of kind 6 --
        if ((stationCell = findSlot(6, 0)) != emptySlot && !isBlinkedOut(stationCell)) {
            if (stationCell == findCurrentSlot()) drawCursorTop();

            drawFrame(91, 34, 74, Graphics.TOP | Graphics.LEFT, 0);
            if (rushActive) {
                // Cycles through four frames, 92 to 95, changing every 200.
                drawFrame(92 + gameTime % 800 / 200, 40, 86, Graphics.TOP | Graphics.LEFT, 0);
            }

            if (isQueued(stationCell)) {
                drawFrame(IDX_X, 48, 84, Graphics.VCENTER | Graphics.HCENTER, 0);
            }

            if (stationCell == findCurrentSlot()) {
                if (sparkleFrameA < 12) drawFrame(8 + sparkleFrameA, 37, 81, Graphics.VCENTER | Graphics.HCENTER, 0);
                if (sparkleFrameB < 12) drawFrame(8 + sparkleFrameB, 55, 98, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }

        // -- Player: drawn behind or in front of the plate --
        boolean overlap = false;
        // Fixed-point cook position to pixels: a value of 1<<18 gives 26 pixels right of 120.
        int checkX = 120 + (cookX * 26 >> 18);
        // The test needs the player's 23 pixel span to meet the plate's columns from
        // 119 on, and the player's point at cy+69 to sit above 140 plus half the sprite's height.
        // Only then is drawPlate moved after the player.
        if (checkX + 23 >= 119 && checkX < 119 + getImageWidth(plateFrame)
                && 138 + (cookY * 26 >> 18) + 69 < 140 + (getImageHeight(plateFrame) >> 1)) {
            overlap = true;
        }
        boolean countersInFront = false;
        // On tile 5 while the cook stands still, the counters and the throw are drawn after the
        // player rather than before.
        if (cookTile == 5 && !cookWalking) countersInFront = true;
        if (!countersInFront) {
            drawCounters();
            drawThrow();
        }
        if (!overlap) drawPlate();

        int cx = 120 + (cookX * 26 >> 18);
        int cy = 138 + (cookY * 26 >> 18);
        // If the stack's row top is above the player's foot line (cy+34), the selectors are drawn
        // now, behind the player. The same topDrawn and bottomDrawn flags are checked again after
        // the player is drawn.
        if (cursorRow < 4 && cursorColumn >= 1) {
            int rowTop = 88 + cursorRow * 26;
            if (rowTop < cy + 34) {
                if (!topDrawn) {
                    drawCursorSides(false, false);
                    drawCursorTop();
                }
                if (rowTop + 26 < cy + 34 && !bottomDrawn) {
                    drawCursorSides(false, true);
                    drawCursorBottom();
                }
            }
        }

        int frame = cookFrame;
        // Frames facing away: the held item is drawn behind the body
        boolean itemBehind = false;
        if (frame >= 190 && frame <= 193 || frame >= 198 && frame <= 201) {
            itemBehind = true;
        }
        int cookDrawX = cx + 11 - (getImageWidth(frame) >> 1);
        int heldX;
        int heldY;
        // Where the held item sits relative to the body frame: (22,22) for 198-201, (20,26) for
        // 194-197, and (-3,26) for all others.
        if (frame >= 198 && frame <= 201) {
            heldX = 22;
            heldY = 22;
        } else if (frame >= 194 && frame <= 197) {
            heldX = 20;
            heldY = 26;
        } else {
            heldX = -3;
            heldY = 26;
        }

        if (carryingCheck) {
            // The carried check mark moves 2 pixels toward the body on either side.
            if (heldX < 0) {
                heldX += 2;
            } else {
                heldX -= 2;
            }
            if (itemBehind) drawFrame(IDX_CHECK, cookDrawX + heldX, cy + heldY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            // Carrying frames are the walking frame plus 16, for example 182 becomes 198. Frame
            // 180 maps to 189 instead. itemBehind was set from the frame before this change.
            if (frame == 180) {
                frame = 189;
            } else {
                frame += 16;
            }
            drawFrame(frame, cookDrawX, cy, Graphics.TOP | Graphics.LEFT, 0);
            if (!itemBehind) drawFrame(IDX_CHECK, cookDrawX + heldX, cy + heldY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        } else if (carriedPair != emptyMarker) {
            if (itemBehind) drawDish(carriedPair, cookDrawX + heldX, cy + heldY, false, -1, true);
            if (frame == 180) {
                frame = 189;
            } else {
                frame += 16;
            }
            drawFrame(frame, cookDrawX, cy, Graphics.TOP | Graphics.LEFT, 0);
            if (!itemBehind) drawDish(carriedPair, cookDrawX + heldX, cy + heldY, false, -1, true);
        } else {
            drawFrame(frame, cookDrawX, cy, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (countersInFront) {
            drawCounters();
            drawThrow();
        }
        if (overlap) {
            drawPlate();
        }

        // The bottom slots come after the player, so they always cover it.
        drawFrame(headerIcon, 49, 197, Graphics.TOP | Graphics.LEFT, 0);
        // -- Bottom slots (kind 2) --
        for (int i = 0; i < 3; i++) {
            int cell;
            if ((cell = findSlot(2, i)) != emptySlot
                    && !isBlinkedOut(cell)) {
                int unit = showsPrevious(cell) ? previousLevel[cell] : gateLevel[i];
                // Bottom slot i=1 sits at 87, i=0 at 131 and i=2 at 175.
                int tx = 87;
                if (i == 0) {
                    tx += 44;
                } else if (i == 2) {
                    tx += 88;
                }

                int unitSprite;
                drawFrame(unitSprite = lookupUpgradeValue(2, unit, 4), tx, 198, Graphics.TOP | Graphics.LEFT, 0);

                if (cell == findCurrentSlot()) {
                    // The bonus frames show only when the slot holds no card.
                    if (gateHeld[i] == emptyMarker) {
                        if (sparkleFrameA < 12) drawFrame(8 + sparkleFrameA, tx + 5, 210, Graphics.VCENTER | Graphics.HCENTER, 0);
                        if (sparkleFrameB < 12) drawFrame(8 + sparkleFrameB, tx + 30, 218, Graphics.VCENTER | Graphics.HCENTER, 0);
                    }

                    drawCursorTop();
                }

                if (gateHeld[i] != emptyMarker) {
                    drawDish(gateHeld[i], tx + 23, 219, false, -1, false);
                }

                if (isGateBusy(i)) {
                    drawProgressBar(tx + 10, 222,
                            ((gameTime - gateStartTime[i]) << 8)
                                    / (gateEndTime[i] - gateStartTime[i]));
                }

                // Flames: ramp up, steady loop, then die out after the end time
                if (isGateBusy(i)
                        || (gateHeld[i] != emptyMarker
                                && gameTime - gateEndTime[i] < 500)) {
                    int color = gateColor[i];
                    int flameX = tx + getImageWidth(unitSprite) - 1;
                    int flameY = 198 + (getImageHeight(unitSprite) << 1) / 3;

                    int elapsed = gameTime - gateStartTime[i];
                    int elapsed2 = gameTime - gateEndTime[i];
                    int flameFrame;
                    // The ramp is checked first: frames 0 to 4 over the first 500. After the end
                    // time it falls back, for example elapsed2 120 gives (500-120)/100 = 3.
                    // Between the two it alternates frames 5 and 6 every 200.
                    if (elapsed >= 0 && elapsed < 500) {
                        flameFrame = elapsed / 100;
                    } else if (elapsed2 >= 0 && elapsed2 < 500) {
                        flameFrame = (500 - elapsed2) / 100;
                    } else {
                        flameFrame = 5 + (elapsed + 100) % 400 / 200;
                    }

                    drawFrame(96 + flameFrame, flameX, flameY, Graphics.BOTTOM | Graphics.RIGHT, 0);

                    // The extra effect shows only after the ramp and before the end time. Each
                    // gateColor owns two blinking frames, for example colour 1 gives 105 and 106.
                    if (elapsed > 500 && elapsed2 <= 0) {
                        drawFrame(103 + color * 2 + elapsed % 400 / 200, flameX - 23,
                                flameY - 26, Graphics.TOP | Graphics.HCENTER, 0);
                    }
                }

                if (isQueued(cell))
                    drawFrame(IDX_X, tx + 22 + 2, 206, Graphics.VCENTER | Graphics.HCENTER, 0);

                if (cell == findCurrentSlot()) drawCursorBottom();
            }
        }

        if (!topDrawn) {
            boolean skipTop = false;
            int cell;
            // The top selector is held back when the current slot is a type-0 cell whose row
            // isRowActive reports as active.
            if ((cell = findCurrentSlot()) != emptySlot
                    && cellType[cell] == 0
                    && isRowActive(cellIndex[cell])) skipTop = true;
            if (!skipTop) {
                drawCursorSides(false, false);
                drawCursorTop();
            }
        }

        if (!bottomDrawn) {
            drawCursorSides(false, true);
            drawCursorBottom();
        }

        // -- Overlays: title banner, gauge and timed prompt --
        if (!tutorialActive) {
            boolean promptShown = false;
            if (targetReachedTime >= 0 && gameTime < targetReachedTime + 3000) {
                promptShown = true;
            }

            // When stageTime >= stageLength, stageLength - stageTime is zero or negative. Above
            // -1000 it moves the gauge up to 39 pixels, for example -500 gives -20.
            if (stageTime >= stageLength) {
                int bannerOffset = 0;
                if (stageLength - stageTime > -1000) {
                    drawStageClock(clockX, (stageLength - stageTime) * 40 / 1000);
                } else if (!promptShown) {
                    int h = getFontHeight(1024) + 8;
                    // The banner for string 67 slides down as the difference runs from -1000 to
                    // -2000. At -1000 it is hidden by its full height h, at -1500 with h 20 it is
                    // hidden by 10, and from -2000 on it shows in full.
                    if (stageLength - stageTime > -2000) {
                        bannerOffset = (2000 + (stageLength - stageTime)) * h / 1000;
                    }
                    int w = textWidth(1024, stringTable[67]);
                    int rx = 120 - (w >> 1);
                    int ry = 4 - bannerOffset;

                    graphics.setColor(16767557);
                    graphics.fillRect(rx - 3, -bannerOffset, w + 6, h);
                    graphics.setColor(8388608);
                    graphics.drawRect(rx - 3, -bannerOffset, w + 6, h - 1);

                    outlineColor = 16764960;
                    graphics.setColor(8388608);
                    drawText(1024, stringTable[67], rx, ry, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int gaugeOffset = 0;
                // Below 1000 the gauge is pulled up: stageTime 250 gives -(750*40)/1000 = -30.
                // From 1000 on the offset is zero.
                if (stageTime < 1000) {
                    gaugeOffset = -((1000 - stageTime) * 40) / 1000;
                }
                drawStageClock(clockX, gaugeOffset);
            }

            if (promptShown) {
                int firstWidth = textWidth(1024, stringTable[318]);
                int secondWidth = textWidth(1024, stringTable[319]);
                // The box is 5/4 the width of the wider of strings 318 and 319, and two font lines
                // tall.
                int boxW = firstWidth >= secondWidth ? firstWidth : secondWidth;

                int boxH = 2 * getFontHeight(1024);
                drawDialogBox(120, boxH >> 1, boxW * 5 / 4, boxH);

                outlineColor = 16776192;
                graphics.setColor(1014754);
                drawText(1024, stringTable[318], 120, 0, Graphics.TOP | Graphics.HCENTER);
                drawText(1024, stringTable[319], 120, getFontHeight(1024), Graphics.TOP | Graphics.HCENTER);

                int w = textWidth(1024, stringTable[319]);
                // Frame 120 is drawn on both sides of the second line, 4 pixels beyond its half
                // width from x 120.
                drawFrame(120, 120 - w / 2 - 4, getFontHeight(0), Graphics.TOP | Graphics.RIGHT, 0);
                drawFrame(120, 120 + w / 2 + 4, getFontHeight(0), Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

/*
 * Draws the playing field of a MIDP GameCanvas kitchen game: a cursor frame around a grid cell,
 * customer lanes with order bubbles, a plate, two counters, a thrown dish, progress bars and
 * gradient fills. Every position comes from one cell formula, where x is 23 + row*6 + row*col/2 +
 * col*39 and y is 88 + row*26. All methods read shared static state: gameTime, cursorRow and
 * cursorColumn, the per-slot arrays and graphics. Station drawers draw the top of the cursor before
 * an object's contents and the bottom after them, and set topDrawn and bottomDrawn to
 * record this. isVisible changes state as well as answering: once the blink ends, it clears the
 * slot's blinkingIn entry and spawns particles.
 */

    /**
     * Draws the left and right edges of the cursor for the selected cell. Each cell has a style:
     * style 1 covers columns 1..3 in rows 0, 1 and 3, columns 1 and 3 in row 2, and column 2 of
     * row 2 on a narrow call. Every other cell is style 2. A narrow call draws only style 1 with
     * narrowSideFrame frames, and a wide call only style 2 with sprites 140..143. For example, the
     * plate cell (row 2, col 2) is style 2 on a wide call, which drawPlate uses.
     */
    private static void drawCursorSides(boolean narrow, boolean bottom) {
        if (tutorialActive && tutorialTextShown) {
            return;
        }
        // Top-left corner of the cell; for row 2, col 2 this is 23+12+2+78 = 115 and 88+52 = 140,
        // which matches the plate image at 119,140.
        int x = 23 + cursorRow * 6 + cursorRow * cursorColumn / 2 + cursorColumn * 39;
        int y = 88 + cursorRow * 26;
        int style;
        if (cursorColumn >= 1 && cursorColumn <= 3) {
            if (cursorRow != 3 && cursorRow != 1 && cursorRow != 0) {
                if (cursorRow == 2) {
                    if (cursorColumn == 2) {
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
        int cell = findCurrentSlot();
        int slotType = cell >= 0 ? cellType[cell] : -1;
        // Selected slots of types 2, 3 and 4 get no side edges; with no selection slotType is -1,
        // so the edges are drawn.
        if (slotType != 2 && slotType != 4 && slotType != 3) {
            // Style 2 edges sit 2 px down and 1 px left; style 1 edges sit 17 px down. In both
            // styles the right edge is 42 px to the right, anchored on its right side.
            int offsetY = style == 2 ? 2 : 17;
            int offsetX = 0;
            if (style == 2) {
                offsetX = -1;
            }
            if (!bottom) {
                // Row 1, column 4 gets no top side edges, but a bottom call still draws them
                // there.
                if (cursorRow != 1 || cursorColumn != 4) {
                    if (style == 1) {
                        drawFrame(narrowSideFrame, x + offsetX - cursorBounce, y + offsetY - cursorBounce, Graphics.TOP | Graphics.LEFT, 0);
                        drawFrame(narrowSideFrame + 1, x + offsetX + cursorBounce + 42, y + offsetY - cursorBounce, Graphics.TOP | Graphics.RIGHT, 0);
                        return;
                    }
                    drawFrame(140, x + offsetX - cursorBounce, y + offsetY - cursorBounce, Graphics.TOP | Graphics.LEFT, 0);
                    drawFrame(141, x + offsetX + cursorBounce + 42, y + offsetY - cursorBounce, Graphics.TOP | Graphics.RIGHT, 0);
                }
                return;
            }
            // The bottom edges use the top-left of the row below, which is this cell's bottom
            // edge, and are anchored at the bottom so they grow upward.
            int belowX = 23 + (cursorRow + 1) * 6 + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 39;
            int belowY = 88 + (cursorRow + 1) * 26;
            if (style == 1) {
                drawFrame(narrowSideFrame + 2, belowX + offsetX - cursorBounce - 1, belowY + offsetY + cursorBounce, Graphics.BOTTOM | Graphics.LEFT, 0);
                drawFrame(narrowSideFrame + 3, belowX + offsetX + cursorBounce + 42, belowY + offsetY + cursorBounce, Graphics.BOTTOM | Graphics.RIGHT, 0);
                return;
            }
            drawFrame(142, belowX + offsetX - cursorBounce, belowY + offsetY + cursorBounce, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawFrame(143, belowX + offsetX + cursorBounce + 42, belowY + offsetY + cursorBounce, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
    }

    private static void drawCursorTop() {
        if (tutorialActive && tutorialTextShown) {
            return;
        }
        drawCursorTopCorners(true);
    }

    private static void drawCursorTopCorners(boolean withPointer) {
        if (tutorialActive && tutorialTextShown) {
            return;
        }
        // The right corner uses the left x of the next column, so the frame spans exactly one
        // cell; the bounce moves both corners outward and up.
        drawFrame(136, 23 + cursorRow * 6 + cursorRow * cursorColumn / 2 + cursorColumn * 39 - cursorBounce, 88 + cursorRow * 26 - cursorBounce, Graphics.TOP | Graphics.LEFT, 0);
        drawFrame(137, 23 + cursorRow * 6 + cursorRow * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 39 + cursorBounce, 88 + cursorRow * 26 - cursorBounce, Graphics.TOP | Graphics.RIGHT, 0);
        if (withPointer) {
            drawPointer();
        }
        topDrawn = true;
    }

    private static void drawCursorBottom() {
        if (tutorialActive && tutorialTextShown) {
            return;
        }
        // Same horizontal span as the top corners, but taken at row+1 and moved downward by the
        // bounce.
        drawFrame(138, 23 + (cursorRow + 1) * 6 + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 39 - cursorBounce, 88 + (cursorRow + 1) * 26 + cursorBounce, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawFrame(139, 23 + (cursorRow + 1) * 6 + (cursorRow + 1) * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 39 + cursorBounce, 88 + (cursorRow + 1) * 26 + cursorBounce, Graphics.BOTTOM | Graphics.RIGHT, 0);
        bottomDrawn = true;
    }

    private static void drawPointer() {
        if (tutorialActive && tutorialTextShown) {
            return;
        }
        int offsetX = 12;
        int offsetY = 8;
        // In column 0 the pointer moves to 4,-8 from the cell corner instead of 12,8, so it sits
        // above the cell.
        if (cursorColumn == 0) {
            offsetX -= 8;
            offsetY -= 16;
        }
        drawFrame(125, 23 + cursorRow * 6 + cursorRow * cursorColumn / 2 + cursorColumn * 39 + offsetX, 88 + cursorRow * 26 + offsetY, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    // Blinks a newly appearing slot; once the blink is over, bursts particles and shows it for good.
    private static boolean isVisible(int slot) {
        if (!blinkingIn[slot]) {
            return true;
        }
        // stageTime is global, so slots that start appearing at different moments still blink in
        // step.
        int time = stageTime;
        // When frames are slow (frameStep above 150), the first two seconds simply alternate
        // on frame parity instead of using the timed windows below.
        if (frameStep > 150 && stageTime < 2000) {
            return paintCount % 2 == 0;
        }
        if (time < 1000) {
            // First phase: shown only in 250..500 and 750..1000, which is two slow flashes.
            return time > 250 && time < 500 || time > 750 && time < 1000;
        }
        if (stageTime < 2000) {
            time -= 1000;
            // Second phase: the period is halved, so the slot shows in the second half of each
            // 250-unit block.
            return time > 125 && time < 250 || time > 375 && time < 500 || time > 625 && time < 750 || time > 875 && time < 1000;
        }
        if (stageTime < 3000) {
            // Third phase: toggles every 100 units, so it is shown for 100..199, 300..399 and so
            // on.
            return stageTime / 100 % 2 == 1;
        }
        // Clearing the flag makes every later call return true at the top, so the particle burst
        // runs only once. isBlinkedOut and showsPrevious call this method, so whichever drawing
        // check runs first after 3000 triggers the burst.
        blinkingIn[slot] = false;
        int centerX = 23 + getCellRow(slot) * 6 + getCellRow(slot) * getCellColumn(slot) / 2 + getCellColumn(slot) * 39 + 19;
        int centerY = 88 + getCellRow(slot) * 26 + 13;
        for (int n = 0; n < 10; n++) {
            // Picks a speed, splits it into an across part and an along part with Pythagoras
            // (along is halved, across is scaled by 8), then picks the two signs from bits 1 and 0
            // of a single random value.
            int speed = 80 + randomPositive() % 60;
            int across = randomPositive() % speed;
            int along = fixedSqrt(speed * speed - across * across) >> 1;
            int vx = across << 3;
            int signs;
            if (((signs = randomPositive()) & 2) == 0) {
                vx = -vx;
            }
            if ((signs & 1) == 0) {
                along = -along;
            }
            spawnSparkle(centerX, centerY, vx, along, 3000, 8);
        }
        return true;
    }

    private static boolean isBlinkedOut(int slot) {
        // The check short-circuits, so isVisible is reached only for blinkingIn slots that have no
        // previous image.
        return previousLevel[slot] == -1 && blinkingIn[slot] && !isVisible(slot);
    }

    private static boolean showsPrevious(int slot) {
        // Here the slot is not hidden during blink-off frames; it shows its previousLevel image
        // instead.
        return blinkingIn[slot] && previousLevel[slot] != -1 && !isVisible(slot);
    }

    /**
     * True while the lane holds a customer; drawLanes then draws the cursor top over its cell.
     */
    private static boolean isRowActive(int lane) {
        return cardStep[lane] != 0;
    }

    private static void drawLanes() {
        int selectedLane = -1;
        // Lane 3 maps to grid row 2 and lane 0 to row 5, so going from 3 down to 0 draws top to
        // bottom and lower customers overlap the ones above them.
        for (int lane = 3; lane >= 0; lane--) {
            int slot;
            if ((slot = findSlot(0, lane)) != emptySlot) {
                if (cardStep[lane] != 0) {
                    // The customer is placed from the top-left of grid row 5-lane, column 0.
                    int laneX = 23 + (5 - lane) * 6;
                    int laneY = 88 + (5 - lane) * 26;
                    if (cardStep[lane] != 5 && cardStep[lane] != 6) {
                        int baseY = laneY - 12;
                        int baseX = laneX - 8;
                        int sprite;
                        // When the type has no sprite, the search moves to the next type, wraps
                        // after 39 to 0, and skips the swaying types 24..27.
                        if ((sprite = cardKindTable[(cardKind[lane] << 3) + 7]) == -1) {
                            int type = cardKind[lane];
                            // take the next type that has its own sprite, skipping 24..27
                            while (cardKindTable[(type << 3) + 7] == -1 || type >= 24 && type <= 27) {
                                if (++type > 39) {
                                    type = 0;
                                }
                            }
                            sprite = cardKindTable[(type << 3) + 7];
                        }
                        // A customer whose patience has almost run out (below 24) in a state below
                        // 4 uses the sprite two further on; state 2 uses the next sprite.
                        if (computePatience(lane, gameTime) < 24 && cardStep[lane] < 4) {
                            sprite += 2;
                        } else if (cardStep[lane] == 2) {
                            sprite++;
                        }
                        int drawY = baseY - getImageHeight(sprite) / 2;
                        int drawX;
                        // The sprite is right-aligned to baseX and pushed back to 0 if it would
                        // start off-screen.
                        if ((drawX = baseX - getImageWidth(sprite)) < 0) {
                            drawX = 0;
                        }
                        if (cardKind[lane] >= 24 && cardKind[lane] <= 27) {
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
                        drawFrame(sprite, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    if (slot == findCurrentSlot()) {
                        // The pointer is left out whenever the bubble is visible, because
                        // drawBubble draws its own pointer.
                        drawCursorTopCorners(!showsBubble(lane));
                    }
                    if (cardStep[lane] != 6) {
                        // Midpoint of the cell one row above the lane row. For lane 0 (row 4):
                        // left is 47 and top is 192, so midX = 47 + (41>>1) = 67 and midY = 205.
                        int left = 23 + (5 - lane - 1) * 6;
                        int top;
                        int midY = (top = 88 + (5 - lane - 1) * 26) + (88 + (5 - lane) * 26 - top >> 1);
                        int midX = left + (23 + (5 - lane - 1) * 6 + (5 - lane - 1) / 2 + 39 - left >> 1);
                        if (cardStep[lane] == 4) {
                            // A served dish is shown until 1000 units before the lane's end time,
                            // then sprite 124 replaces it.
                            if (cardDeadline[lane] - gameTime > 1000) {
                                drawDish(cardOrder[lane], midX + 5, midY + 15, false, -1, false);
                            } else {
                                drawFrame(124, midX + 5, midY, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }
                            if (isQueued(slot)) {
                                drawFrame(IDX_X, midX, midY, Graphics.TOP | Graphics.LEFT, 0);
                            }
                        } else if (cardStep[lane] == 5) {
                            drawFrame(115, midX + 5, midY, Graphics.VCENTER | Graphics.HCENTER, 0);
                            if (isQueued(slot)) {
                                drawFrame(IDX_X, midX, midY, Graphics.TOP | Graphics.LEFT, 0);
                            }
                        }
                    }
                    if (slot == findCurrentSlot()) {
                        drawCursorBottom();
                    }
                }
                // Unselected bubbles are drawn inside the loop; the selected one is only
                // remembered here.
                if (showsBubble(lane)) {
                    if (slot == findCurrentSlot()) {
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
        if (cursorColumn == 1 && cursorRow > 0) {
            drawPointer();
        }
    }

    private static boolean showsBubble(int lane) {
        int state = cardStep[lane];
        return state != 5 && state != 6 && state != 2;
    }

    private static void drawBubble(int lane, boolean selected) {
        // A bubble appears for state 3, or for state 1 once 800 units have passed since
        // cardStartTime; states 0, 2 and 4 fall through and draw nothing.
        if (cardStep[lane] == 3 || cardStep[lane] == 1 && gameTime > cardStartTime[lane] + 800) {
            int left = 23 + (5 - lane - 1) * 6;
            int top = 88 + (5 - lane - 1) * 26;
            int midY = top + (88 + (5 - lane) * 26 - top >> 1);
            int x = left + (23 + (5 - lane - 1) * 6 + (5 - lane - 1) / 2 + 39 - left >> 1);
            // The bubble is raised 4 px per lane index, so bubbles of neighbouring lanes are
            // staggered.
            int y = midY - (lane << 2);
            int remaining = computePatience(lane, gameTime);
            int showGauge = 1;
            // Once remaining drops below 24, the gauge blinks with a period of 512 units and is
            // shown during the upper half of each period.
            if (remaining < 24) {
                showGauge = 0;
                if (gameTime % 512 > 256) {
                    showGauge = 1;
                }
            }
            int slot = findSlot(0, lane);
            int pointerX;
            int pointerY;
            int bubbleSprite;
            int markX;
            int markY;
            if (selected) {
                pointerX = x - 13;
                pointerY = y - 22;
                bubbleSprite = 176;
                drawFrame(176, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
                if (showGauge != 0) {
                    // The gauge length grows as remaining falls: remaining 0 gives 63*255>>8 = 62
                    // px here and 44*255>>8 = 43 px for the small bubble.
                    drawFrameBottom(x, y + 32, 63 * (255 - remaining) >> 8, 177);
                }
                markX = x + 40 - 4;
                markY = y - 31 + 4;
                x += 8;
            } else {
                pointerX = x - 8;
                pointerY = y - 16;
                bubbleSprite = 174;
                drawFrame(174, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
                if (showGauge != 0) {
                    drawFrameBottom(x, y + 22, 44 * (255 - remaining) >> 8, 175);
                }
                markX = x + 27;
                markY = y - 22;
                x += 6;
            }
            // The clip is reset to the full 240x307 area so the bubble contents are not cut by a
            // clip left over from earlier drawing.
            setClipRect(0, 0, SCREEN_W, SCREEN_H);
            if (cardStep[lane] == 3) {
                // The dish sits 5/16 of the bubble height below its centre, and cardOrderTime
                // drives drawDish's layer-by-layer reveal.
                drawDish(cardOrder[lane], x, y + getImageHeight(bubbleSprite) * 5 / 16, selected, cardOrderTime[lane], false);
            } else if (cardStep[lane] == 1) {
                if (selected) {
                    drawFrame(179, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
                } else {
                    drawFrame(178, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
            if (slot == findCurrentSlot()) {
                drawFrame(125, pointerX, pointerY, Graphics.BOTTOM | Graphics.RIGHT, 0);
                // The bubble's pointer counts as the top of the cursor.
                topDrawn = true;
            }
            if (isQueued(slot)) {
                drawFrame(IDX_X, markX, markY, Graphics.TOP | Graphics.RIGHT, 0);
            }
        }
    }

    // Draws a dish from the bottom up; with a start time its layers appear one per second.
    private static void drawDish(int dish, int x, int y, boolean large, int revealStart, boolean withPlate) {
        // Each layer's variant, each topping, and each next layer waits for revealTime, which
        // advances by 1000 at every step. With revealStart 0: the bottom layer shows at once, its
        // variant after 1000, its topping after 2000, and the second layer at 3000.
        int revealTime = revealStart + 1000;
        if (withPlate) {
            drawFrame(117, x, y + 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        for (int layer = 0; layer < 2; layer++) {
            int part;
            // -1 ends the stack, so a single-part dish draws one layer and skips the rest.
            if ((part = itemKind[(dish << 1) + layer]) == -1) {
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
            if ((revealStart < 0 || gameTime > revealTime) && (variant = itemColor[(dish << 1) + layer]) != -1) {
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
            drawFrame(sprite, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            int topping;
            if ((topping = itemExtra[(dish << 1) + layer]) != -1) {
                if (revealStart < 0 || gameTime > revealTime) {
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
                    drawFrame(toppingSprite, x, y - (getImageHeight(sprite) << 1) / 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
                }
                revealTime += 1000;
            }
            // The next layer is raised by half of this layer's height, so the layers overlap.
            y -= getImageHeight(sprite) >> 1;
            // When revealing, the loop stops once the next step's time has not been reached yet; a
            // negative revealStart draws everything.
            if (revealStart >= 0 && gameTime < revealTime) {
                break;
            }
        }
    }

    private static void drawPlate() {
        drawFrame(plateFrame, 119, 140, Graphics.TOP | Graphics.LEFT, 0);
        // Row 2, column 2 is the plate cell, so the wide side edges and the top are drawn under
        // the plate.
        if (cursorRow == 2 && cursorColumn == 2) {
            drawCursorSides(false, false);
            drawCursorTop();
        }
        int slot;
        // Slot (7,0) is the plate; during a blink-out frame nothing of it is drawn.
        if ((slot = findSlot(7, 0)) != emptySlot && !isBlinkedOut(slot)) {
            drawFrame(122, 126, 134, Graphics.TOP | Graphics.LEFT, 0);
            if (hasPlatePair()) {
                drawDish(platePair, 141, 150, false, -1, false);
            }
            if (isQueued(slot)) {
                drawFrame(IDX_X, 142, 142, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            if (slot == findCurrentSlot()) {
                // The two sparkles run on separate frame counters, so each can be at a different
                // frame or hidden.
                if (sparkleFrameA < 12) {
                    drawFrame(8 + sparkleFrameA, 129, 137, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
                if (sparkleFrameB < 12) {
                    drawFrame(8 + sparkleFrameB, 151, 146, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }
    }

    private static void drawCounters() {
        for (int counter = 0; counter < 2; counter++) {
            int slot;
            if ((slot = findSlot(3, counter)) != emptySlot && !isBlinkedOut(slot)) {
                int x = 212;
                int y = 168;
                // Counter 0 sits at 203,137, up and left of counter 1 at 212,168.
                if (counter == 0) {
                    y -= 31;
                    x -= 9;
                }
                // During a blink, the slot shows the image it had before instead of its current
                // state.
                int sprite = lookupUpgradeValue(3, showsPrevious(slot) ? previousLevel[slot] : counterLevel[counter], 4);
                drawFrame(sprite, x, y, Graphics.TOP | Graphics.LEFT, 0);
                if (slot == findCurrentSlot()) {
                    // Sparkles are shown only on an empty selected counter.
                    if (counterHeld[counter] == emptyMarker) {
                        if (sparkleFrameA < 12) {
                            drawFrame(8 + sparkleFrameA, x + 6, y + 5, Graphics.VCENTER | Graphics.HCENTER, 0);
                        }
                        if (sparkleFrameB < 12) {
                            drawFrame(8 + sparkleFrameB, x + 33, y + 27, Graphics.VCENTER | Graphics.HCENTER, 0);
                        }
                    }
                    drawCursorTop();
                }
                if (counterHeld[counter] != emptyMarker) {
                    drawDish(counterHeld[counter], x + 17, y + 20, false, -1, false);
                }
                if (isCounterBusy(counter)) {
                    // Elapsed time scaled to 0..256. For example, start 1000, end 5000, gameTime
                    // 3000 gives (2000<<8)/4000 = 128, which is a 12 px bar.
                    drawProgressBar(x + 4, y + 24, (gameTime - counterStartTime[counter] << 8) / (counterEndTime[counter] - counterStartTime[counter]));
                }
                if (isCounterBusy(counter) || counterHeld[counter] != emptyMarker && gameTime - counterEndTime[counter] < 400) {
                    // x and y stay shifted after this block, so the mark drawn below follows the
                    // steam position whenever this block ran.
                    x += getImageWidth(sprite) / 2;
                    y -= getImageHeight(sprite) / 2 - 2;
                    int sinceStart = gameTime - counterStartTime[counter];
                    int sinceEnd = gameTime - counterEndTime[counter];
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
                    drawFrame(frame + 111, x, y, Graphics.TOP | Graphics.HCENTER, 0);
                }
                if (isQueued(slot)) {
                    drawFrame(IDX_X, x + 19 + 2, y + 15 - 4, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
                if (slot == findCurrentSlot()) {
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
            int startX = 120 + iconOffsets[10];
            int startY = 138 + iconOffsets[11];
            int endX = 240;
            // Player sprites 198..201 start the throw 22 px right and down and land 10 px short of
            // the edge; other sprites start lower and land 6 px past it.
            if (cookFrame >= 198 && cookFrame <= 201) {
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
                setClipRect(0, 0, SCREEN_W, 137);
                if (thrownPair != emptyMarker) {
                    drawDish(thrownPair, startX + dx, startY + dy, false, -1, false);
                } else {
                    drawFrame(IDX_CHECK, startX + dx, startY + dy, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
                setClipRect(0, 0, SCREEN_W, SCREEN_H);
                drawFrame(89, 195, 137, Graphics.BOTTOM | Graphics.LEFT, 0);
            }
        }
        int slot;
        // This runs whether or not a throw is in progress.
        if (isQueued(slot = findSlot(5, 0))) {
            drawFrame(IDX_X, 213, 119, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (slot == findCurrentSlot()) {
            if (sparkleFrameA < 12) {
                drawFrame(8 + sparkleFrameA, 201, 117, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            if (sparkleFrameB < 12) {
                drawFrame(8 + sparkleFrameB, 221, 123, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
    }

    // progress is 0..256
    private static void drawProgressBar(int x, int y, int progress) {
        drawFrame(123, x, y, Graphics.TOP | Graphics.LEFT, 0);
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

/*
 * Draws HUD pieces and modal screens, and drives the tutorial, customer spawning and slot
 * placement, all through static methods that share static state. The drawing helpers paint into
 * the shared graphics object and a sprite-frame layer (drawFrame, getImageWidth) and restore the
 * full 240 by 307 clip when they change it. enterScreen sets up a modal screen's kind, menu layout
 * and hold deadline. updateScreenTimeout closes timed screens or chains them, and drawScreen
 * renders whichever screen is current. advanceTutorial advances tutorialStep while tutorialActive
 * is set, and startStage resets the slot, altar, gate and card tables, after which spawnWave walks
 * chapterTable entries on each spawn tick. tryAssignSlot places new cells or upgrades existing
 * ones within per-type capacities.
 */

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
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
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
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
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
            width += getImageWidth(baseFrame + value % 10);
        } while((value /= 10) > 0);
        return width;
    }

    private static void drawNumberLabel(int value, int x, int y, int baseFrame, int anchor, int suffixFrame)
    {
        int width = measureNumber(value, baseFrame);
        if(suffixFrame >= 0)
            width += getImageWidth(suffixFrame);
        // anchor uses the MIDP Graphics bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
        // BOTTOM 32). Centred anchors move x right by half the width and left anchors by the full
        // width, so x ends at the right edge where drawing starts. Right anchors leave x
        // unchanged.
        if(anchor == (Graphics.VCENTER | Graphics.HCENTER) || anchor == (Graphics.BOTTOM | Graphics.HCENTER) || anchor == (Graphics.TOP | Graphics.HCENTER))
            x += width >> 1;
        else
        if(anchor == (Graphics.VCENTER | Graphics.LEFT) || anchor == (Graphics.BOTTOM | Graphics.LEFT) || anchor == (Graphics.TOP | Graphics.LEFT))
            x += width;
        // Vertical-centre and bottom anchors move y up so that it marks the top, using the height
        // of the baseFrame frame.
        if(anchor == (Graphics.VCENTER | Graphics.HCENTER) || anchor == (Graphics.VCENTER | Graphics.LEFT) || anchor == (Graphics.VCENTER | Graphics.RIGHT))
            y -= getImageHeight(baseFrame) >> 1;
        else
        if(anchor == (Graphics.BOTTOM | Graphics.HCENTER) || anchor == (Graphics.BOTTOM | Graphics.LEFT) || anchor == (Graphics.BOTTOM | Graphics.RIGHT))
            y -= getImageHeight(baseFrame);
        // digits are drawn from right to left
        do
        {
            // Each digit is drawn TOP|RIGHT and x then moves left by its width.
            // With 42, the 2 is drawn first and the 4 goes to its left.
            drawFrame(baseFrame + value % 10, x, y, Graphics.TOP | Graphics.RIGHT, 0);
            x -= getImageWidth(baseFrame + value % 10);
        } while((value /= 10) > 0);
        // The suffix lands left of the highest digit, and its width was included in the anchor
        // shift above.
        if(suffixFrame >= 0)
            drawFrame(suffixFrame, x, y, Graphics.TOP | Graphics.RIGHT, 0);
    }

    /**
     * The hand angle is stageTime as a share of a full turn of stageLength. A zero
     * stageLength leaves the angle at 0.
     */
    private static void drawStageClock(int x, int y)
    {
        drawFrame(313, x, y, Graphics.TOP | Graphics.LEFT, 0);
        int angle = 0;
        if(stageLength != 0)
            angle = (stageTime * 360) / stageLength;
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
        drawFrame(frame, x + 20 - 2, y + 8, Graphics.TOP | Graphics.LEFT, transform);
    }

    /**
     * Clips to a full-width strip of the given height ending at y and draws the frame
     * bottom-anchored (BOTTOM|HCENTER), so only its lowest height pixels show. Afterwards the
     * full clip is restored.
     */
    private static void drawFrameBottom(int x, int y, int height, int frame)
    {
        setClipRect(0, y - height, SCREEN_W, height);
        drawFrame(frame, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Every screen resets the selection and records its start time. Text kinds 4 to 7 lay out
     * their message and set screenHold to a deadline, while menu kinds set screenHold to -1.
     */
    private static void enterScreen(int kind, int index)
    {
        screenKind = kind;
        screenChoice = 0;
        screenCell = index;
        lastConfirmTime = gameTime;
        if(kind == 4)
        {
            setupTextBox(1024, stringTable[321], 0, 0, SCREEN_W, SCREEN_H, 15, 15, 15, true);
            screenHold = gameTime + 3000;
        } else
        if(kind == 7)
        {
            setupTextBox(1024, stringTable[66], 0, 0, SCREEN_W, SCREEN_H, 15, 15, 15, true);
            screenHold = gameTime + 3000;
        } else
        if(kind == 5)
        {
            setupTextBox(1024, stringTable[320], 0, 0, SCREEN_W, SCREEN_H, 15, 15, 15, true);
            screenHold = gameTime + 2500;
        } else
        if(kind == 6)
        {
            String text;
            // Above 2, the template gets livesLeft - 1 as its first argument, so 4 gives
            // "3".
            if(livesLeft > 2)
            {
                text = replaceArg(stringTable[141], new StringBuffer().append(livesLeft - 1).toString(), 1);
            } else
            {
                text = stringTable[142];
            }
            setupTextBox(1024, text, 0, 0, SCREEN_W, SCREEN_H, 15, 15, 15, true);
            screenHold = gameTime + 2500;
        } else
        if(kind == 3)
        {
            // Kind 3 has counterExtraLevel+3 options, or 2 when that level is -1, centred in a
            // five-cell row. Level 1 gives 4 options at x = 84 + (22 >> 1) = 95, and -1 gives 2
            // options at 117.
            int cell = cellIndex[screenCell];
            menuOptionCount = (counterExtraLevel[cell] != -1 ? counterExtraLevel[cell] + 2 : 1) + 1;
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
     * 5 chains instead to kind 7 or kind 6, depending on livesLeft, and reports false.
     */
    private static boolean updateScreenTimeout()
    {
        if(gameTime > screenHold)
        {
            if(screenKind == 5)
            {
                if(livesLeft <= 1)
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
        // anchored to the far edge (BOTTOM|LEFT and TOP|RIGHT).
        for(pos = centerX + 12; pos < (centerX + width) - 12; pos += 12)
        {
            drawFrame(286, pos, centerY, Graphics.TOP | Graphics.LEFT, 0);
            drawFrame(287, pos, centerY + height, Graphics.BOTTOM | Graphics.LEFT, 0);
        }

        for(pos = centerY + 12; pos < (centerY + height) - 12; pos += 12)
        {
            drawFrame(288, centerX, pos, Graphics.TOP | Graphics.LEFT, 0);
            drawFrame(289, centerX + width, pos, Graphics.TOP | Graphics.RIGHT, 0);
        }

        // Corners are drawn last so they overlap the ends of the edge tiles.
        drawFrame(282, centerX, centerY, Graphics.TOP | Graphics.LEFT, 0);
        drawFrame(283, centerX + width, centerY, Graphics.TOP | Graphics.RIGHT, 0);
        drawFrame(284, centerX, centerY + height, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawFrame(285, centerX + width, centerY + height, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    private static void drawScreen()
    {
        int frame;
        if(screenKind <= 0)
            return;
        // Kinds 4 and above are text dialogs sized by the text box fields. Their lines come from
        // the text box fields through drawTextLines.
        if(screenKind >= 4)
        {
            drawDialogBox(boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), boxWidth, boxHeight);
            graphics.setColor(299230);
            outlineColor = 16776846;
            drawTextLines(boxFontId, boxTextX, boxTextY, boxFirstLine);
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
                drawFrame(option + 290, x + (22 - getImageWidth(option + 290)) / 2, 151, Graphics.VCENTER | Graphics.LEFT, 0);
                x += 22;
            }

            drawFrame(298, x + (22 - getImageWidth(298)) / 2, 151, Graphics.VCENTER | Graphics.LEFT, 0);
        } else
        if(screenKind == 2)
        {
            x = 84;
            left = 84;
            for(option = 0; option < menuOptionCount - 1; option++)
            {
                drawFrame(option + 294, x + (22 - getImageWidth(option + 294)) / 2, 151, Graphics.VCENTER | Graphics.LEFT, 0);
                x += 22;
            }

            drawFrame(298, x + (22 - getImageWidth(298)) / 2, 151, Graphics.VCENTER | Graphics.LEFT, 0);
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
                    drawFrame(frame, x + (22 - getImageWidth(frame)) / 2, 151, Graphics.VCENTER | Graphics.LEFT, 0);
                else
                    drawFrame(frame + option, x + (22 - getImageWidth(frame + option)) / 2, 151, Graphics.VCENTER | Graphics.LEFT, 0);
                x += 22;
            }

            drawFrame(298, x + (22 - getImageWidth(298)) / 2, 151, Graphics.VCENTER | Graphics.LEFT, 0);
        } else
        {
            return;
        }
        // The selection is a pair of nested rectangles, moved 22 pixels per option from the row's
        // left edge and sized by menuItemHeight.
        graphics.setColor(33023);
        int top = 151 - (menuItemHeight >> 1);
        offset = screenChoice * 22;
        graphics.drawRect(left + offset, top, 21, menuItemHeight - 1);
        graphics.setColor(128);
        graphics.drawRect((left + offset) - 1, top - 1, 23, menuItemHeight + 1);
    }

    /**
     * Does nothing unless tutorialActive is set. Each call advances tutorialStep by one and
     * restamps tutorialStepTime.
     */
    private static void advanceTutorial()
    {
        if(!tutorialActive)
            return;
        tutorialStep++;
        tutorialStepTime = gameTime;
        // After step 24, tutorialActive is cleared and tutorialDone is set. Exactly 25 plays a
        // sound, writes two option bytes, saves, and restarts via startStage and enterStage(1).
        // Beyond 25 only stageClockRunning is set.
        if(tutorialStep > 24)
        {
            tutorialActive = false;
            tutorialDone = true;
            if(tutorialStep == 25)
                playSoundEffect(11, 1);
            if(tutorialStep != 25)
            {
                if(tutorialStep > 25)
                    stageClockRunning = true;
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
        // The step's text is shown, the tutorialDeadline deadline is cleared, and hintCell becomes
        // the first slot of the step's cell type.
        showTutorialText();
        tutorialDeadline = -1;
        hintCell = findSlot(tutorialCellType(), 0);
        tutorialAutoAdvance = false;
        // These steps advance by themselves once needsBlockingTutorial allows it.
        if(tutorialStep == 3 || tutorialStep == 11 || tutorialStep == 17 || tutorialStep == 6 || tutorialStep == 22 || tutorialStep == 23 || tutorialStep == 20)
            tutorialAutoAdvance = true;
        // Timed steps set tutorialDeadline 3000 ahead of gameTime.
        if(tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 14 || tutorialStep == 24)
            tutorialDeadline = gameTime + 3000;
    }

    private static void showTutorialText()
    {
        // Step texts sit at stringTable[88 + tutorialStep].
        setupTextBox(0, stringTable[88 + tutorialStep], 0, 4, 240, (306 - getFontHeight(1024)) - 4, 15, 19, 15, true);
        tutorialTextShown = true;
    }

    /**
     * Returns true while the step's required state is not yet reached. Steps without a case
     * never block.
     */
    private static boolean needsBlockingTutorial()
    {
        switch(tutorialStep)
        {
        case 3:
        case 11:
            return altarLevel[0] != -1 && altarPending[0] == emptyMarker;

        case 6:
            return cardStep[0] != 3;

        // Step 17 blocks while there is no gate unit, while nothing is held, or while the first
        // gate is still working.
        case 17:
            if(gateLevel[0] == -1)
                return true;
            if(gateHeld[0] == emptyMarker)
                return true;
            return gameTime < gateEndTime[0];

        case 20:
            return cardStep[0] != 5;

        case 24:
            return cardStep[0] != 0;
        }
        return false;
    }

    /**
     * Steps 1 to 4 and 10 to 14 map to 1, 5 to 8 and 19 to 24 map to 0, 9 maps to 5, 15 to 18 map
     * to 2, and anything else maps to emptySlot.
     */
    private static int tutorialCellType()
    {
        if(tutorialStep >= 1 && tutorialStep <= 4 || tutorialStep >= 10 && tutorialStep <= 14)
            return 1;
        if(tutorialStep >= 5 && tutorialStep <= 8 || tutorialStep >= 19 && tutorialStep <= 24)
            return 0;
        if(tutorialStep == 9)
            return 5;
        return tutorialStep < 15 || tutorialStep > 18 ? emptySlot : 2;
    }

    /**
     * emptySlot matches only when the category is -1. Otherwise a category of -1 accepts any cell,
     * and other categories must equal cellType.
     */
    private static boolean isTutorialCell(int slot)
    {
        if(slot == emptySlot)
            return tutorialCellType() == -1;
        int type = cellType[slot];
        int category = tutorialCellType();
        if(category == -1)
            return true;
        else
            return type == category;
    }

    private static boolean isPatienceHintShown()
    {
        return tutorialActive && tutorialStep > 24;
    }

    /**
     * Type-0 cells, the four card slots and the 50 pairs are cleared, and altar, gate and counter
     * entries go back to emptyMarker or -1.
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
            altarPending[i] = emptyMarker;
            altarQueued[i] = emptyMarker;
        }

        for(int i = 0; i < 3; i++)
        {
            gateHeld[i] = emptyMarker;
            gateColor[i] = -1;
        }

        for(int i = 0; i < 2; i++)
        {
            counterExtra[i] = -1;
            counterHeld[i] = emptyMarker;
        }

        refillUses = 0;
        rushActive = false;
        platePair = emptyMarker;
        refilling = false;
        carryingCheck = false;
        carriedPair = emptyMarker;
        // Chapter 1 starts with no cash, and stageStartBudget starts at the cash amount.
        if(chapter == 1)
            budget = 0;
        stageStartBudget = budget;
        lostCost = 0;
        servedCost = 0;
        wasteCost = 0;
        baseScore = 0;
        targetReachedTime = -1;
        endingShown = false;
        nextParticleTime = 0;
        // chapterTable keeps four shorts per chapter: offset 0 is the scene time in seconds and
        // offset 3 is the wave length.
        spawnsLeft = chapterTable[4 * (chapter - 1) + 3];
        // skip the spawn entries of the earlier chapters
        spawnIndex = 0;
        // Example: chapter 3 with wave lengths 5 and 6 starts at entry 11.
        for(int i = 1; i < chapter; i++)
            spawnIndex += chapterTable[4 * (i - 1) + 3];

        // Spawn entries start at chapterTable[192], two shorts each: a kind and a delay in
        // seconds. The first spawn is due after the first entry's delay.
        nextSpawnTime = (spawnTimer = gameTime) + 1000 * chapterTable[192 + 2 * spawnIndex + 1];
        if(findSlot(4, 0) != emptySlot)
            startRefill();
        // The scene is given the chapter's time scaled by 1000.
        setStageLength(chapterTable[4 * (chapter - 1)] * 1000);
        if(!tutorialActive)
            stageClockRunning = true;
        lastCursorMoveTime = gameTime + 1000;
    }

    /**
     * Computes servedCost plus baseScore, less lostCost and wasteCost.
     */
    private static int computeEarnings()
    {
        return (servedCost + baseScore) - lostCost - wasteCost;
    }

    /**
     * The current entry's kind goes into the first free card slot (step 0). Its deadline is
     * cardKindTable[kind*8] * 1000 * cardKindTable[kind*8+2] past gameTime.
     */
    private static void spawnWave()
    {
        short kind = chapterTable[192 + 2 * spawnIndex];
        int slot = -1;
        for(int i = 0; i < 4; i++)
        {
            if(cardStep[i] != 0)
                continue;
            resetSlotData(i);
            cardKind[i] = kind;
            cardStartTime[i] = gameTime;
            cardDeadline[i] = gameTime + cardKindTable[cardKind[i] << 3] * (1000 * cardKindTable[(cardKind[i] << 3) + 2]);
            slot = i;
            break;
        }

        // The new card is set to step 1 and registered as a type-0 cell through allocSlot.
        cardStep[slot] = 1;
        allocSlot(0, slot);
        spawnsLeft--;
        spawnIndex++;
        nextSpawnTime = gameTime;
        // after a full wave, wind back to its first entry and add a pause
        if(spawnsLeft % chapterTable[4 * (chapter - 1) + 3] == 0)
        {
            spawnIndex -= chapterTable[4 * (chapter - 1) + 3];
            nextSpawnTime += 20000;
        }
        // Example: with wave length 4 and spawnsLeft starting at 4, the fourth spawn leaves 0.
        // spawnIndex drops back by 4 and the next spawn waits 20000 plus that entry's delay.
        nextSpawnTime += 1000 * chapterTable[192 + 2 * spawnIndex + 1];
        // Kinds 28 to 31 and 32 to 35 shift every other active card's time by +1 or -1, depending
        // on bit 1 or bit 2 of its cardKindTable field 6. Free cards and steps 4 and 5 are
        // skipped.
        for(int i = 0; i < 4; i++)
        {
            if(i == slot || cardStep[i] == 0 || cardStep[i] == 4 || cardStep[i] == 5)
                continue;
            if(kind >= 28 && kind <= 31)
            {
                addSlotTime(i, (cardKindTable[(cardKind[i] << 3) + 6] & 2) != 0 ? 1 : -1);
                continue;
            }
            if(kind >= 32 && kind <= 35)
                addSlotTime(i, (cardKindTable[(cardKind[i] << 3) + 6] & 4) != 0 ? 1 : -1);
        }

    }

    /**
     * The base cost is 50, plus 25 when the card's second itemKind entry is set.
     */
    private static int computeLostCost(int card)
    {
        int cost = 50;
        for(int i = 1; i < 2; i++)
            if(itemKind[(card << 1) + 1] != emptyMarker)
                cost += 25;

        return cost;
    }

    /**
     * Level 0 places a new cell if fewer than capacity cells of that type exist, using the type's
     * allocator and then allocSlot. Higher levels upgrade the first cell sitting at level - 1 and
     * return it. Every other case gives emptySlot.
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
            return emptySlot;
        }
        // Counts the cells of this type already on the 18-cell board.
        int used = 0;
        for(int i = 0; i < 18; i++)
            if(cellType[i] == type)
                used++;

        int index;
        if(level == 0)
        {
            int result = emptySlot;
            if(used < capacity)
            {
                index = 0;
                switch(type)
                {
                case 1:
                    index = allocAltar(used, level);
                    break;

                case 2:
                    index = allocGate(used, level);
                    break;

                case 3:
                    index = allocCounter(used, level);
                    break;

                case 4:
                    index = allocRefill(level);
                    break;

                case 6:
                    rushActive = false;
                    break;

                case 7:
                    platePair = emptyMarker;
                    break;

                case 8:
                default:
                    return emptySlot;

                case 9:
                    counterExtraLevel[used] = level;
                    index = used;
                    break;
                }
                result = allocSlot(type, index);
            }
            return result;
        }
        // For type 8, an upgrade request only records the level in walkSpeedLevel.
        if(type == 8)
        {
            walkSpeedLevel = level;
            return emptySlot;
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
                if(altarLevel[index] == level - 1)
                {
                    // The old level is kept in previousLevel before the cell is raised.
                    previousLevel[cell] = altarLevel[index];
                    altarLevel[index] = level;
                    return cell;
                }
                break;

            case 2:
                if(gateLevel[index] == level - 1)
                {
                    previousLevel[cell] = gateLevel[index];
                    gateLevel[index] = level;
                    return cell;
                }
                break;

            case 3:
                if(counterLevel[index] == level - 1)
                {
                    previousLevel[cell] = counterLevel[index];
                    counterLevel[index] = level;
                    return cell;
                }
                break;

            case 4:
                if(refillLevel == level - 1)
                {
                    previousLevel[cell] = refillLevel;
                    refillLevel = level;
                    return cell;
                }
                break;

            case 9:
                if(counterExtraLevel[index] == level - 1)
                {
                    counterExtraLevel[index] = level;
                    return cell;
                }
                break;
            }
        }

        return emptySlot;
    }


/*
 * Builds and draws a purchase screen on a 240x307 canvas, then draws its bottom HUD.
 * buildMenuEntries collects the offers into menuEntries as category, level and slot triples, using
 * the level arrays and lookupUpgradeValue. moveSelection steps selectedEntry through those triples
 * and starts the slide animation. drawShopScreen renders the selected offer, its cost and a timed
 * confirmation popup. buySelectedEntry deducts the cost from budget and writes the new level back
 * into the arrays that buildMenuEntries reads. menuEntries and entryCount must be filled before the
 * other three run, and every timer and animation is measured against gameTime.
 */

  /**
   * Requires both ids to differ from emptyMarker, both to report one item from countPairItems, and
   * target's first entry to have itemColor set while its itemExtra is still -1.
   */
  private static boolean canStack(int target, int source)
  {
    if ((target == emptyMarker) || (source == emptyMarker)) {
      return false;
    }
    return (countPairItems(target) == 1) && (countPairItems(source) == 1) && (itemColor[(target << 1)] != -1) && (itemExtra[(target << 1)] == -1);
  }
  
  /**
   * On success, moves source's first entry into target's second slot and then clears source, so
   * source's data survives only inside target.
   */
  private static boolean stackPairs(int target, int source)
  {
    if (canStack(target, source))
    {
      itemKind[(target * 2 + 1)] = itemKind[(source * 2)];
      itemColor[(target * 2 + 1)] = itemColor[(source * 2)];
      itemExtra[(target * 2 + 1)] = itemExtra[(source * 2)];
      clearPair(source);
      return true;
    }
    return false;
  }
  
  /**
   * Adds dx and dy to the two indices, passes each sum with 5 to wrapMod5, and stamps
   * lastCursorMoveTime with the time of the move.
   */
  private static void moveCursor(int dx, int dy)
  {
    cursorColumn = wrapMod5(cursorColumn + dx, 5);
    cursorRow = wrapMod5(cursorRow + dy, 5);
    lastCursorMoveTime = gameTime;
  }

  /**
   * Does nothing while the altar already holds a pair; otherwise allocates one and stores a start
   * time and an end time that is gameTime plus the duration of the altar's altarLevel level.
   */
  private static void startAltar(int altar, int kind)
  {
    if (altarQueued[altar] != emptyMarker) {
      return;
    }
    altarQueued[altar] = allocPair(kind);
    altarStartTime[altar] = gameTime;
    altarNextTime[altar] = (gameTime + lookupUpgradeValue(1, altarLevel[altar], 0));
  }
  
  private static boolean isAltarBusy(int altar)
  {
    return altarQueued[altar] != emptyMarker;
  }
  
  /**
   * gateHeld is filled only while it is empty, so repeated calls keep the first pair but replace
   * the color and restart the timer; the end time uses category 2 at level gateLevel[gate].
   */
  private static void startGate(int gate, int pair, int color)
  {
    if (gateHeld[gate] == emptyMarker) {
      gateHeld[gate] = pair;
    }
    gateColor[gate] = color;
    gateStartTime[gate] = gameTime;
    gateEndTime[gate] = (gameTime + lookupUpgradeValue(2, gateLevel[gate], 0));
  }
  
  /**
   * gateColor uses -1 as its empty mark, unlike gateHeld, which uses emptyMarker.
   */
  private static boolean isGateBusy(int gate)
  {
    return gateColor[gate] != -1;
  }
  
  /**
   * Same pattern as startGate: counterHeld keeps its first pair, and the end time uses category 3
   * at level counterLevel[counter].
   */
  private static void startCounter(int counter, int pair, int extra)
  {
    if (counterHeld[counter] == emptyMarker) {
      counterHeld[counter] = pair;
    }
    counterExtra[counter] = extra;
    counterStartTime[counter] = gameTime;
    counterEndTime[counter] = (gameTime + lookupUpgradeValue(3, counterLevel[counter], 0));
  }
  
  private static boolean isCounterBusy(int counter)
  {
    return counterExtra[counter] != -1;
  }
  
  /**
   * Opens a window from now until now plus the category 4 duration at level refillLevel, and raises
   * refilling.
   */
  private static void startRefill()
  {
    refillStartTime = gameTime;
    refillEndTime = (gameTime + lookupUpgradeValue(4, refillLevel, 0));
    refilling = true;
  }
  
  /**
   * Each of the pair's two entries adds 15 for a set itemKind, 15 for a set itemColor and
   * 12+5*extra for a set itemExtra; one entry with both set and extra 2 gives 15+15+12+10=52.
   */
  private static int pairCost(int pair)
  {
    int cost = 0;
    for (int i = 0; i < 2; i++)
    {
      if (itemKind[(pair * 2 + i)] != -1) {
        cost += 15;
      }
      if (itemColor[(pair * 2 + i)] != -1) {
        cost += 15;
      }
      if (itemExtra[(pair * 2 + i)] != -1) {
        cost += 12 + 5 * itemExtra[(pair * 2 + i)];
      }
    }
    return cost;
  }
  
  /**
   * Rebuilds menuEntries from scratch and resets entryCount, so selectedEntry may point past the
   * end if the list shrinks.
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
              if (((level == 0) && (altarLevel[k] == -1)) || (level == altarLevel[k] + 1))
              {
                available = true;
                break;
              }
            }
            break;
          case 2: 
            for (int k = 0; k < 3; k++) {
              if (((level == 0) && (gateLevel[k] == -1)) || (level == gateLevel[k] + 1))
              {
                available = true;
                break;
              }
            }
            break;
          case 3: 
            for (int k = 0; k < 2; k++) {
              if (((level == 0) && (counterLevel[k] == -1)) || (level == counterLevel[k] + 1))
              {
                available = true;
                break;
              }
            }
            break;
          case 4: 
            if (((level == 0) && (refillLevel == -1)) || (level == refillLevel + 1)) {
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
            if (level == walkSpeedLevel + 1) {
              available = true;
            }
            break;
          case 9: 
            for (int k = 0; k < 2; k++) {
              if ((findSlot(3, k) != emptySlot) && ((level == 0 && counterExtraLevel[k] == -1) || (level == counterExtraLevel[k] + 1)))
              {
                available = true;
                break;
              }
            }
            break;
          }
          // Column 1 is the cost, so a level with cost 0 or less is never listed.
          if ((available) && (lookupUpgradeValue(category, level, 1) > 0))
          {
            menuEntries[(3 * entryCount)] = category;
            menuEntries[(3 * entryCount + 1)] = level;
            menuEntries[(3 * entryCount + 2)] = -1;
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
        // When counterExtraLevel is 2, the next counterLevel level is offered, up to level 2;
        // otherwise the next counterExtraLevel level is offered under category 9.
        if (counterExtraLevel[idx] == 2)
        {
          if (counterLevel[idx] < 2)
          {
            menuEntries[(3 * entryCount)] = 3;
            menuEntries[(3 * entryCount + 1)] = (counterLevel[idx] + 1);
            menuEntries[(3 * entryCount + 2)] = slotNumber;
            entryCount += 1;
          }
        }
        else
        {
          menuEntries[(3 * entryCount)] = 9;
          menuEntries[(3 * entryCount + 1)] = (counterExtraLevel[idx] + 1);
          menuEntries[(3 * entryCount + 2)] = slotNumber;
          entryCount += 1;
        }
        slotNumber++;
      }
    }
    // With fewer than two type-3 cells, a level-0 category 3 entry is added for a new slot
    // numbered after the existing ones.
    if (slotNumber < 2)
    {
      menuEntries[(3 * entryCount)] = 3;
      menuEntries[(3 * entryCount + 1)] = 0;
      menuEntries[(3 * entryCount + 2)] = slotNumber;
      entryCount += 1;
    }
  }

  /**
   * Draws nothing once shopDone is set; otherwise it paints the background tiles, the offer
   * box, the cost or popup, the title, the shown budget, the arrows, the description panel and the
   * soft keys.
   */
  private static void drawShopScreen()
  {
    if (shopDone) {
      return;
    }
    int cost = lookupUpgradeValue(menuEntries[(3 * selectedEntry)], menuEntries[(3 * selectedEntry + 1)], 1);
    for (int y = 0; y < SCREEN_H; y += TILE_SIZE) {
      for (int x = 0; x < SCREEN_W; x += TILE_SIZE) {
        drawFrame(20, x, y, Graphics.TOP | Graphics.LEFT, 0);
      }
    }
    fillGradient(56, getFontHeight(0) + 11, 128, 78, 9117710, 14549508, 8);
    drawFrame(32, 49, getFontHeight(0), Graphics.TOP | Graphics.LEFT, 0);
    drawFrame(31, 48, getFontHeight(0) + 16, Graphics.TOP | Graphics.LEFT, 0);
    drawFrame(33, 191, getFontHeight(0) + 16, Graphics.TOP | Graphics.RIGHT, 0);
    drawFrame(34, 49, getFontHeight(0) + 16 + 72, Graphics.TOP | Graphics.LEFT, 0);
    // previousEntry is the previous index. The outgoing entry slides right when the move went
    // backward, including a wrap from 0 to the last entry.
    if ((gameTime >= slideStartTime) && (gameTime < slideStartTime + 500))
    {
      // Slide the previous entry out and the current one in
      int slideRight = 0;
      if ((selectedEntry != 0) && (previousEntry > selectedEntry)) {
        slideRight = 1;
      } else if ((selectedEntry == 0) && (previousEntry == 1)) {
        slideRight = 1;
      } else if ((previousEntry == 0) && (selectedEntry != 1)) {
        slideRight = 1;
      }
      // At 250 after slideStartTime the offset is 64, so each entry is halfway through the
      // 128-pixel clip box.
      int offset = (gameTime - slideStartTime) * 128 / 500;
      if (slideRight != 0) {
        drawMenuEntry(previousEntry, 120 + offset);
      } else {
        drawMenuEntry(previousEntry, 120 - offset); }
      int remaining = 128 - offset;
      if (slideRight != 0) {
        drawMenuEntry(selectedEntry, 120 - remaining);
      } else {
        drawMenuEntry(selectedEntry, 120 + remaining);
      }
    }
    else {
      drawMenuEntry(selectedEntry, 120);
      // The cost tag is hidden as soon as the popup begins.
      if ((popupStartTime == -1) || (gameTime <= popupStartTime))
      {
        int labelWidth = measureNumber(cost, 39);
        labelWidth += 8;
        int labelY = getFontHeight(0) + 100 - 8;
        labelY -= 17;
        drawFrame(35, 137, labelY, Graphics.TOP | Graphics.LEFT, 0);
        // Centres the number's width plus 8 on x=160, then moves it 8 right past the tag frame's
        // left part.
        int labelX = 160 - (labelWidth >> 1);
        int numberY = labelY + 8 - 5;
        labelX += 8;
        drawNumberLabel(cost, labelX, numberY, 39, Graphics.TOP | Graphics.LEFT, -1);
      }
    }
    if ((popupStartTime != -1) && (gameTime > popupStartTime))
    {
      setClipRect(0, getFontHeight(0) + 100 - 8 - 68, SCREEN_W, 68);
      int popupHeight;
      // The height grows to 68 over 300, holds until 1700, then shrinks over 300; at 150 or 1850
      // it is 34.
      if (gameTime < popupStartTime + 300) {
        popupHeight = 68 * (gameTime - popupStartTime) / 300;
      } else if (gameTime > popupStartTime + 1700) {
        popupHeight = 68 * (300 - (gameTime - popupStartTime - 1700)) / 300;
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

      drawFrame(30, 120, getFontHeight(0) + 100 - 8 - popupHeight, Graphics.TOP | Graphics.HCENTER, 0);
      
      graphics.setColor(3516207);
      int textY = getFontHeight(0) + 78 - popupHeight + 45;
      drawText(0, stringTable[136], 120, textY, Graphics.TOP | Graphics.HCENTER);
      setClipRect(0, 0, SCREEN_W, SCREEN_H);
    }
    graphics.setColor(16766736);
    outlineColor = 0;
    int titleOffset = 0;
    
    // The title rises by up to twice the font-512 height over 250, then drops back; at 125 it is
    // raised by one font height.
    if ((gameTime >= slideStartTime) && (gameTime < slideStartTime + 250))
    {
      int elapsed = gameTime - slideStartTime;
      titleOffset = 2 * getFontHeight(512) * elapsed / 250;
      drawText(512, menuEntryLabel(), 120, -titleOffset, Graphics.TOP | Graphics.HCENTER);
    }
    else if ((gameTime >= slideStartTime) && (gameTime < slideStartTime + 500))
    {
      int elapsed = gameTime - slideStartTime - 250;
      titleOffset = 2 * getFontHeight(512) * (250 - elapsed) / 250;
      drawText(512, menuEntryLabel(), 120, -titleOffset, Graphics.TOP | Graphics.HCENTER);
    }
    else
    {
      drawText(512, menuEntryLabel(), 120, 0, Graphics.TOP | Graphics.HCENTER);
    }
    
    outlineColor = 10083839;
    graphics.setColor(5279601);
    // The width is measured with 1000 in place of shownBudget, so the left-anchored text does
    // not shift as the digits change.
    int maxWidth = textWidth(1024, replaceArg(stringTable[137], "1000", 1));

    drawText(1024, replaceArg(stringTable[137], String.valueOf(shownBudget), 1), 120 - (maxWidth >> 1), getFontHeight(0) + 100, Graphics.TOP | Graphics.LEFT);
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
    fillGradient(7, panelTop + 100, 225, 306 - getFontHeight(1024) - (panelTop + 100) - 2, 9117710, 14549508, 8);
    graphics.setColor(16767264);
    graphics.drawRect(7, panelTop + 100 - 1, 225, 306 - getFontHeight(1024) - (panelTop + 100) - 1);
    graphics.setColor(16777215);
    // The description is hidden while entries are sliding.
    if ((gameTime < slideStartTime) || (gameTime >= slideStartTime + 500)) {
      drawTextLines(boxFontId, boxTextX, boxTextY, boxFirstLine);
    }
    // The second soft key is offered only when the selected cost fits the budget.
    drawSoftKeys(135, cost <= budget ? 134 : -1);
    redrawSoftKeys = false;
    // boxFirstLine above zero means the up arrow is shown; below maxScroll means the down arrow is
    // shown.
    if ((boxFirstLine > 0) || (boxFirstLine < maxScroll))
    {
      boolean canScrollUp = false;
      if (boxFirstLine > 0) {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (boxFirstLine < maxScroll) {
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
    int category = menuEntries[(3 * selectedEntry)];
    int level = menuEntries[(3 * selectedEntry + 1)];
    String name = stringTable[lookupUpgradeValue(category, level, 2)];
    String label = name;
    if ((category == 3) || (category == 9))
    {
      int number = menuEntries[(3 * selectedEntry + 2)];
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
    int level = menuEntries[(entry * 3 + 1)];
    int frame = lookupUpgradeValue(menuEntries[(entry * 3)], level, 4);
    int spark1X = 0;
    int spark1Y = 0;
    int spark2X = 0;
    int spark2Y = 0;
    boolean sparkles = true;
    // Sparkle offsets are measured from the frame's top-left corner, found from its centre and
    // size.
    switch (menuEntries[(entry * 3)])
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
      
      drawFrame(116, x + 12 - 1, y, Graphics.TOP | Graphics.LEFT, 0);
      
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

        drawFrame(234, iconX, y + 12, Graphics.VCENTER | Graphics.HCENTER, 0);
        drawFrame(235, iconX, y, Graphics.VCENTER | Graphics.HCENTER, 0);
        drawFrame(26, iconX, y - 11, Graphics.VCENTER | Graphics.HCENTER, 0);
        x += 10;
      }
      break;
    // Category 9 draws the icon stack at x, lifts the main frame by 11 and shows no sparkles.
    case 9: 
      drawFrame(234, x, y + 12, Graphics.VCENTER | Graphics.HCENTER, 0);
      drawFrame(235, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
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
    drawFrame(frame, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
    if (menuEntries[(entry * 3)] == 6)
    {
      // Cycles frames 92 to 95 every 200; at gameTime 650 it picks 650/200=3, which is frame 95.
      int flameFrame = gameTime % 800 / 200 + 92;
      int flameX = x - 12 + 6;
      int flameY = y - 14 + 12;
      drawFrame(flameFrame, flameX, flameY, Graphics.TOP | Graphics.LEFT, 0);
    }

    if (sparkles)
    {
      int sx = x - getImageWidth(frame) / 2 + spark1X;
      int sy = y - getImageHeight(frame) / 2 + spark1Y;
      int phase;
      // phase runs 0 to 23 over 4000, and only 0 to 11 are drawn, so each sparkle shows for half
      // the cycle. At 1000 the first uses frame 14, while the second, shifted by 1500, reaches 15
      // and is skipped.
      if ((phase = 12 * (gameTime % 4000) / 2000) < 12) {
        drawFrame(8 + phase, sx, sy, Graphics.VCENTER | Graphics.HCENTER, 0);
      }
      
      sx = x - getImageWidth(frame) / 2 + spark2X;
      sy = y - getImageHeight(frame) / 2 + spark2Y;
      if (((phase = 12 * ((gameTime + 1500) % 4000) / 2000) < 12) && (spark2X >= 0)) {
        drawFrame(8 + phase, sx, sy, Graphics.VCENTER | Graphics.HCENTER, 0);
      }
    }
    // Restores the full-screen clip for the callers' later drawing.
    setClipRect(0, 0, SCREEN_W, SCREEN_H);
  }
  
  /**
   * Records the old index and the start time for the slide, then wraps: stepping back from 0 goes
   * to entryCount-1, and stepping past the end goes to 0.
   */
  private static void moveSelection(int step)
  {
    slideStartTime = gameTime;
    previousEntry = selectedEntry;
    if ((selectedEntry += step) < 0) {
      selectedEntry = (entryCount - 1);
    }
    if (selectedEntry >= entryCount) {
      selectedEntry = 0;
    }
    int textId = lookupUpgradeValue(menuEntries[(3 * selectedEntry)], menuEntries[(3 * selectedEntry + 1)], 3);
    
    String name = stringTable[textId];
    String text = replaceArg(stringTable[140], "", 1);
    text = replaceArg(text, name, 2);
    // Fits a whole number of lines into the panel and centres them vertically. With both font
    // heights 16, the area starts at 134 and is 154 high, which gives 9 lines, a box of 152 and a
    // top of 135.
    setupTextBox(0, text, 7, getFontHeight(0) + 100 + 2 + getFontHeight(0) + (306 - getFontHeight(1024) - 2 - (getFontHeight(0) + 100 + 2 + getFontHeight(0))) / 2 - (getFontHeight(0) * ((306 - getFontHeight(1024) - 2 - (getFontHeight(0) + 100 + 2 + getFontHeight(0))) / getFontHeight(0)) + 8) / 2, 225, getFontHeight(0) * ((306 - getFontHeight(1024) - 2 - (getFontHeight(0) + 100 + 2 + getFontHeight(0))) / getFontHeight(0)) + 8, 4, 4, 15, true);
  }

  /**
   * Does nothing while a popup runs. When the selected cost fits the budget, it pays, applies the
   * level and starts a popup.
   */
  private static void buySelectedEntry(boolean confirm)
  {
    if (popupStartTime != -1) {
      return;
    }
    int category = menuEntries[(3 * selectedEntry)];
    int level = menuEntries[(3 * selectedEntry + 1)];
    int cost = lookupUpgradeValue(category, level, 1);
    if (cost <= budget)
    {
      budget -= cost;
      if (category == 9)
      {
        int slot = menuEntries[(3 * selectedEntry + 2)];
        counterExtraLevel[slot] = level;
      }
      else if ((category == 3) && (level > 0))
      {
        int slot = menuEntries[(3 * selectedEntry + 2)];
        for (int cell = 0; cell < 18; cell++) {
          if ((cellType[cell] == 3) && (cellIndex[cell] == slot)) {
            previousLevel[cell] = counterLevel[slot];
            blinkingIn[cell] = true;
            break;
          }
        }
        counterLevel[slot] = level;
      }
      else
      {
        int slot;
        // Other categories, including a new level-0 orb, go through tryAssignSlot, and only a real
        // slot is set blinking in.
        if ((slot = tryAssignSlot(category, level)) != emptySlot) {
          blinkingIn[slot] = true;
        }
      }
      
      playSoundEffect(1, 1);
      popupStartTime = gameTime;
      // A span of 2000 matches the popup's 300 grow, 1400 hold and 300 shrink.
      popupEndTime = (gameTime + 2000);
    }
    
    // This check runs whether or not anything was bought, and it uses the entryCount from the last
    // rebuild.
    if (entryCount <= 0) {
      shopDone = true;
    }
  }

  /**
   * Draws the bottom HUD: a tiled strip, a divider at y=275, then a two-layer bar, a clamped
   * counter and four hearts unless tutorialActive is set.
   */
  private static void drawStatusBar()
  {
    for (int x = 0; x < 240; x += 36) {
      drawFrame(127, x, 307, Graphics.BOTTOM | Graphics.LEFT, 0);
    }

    graphics.setColor(9906217);
    graphics.drawLine(0, 275, 240, 275);
    
    // The bar is a left cap, eight 6-pixel middles from x=86 to 128 and a right cap ending at 138.
    if (!tutorialActive)
    {
      drawFrame(310, 80, 291, Graphics.TOP | Graphics.LEFT, 0);
      for (int x = 86; x < 132; x += 6) {
        drawFrame(311, x, 291, Graphics.TOP | Graphics.LEFT, 0);
      }
      drawFrame(312, 138, 291, Graphics.TOP | Graphics.RIGHT, 0);
      // The filled layer is drawn over the empty one and clipped to progressBarWidth pixels, so its
      // visible length follows that value.
      setClipRect(80, 291, progressBarWidth, 12);
      drawFrame(307, 80, 291, Graphics.TOP | Graphics.LEFT, 0);
      for (int x = 86; x < 132; x += 6) {
        drawFrame(308, x, 291, Graphics.TOP | Graphics.LEFT, 0);
      }
      drawFrame(309, 138, 291, Graphics.TOP | Graphics.RIGHT, 0);
    }
    setClipRect(0, 0, SCREEN_W, SCREEN_H);
    if (!tutorialActive)
    {
      int earnings;
      // Negative results show as 0.
      if ((earnings = computeEarnings()) < 0) {
        earnings = 0;
      }
      drawFrame(59, 4, 307, Graphics.BOTTOM | Graphics.LEFT, 0);
      drawNumberLabel(earnings, 19, 306, 49, Graphics.BOTTOM | Graphics.LEFT, -1);
    }
    
    drawFrame(126, 237, 303, Graphics.BOTTOM | Graphics.RIGHT, 0);
    if (!tutorialActive)
    {
      // The hearts sit 16 pixels apart at x=161, 177, 193 and 209.
      int heartX = 161;
      for (int heart = 0; heart < 4; heart++)
      {
        int frame = 119;
        if (heart < 4 - livesLeft) {
          frame = 121;
        }
        
        // Only the leftmost frame-119 heart reacts. For 3000 after lifeLostTime, once the first 250
        // have passed, it blinks to 121 for 250 of every 500. With livesLeft 0 no index matches.
        if ((heart == 4 - livesLeft) && (lifeLostTime != -1) && (gameTime > lifeLostTime))
        {
          if (gameTime >= lifeLostTime + 3000)
          {
            // The lost heart falls away along a parabola
            int elapsed = gameTime - (lifeLostTime + 3000);
            // This works out to (e*e-464*e)/2000. The heart rises about 26 pixels by e=232, is
            // back at 304 at e=464, and by e=1000 it is 268 lower and 120 to the left.
            int dropY = (elapsed * 2 * 18 - elapsed * 500 + elapsed * elapsed) / 2000;
            int dropX = elapsed * -120 / 1000;

            drawFrame(121, heartX, 304, Graphics.BOTTOM | Graphics.RIGHT, 0);
            drawFrame(119, heartX + dropX, dropY + 304, Graphics.BOTTOM | Graphics.RIGHT, 0);
          }
          else
          {
            if ((gameTime > lifeLostTime + 250) && (gameTime % 500 < 250)) {
              frame = 121;
            }
            drawFrame(frame, heartX, 304, Graphics.BOTTOM | Graphics.RIGHT, 0);
          }
        }
        else {
          drawFrame(frame, heartX, 304, Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
        heartX += 16; }
    }
  }

/*
 * Keeps the game's saved progress, its high-score table and stored player name, and draws the
 * loading, HUD and name-entry screens on a full-screen canvas. A save is a fixed sequence of ints
 * and bytes written to the "savegame" record. Byte 6 of optionsRecord marks whether that save is
 * valid, and updateSaveFlag copies this mark into resourceOffsets. enterStage applies the side
 * effects of each stage number and then remembers that number in currentStage. All state is static,
 * and the stream fields bytesOut, dataOut, bytesIn and dataInput are scratch objects that are
 * nulled again after each use.
 */
// Main game canvas: saving and loading progress, the high-score table, player-name handling,
// stage changes and the drawing of the loading, HUD and name-entry screens.

    // Serialises the current run into the "savegame" record.
    private static void saveGame(int chapter, int totalScore, int livesLeft) {
        // The flag is cleared first, so a failed write leaves no valid save marked in memory. The
        // flag goes back to 1 only after writeRecord returns.
        optionsRecord[6] = 0;
        try {
            // Record layout, 27 bytes in all: three ints (chapter, score, budget), livesLeft,
            // three altarLevel bytes, three gateLevel bytes, two counterLevel/counterExtraLevel
            // pairs, refillLevel, two presence flags and walkSpeedLevel. loadSavedGame must read
            // them in exactly this order.
            bytesOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(bytesOut)).writeInt(chapter);
            dataOut.writeInt(totalScore);
            dataOut.writeInt(budget);
            dataOut.writeByte(livesLeft);

            for(int i = 0; i < 3; ++i) {
                dataOut.writeByte(altarLevel[i]);
            }

            for(int i = 0; i < 3; ++i) {
                dataOut.writeByte(gateLevel[i]);
            }

            for(int i = 0; i < 2; ++i) {
                dataOut.writeByte(counterLevel[i]);
                dataOut.writeByte(counterExtraLevel[i]);
            }

            dataOut.writeByte(refillLevel);
            // Writes 1 when findSlot finds slot type 6 and 0 when it returns emptySlot. For
            // example, a result of 2 gives 1 - 0 = 1.
            dataOut.writeByte(1 - (findSlot(6, 0) == emptySlot ? 1 : 0));
            dataOut.writeByte(1 - (findSlot(7, 0) == emptySlot ? 1 : 0));
            dataOut.writeByte(walkSpeedLevel);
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

        // This runs outside the try block, so resourceOffsets follows the flag even when the write
        // fails.
        updateSaveFlag();
    }

    private static void loadSavedGame() {
        // Defaults (chapter 1, score 0, livesLeft 4) are set first. They stay in place when there
        // is no save, and also for any field the read does not reach before it fails.
        resetProgress();
        if (optionsRecord[6] == 1) {
            byte[] data;
            if ((data = readRecord("savegame")) != null) {
                try {
                    bytesIn = new ByteArrayInputStream(data);
                    dataInput = new DataInputStream(bytesIn);
                    chapter = dataInput.readInt();
                    totalScore = dataInput.readInt();
                    budget = dataInput.readInt();
                    livesLeft = dataInput.readByte();

                    // All 18 slots are emptied before being rebuilt from the record, so slots left
                    // over from an earlier run do not remain.
                    for(int i = 0; i < 18; ++i) {
                        clearSlot(i);
                    }

                    allocSlot(5, resetThrow());

                    byte value;
                    for(int i = 0; i < 3; ++i) {
                        // A negative stored byte means no unit was saved, so only values of zero
                        // or more recreate a slot.
                        if ((value = dataInput.readByte()) >= 0) {
                            allocSlot(1, allocAltar(i, value));
                        }
                    }

                    for(int i = 0; i < 3; ++i) {
                        if ((value = dataInput.readByte()) >= 0) {
                            allocSlot(2, allocGate(i, value));
                        }
                    }

                    for(int i = 0; i < 2; ++i) {
                        if ((value = dataInput.readByte()) >= 0) {
                            allocSlot(3, allocCounter(i, value));
                        }

                        if ((value = dataInput.readByte()) >= 0) {
                            counterExtraLevel[i] = value;
                            allocSlot(9, i);
                        }
                    }

                    if ((value = dataInput.readByte()) >= 0) {
                        allocSlot(4, allocRefill(value));
                    }

                    // These two bytes are the presence flags that saveGame wrote from its findSlot
                    // checks.
                    if (dataInput.readByte() == 1) {
                        rushActive = false;
                        allocSlot(6, 0);
                    }

                    if (dataInput.readByte() == 1) {
                        platePair = emptyMarker;
                        allocSlot(7, 0);
                    }

                    // walkSpeedLevel is always restored and slot 8 is always allocated, whatever
                    // the earlier bytes held.
                    walkSpeedLevel = dataInput.readByte();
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
        // totalScore to 0.
        int score = totalScore;
        loadHighScores(0);
        showSubmit = false;
        // Row 9 holds the lowest listed score. A new score must be strictly greater, so tying last
        // place does not enter the table.
        if (score > scoreValues[9]) {
            playerName = readPlayerName();
            String name = readTextInput(stringTable[31], playerName, 35, 8);

            int slot;
            insertEntry:
            {
                if (scoreSlot != 0 || scoreValues == null) {
                    loadHighScores(0);
                }

                slot = -1;

                int i;
                // The new score takes the first row whose score is lower, so equal scores already
                // listed stay above it. With 900, 800, 800, 500, a new 800 lands in row 3.
                for(i = 0; i < 10; ++i) {
                    if (score > scoreValues[i]) {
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
                        scoreValues[row + 1 + i * 10] = scoreValues[row + i * 10];
                    }

                    for(i = 0; i < 2; ++i) {
                        scoreNames[row + 1 + i * 10] = scoreNames[row + i * 10];
                    }
                }

                scoreValues[slot] = score;
                scoreValues[slot + 10] = slot;
                scoreValues[slot + 20] = 0;
                // The entry time is stored in whole seconds since the epoch, which fits in an int.
                scoreValues[slot + 30] = (int)(System.currentTimeMillis() / 1000L);
                scoreValues[slot + 40] = 0;
                scoreNames[slot] = name;
                scoreNames[slot + 10] = "";
            }

            if (slot >= 0) {
                int nextRank = 1;
                int lastRank = -1;

                // Ranks are rebuilt from the top. lastRank holds the score that started the
                // current rank. A row keeps that rank only if its score is equal and its column 40
                // is non-zero, and new rows have column 40 set to 0. So scores 900, 800, 800 with
                // column 40 set on the third row give ranks 1, 2, 2.
                for(int row = 0; row < 10; ++row) {
                    if (scoreValues[row] == lastRank && scoreValues[row + 40] != 0) {
                        scoreValues[row + 10] = nextRank;
                    } else {
                        scoreValues[row + 10] = row + 1;
                        nextRank = row + 1;
                        lastRank = scoreValues[row];
                    }
                }

                saveHighScores();
            }

            // The name is stored as the default for next time and the table is saved again after
            // showSubmit is set. Both happen whenever the score passed the first check.
            writePlayerName(name);
            pendingMenu = 5;
            showSubmit = true;
            saveHighScores();
        }

        // Progress is reset whether or not the score reached the table.
        resetProgress();
        sessionEndRequested = true;
    }

    private static void resetProgress() {
        totalScore = 0;
        chapter = 1;
        livesLeft = 4;
        currentStage = 0;
        initGameState();
    }

    private static void enterStage(int stage) {
        // Each case performs the work of entering one stage. Stages not listed here do nothing
        // beyond being stored in currentStage after the switch.
        switch(stage) {
        case 1:
            if (!tutorialActive) {
                stageClockRunning = true;
            }
            break;
        case 2:
            clearSavedGame();
            recordHighScore();
            break;
        case 3:
            enterScreen(4, -1);
            // The chapter adds budget minus stageStartBudget to the score.
            totalScore += budget - stageStartBudget;
            // From chapter 48 on, the save is cleared instead of storing a chapter beyond it.
            // Otherwise chapter + 1 is saved, so resuming starts at the next chapter.
            if (chapter >= 48) {
                clearSavedGame();
            } else {
                saveGame(chapter + 1, totalScore, livesLeft);
            }
            break;
        case 5:
            // Only the first chapter of each group of 12 changes the scene group. Chapter 13 calls
            // setScene(1), while chapter 14 makes no call.
            if ((chapter - 1) % 12 == 0) {
                setScene((chapter - 1) / 12);
            }

            if (chapter != optionsRecord[3]) {
                optionsRecord[3] = (byte)chapter;
                saveOptions();
            }

            // Chapter 1 reads chapterTable entries 1 and 0, and chapter 2 reads entries 5 and 4.
            showMessage(chapterTable[4 * (chapter - 1) + 1], 0);
            setStageLength(1000 * chapterTable[4 * (chapter - 1)]);
            break;
        case 6:
            // Intermission mode 1 is for chapter 1, mode 2 for the first chapter of each later
            // group of 12 (13, 25, 37), and mode 0 for all others.
            if (chapter == 1) {
                initIntermission(1);
            } else if ((chapter - 1) % 12 == 0) {
                initIntermission(2);
            } else {
                initIntermission(0);
            }
            break;
        case 7:
            loadImageGroup(7);
            String s;
            if (chapter <= 1) {
                storyAdvanceTime = -1;
                s = stringTable[40];
                storyFrame = 404;
            } else {
                // From chapter 2 on, storyAdvanceTime is set 3000 ahead of the current gameTime.
                // Chapter 1 uses -1 instead.
                storyAdvanceTime = gameTime + 3000;
                s = stringTable[315];
                storyFrame = 405;
            }

            // Box height is the number of whole small-font lines that fit between y 145 and the
            // bottom text area less 8 pixels of margin, plus 4. Its y is then set from the
            // midpoint of that space. With bottom-font height 20 and small-font height 16:
            // (306-20-153)/16 = 8 lines, so height 132, and y = 143 - 138 + 146 = 151.
            setupTextBox(0, s, 7, (306 - getFontHeight(1024)) / 2 - (145 + ((306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (306 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15, true);
            break;
        case 9:
            enterScreen(5, -1);
            // The budget for the retry is taken from the current stageStartBudget. The save keeps
            // the current chapter, with livesLeft lowered by one.
            budget = stageStartBudget;
            saveGame(chapter, totalScore, livesLeft - 1);
            lifeLostTime = gameTime;
            break;
        case 10:
            buildMenuEntries();
            selectedEntry = 0;
            previousEntry = 0;
            shownBudget = budget;
            slideStartTime = 0;
            // With no entries built, the stage only sets shopDone and makes no call to
            // moveSelection.
            if (entryCount <= 0) {
                shopDone = true;
            } else {
                shopDone = false;
                popupStartTime = -1;
                popupEndTime = -1;
                moveSelection(0);
            }
            break;
        case 11:
            recordHighScore();
        }

        currentStage = stage;
    }

    private static void drawLoading() {
        if (tilesLoaded) {
            // The 26-pixel grid covers the 240x307 screen in 10 columns and 12 rows. The last
            // tiles start at x 234 and y 286.
            for(int y = 0; y < SCREEN_H; y += TILE_SIZE) {
                for(int x = 0; x < SCREEN_W; x += TILE_SIZE) {
                    drawFrame(20, x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        } else {
            graphics.setColor(7446955);
            graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        }

        String text = stringTable[19];

        int i;
        // The loop adds loadingTicks % 3 + 1 dots, so the text cycles through one, two and three
        // dots.
        for(i = loadingTicks % 3; i >= 0; --i) {
            text = text + '.';
        }

        graphics.setColor(2775432);
        drawText(0, text, 7, 306 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
        if (tilesLoaded && menuBackgroundReady) {
            // -1 marks that the blink sequence has not started. The first frame records the tick
            // it starts on.
            if (blinkStart == -1) {
                blinkStart = loadingTicks;
            }

            // A seven-step cycle. Steps 1 to 4 set one more field on the pair each, and step 6
            // skips drawing, so the card is hidden one tick in seven.
            i = (loadingTicks - blinkStart) % 7;
            // The pair is allocated and freed again within this one call. Its two entries sit at
            // pair*2 and pair*2 + 1 in the item arrays.
            int pair = allocPair(0);
            if (i > 0) {
                itemColor[pair << 1] = 0;
            }

            if (i > 1) {
                itemKind[1 + (pair << 1)] = 1;
            }

            if (i > 2) {
                itemColor[1 + (pair << 1)] = 1;
            }

            if (i > 3) {
                itemExtra[1 + (pair << 1)] = 0;
            }

            if (i != 6) {
                drawDish(pair, 120, 153, true, -1, false);
            }

            clearPair(pair);
        }

    }

    private static void updateSaveFlag() {
        // Entry 541 becomes 0 and bit 0 of entry 544 is set when a save exists. Otherwise entry
        // 541 becomes 2 and AND with -2 clears only bit 0.
        if (optionsRecord[6] == 1) {
            resourceOffsets[541] = 0;
            resourceOffsets[544] = (short)(resourceOffsets[544] | 1);
        } else {
            resourceOffsets[541] = 2;
            resourceOffsets[544] = (short)(resourceOffsets[544] & -2);
        }

    }

    private static void startLevel(int chapter, int totalScore) {
        // resetProgress must run before the assignments below, since it would set chapter back to
        // 1 and the score to 0.
        clearSavedGame();
        resetProgress();
        GameScreen.chapter = chapter;
        GameScreen.totalScore = totalScore;
        // The starting score also becomes the budget.
        budget = totalScore;
        livesLeft = 4;
        menuClosed = true;
    }

    private static void drawMenuBackground() {
        for(int y = 0; y < SCREEN_H; y += TILE_SIZE) {
            for(int x = 0; x < SCREEN_W; x += TILE_SIZE) {
                drawFrame(20, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }
        }

        // Set when the framed panel (with title) is drawn instead of the scenery.
        boolean framed;
        if (menuBackgroundReady) {
            // Modes 9, 7, 8, 5, 3 and -1 get the framed panel. Any other mode gets the animated
            // scenery.
            int mode = menuStack[menuDepth];
            if (mode != 9 && mode != 7 && mode != 8 && mode != 5 && mode != 3 && mode != -1) {
                drawFrame(0, 120, 1, Graphics.TOP | Graphics.HCENTER, 0);

                // Each of these loops runs once: the left one steps from 11 to a negative value,
                // and the right one steps from 229 past 240.
                for(int x = 11; x >= 0; x -= 37) {
                    drawFrame(7, 11, 87, Graphics.BOTTOM | Graphics.RIGHT, 0);
                }

                for(int x = 229; x < 240; x += 37) {
                    drawFrame(7, 229, 87, Graphics.BOTTOM | Graphics.LEFT, 0);
                }

                graphics.setColor(16776794);
                graphics.fillRect(0, 87, SCREEN_W, 191);
                if (!confirmDialogOpen) {
                    graphics.setColor(16777215);
                    // The height works out to selectionBarY + h - selectionBarY = h, giving a white
                    // strip one small-font line tall at y selectionBarY.
                    graphics.fillRect(0, selectionBarY, SCREEN_W, selectionBarY + getFontHeight(0) - selectionBarY);
                }

                for(int x = 0; x < 240; x += 37) {
                    drawFrame(6, x, 303, Graphics.BOTTOM | Graphics.LEFT, 0);
                }

                // phase runs from 0 to 4 over each 1000 units of currentTime, and the four sprites
                // are offset by one frame each. At 1650 the phase is 3, giving frames 4, 5, 1 and
                // 2.
                int phase = 5 * (currentTime % 1000) / 1000;
                drawFrame(phase + 1, 41, 15, Graphics.BOTTOM | Graphics.HCENTER, 0);
                drawFrame(1 + (phase + 1) % 5, 61, 18, Graphics.BOTTOM | Graphics.HCENTER, 0);
                drawFrame(1 + (phase + 2) % 5, 180, 25, Graphics.BOTTOM | Graphics.HCENTER, 0);
                drawFrame(1 + (phase + 3) % 5, 201, 12, Graphics.BOTTOM | Graphics.HCENTER, 0);
                if (!confirmDialogOpen) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, selectionBarY, SCREEN_W, selectionBarY + getFontHeight(0) - selectionBarY);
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
                fillGradient(3, 4, 234, 86, 16777215, 11459583, 8);
                graphics.setColor(11459583);
                graphics.fillRect(3, 90, 234, y - 90);
                graphics.setColor(241130);
                graphics.drawRect(3, 4, 233, y - 4);
                drawFrame(21, 8, 8, Graphics.TOP | Graphics.LEFT, 0);
                drawFrame(21, 232, 8, Graphics.TOP | Graphics.RIGHT, 0);
                framed = true;
            }
        } else {
            framed = false;
        }

        if (!confirmDialogOpen && framed) {
            String text = stringTable[menuTitleId];
            // Entry 49 replaces the title given by menuTitleId in modes 0 and 3.
            if (menuStack[menuDepth] == 0 || menuStack[menuDepth] == 3) {
                text = stringTable[49];
            }

            graphics.setColor(16772710);
            outlineColor = 3158064;
            drawText(1025, text, 120, 19, Graphics.TOP | Graphics.HCENTER);
        }

    }

    private static String formatScores() {
        // Each of the ten rows fills the template's arguments 1, 2 and 3 with rank, name and
        // score. A null name becomes the text "null" through string concatenation.
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 10; ++i) {
            String text = stringTable[51];
            text = replaceArg(text, scoreValues[i + 10] + "", 1);
            text = replaceArg(text, scoreNames[i] + "", 2);
            text = replaceArg(text, scoreValues[i] + "", 3);
            buffer.append(text);
        }

        return buffer.toString();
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
        for(int y = 0; y < SCREEN_H; y += TILE_SIZE) {
            for(int x = 0; x < SCREEN_W; x += TILE_SIZE) {
                drawFrame(20, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }
        }

        // The box is centred on x 120, and the text starts 3 pixels inside it. A width of 100
        // gives boxX 70 and text x 73. Widths over 238 are capped, so the box starts at 1 and the
        // text at 3.
        int boxWidth = nameBoxWidth;
        int x = 120 - (boxWidth >> 1) + 3;
        if (boxWidth > 238) {
            boxWidth = 238;
            x = 3;
        }

        int lineHeight = getFontHeight(0);
        int boxX = 120 - (boxWidth >> 1);
        String text = inputText;
        graphics.setColor(540784);
        drawText(0, stringTable[31], 120, 19, Graphics.TOP | Graphics.HCENTER);
        // The box sits one line plus an eighth of a line below the title at y 19, but never higher
        // than y 140.
        int boxY = lineHeight + 19 + (lineHeight >> 3);
        if (boxY < 140) {
            boxY = 140;
        }

        // Centres one text line in the 26-pixel box.
        int y = boxY + 13 - (lineHeight >> 1);
        graphics.setColor(16777079);
        graphics.fillRect(boxX, boxY, boxWidth - 1, 26);
        graphics.setColor(4737088);
        graphics.drawRect(boxX, boxY, boxWidth - 1, 26);
        graphics.setColor(540784);
        drawText(0, text, x, y, Graphics.TOP | Graphics.LEFT);
        String tail = inputText;
        int textLength = tail.length();
        int cursorWidth;
        // Blinking underscore cursor after the name, or underline under the last character.
        if (textLength < 8 && (textLength <= 0 || lastKeyErased || currentTime - lastEditTime > 1000)) {
            cursorWidth = textWidth(0, "_");
        } else {
            // The last character is cut off so that the underline starts at the width of the rest.
            // For "ABC" the line runs under "C", starting at the width of "AB".
            cursorWidth = textWidth(0, tail.substring(textLength - 1, textLength));
            tail = tail.substring(0, textLength - 1);
        }

        int cursorX = x + textWidth(0, tail);
        int cursorY = y + lineHeight;
        graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        drawSoftKeys(36, 34);
    }

    public GameScreen() {
        // Passing false to GameCanvas keeps key events delivered to the usual key methods.
        super(false);
    }

    public GameScreen(MainMIDlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // gameThread is created on this Runnable but not started here. instance and midlet are
        // static, so the latest constructed screen replaces any earlier one.
        gameThread = new Thread(this);
    }
}
