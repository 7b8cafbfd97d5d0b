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
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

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
    private static byte[] pngDataTag = "IDAT".getBytes();
    /** RGB565 palettes; entry 0 of each palette is left unused. */
    private static short[][] palettes;
    /**
     * Set only after the palette resource has been read without an exception; until then every
     * loadImageGroup call tries again.
     */
    private static boolean dataLoaded = false;
    /** Payload of the PNG chunk being written. */
    private static byte[] buffer = new byte[4096];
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
    private static boolean[] flags;
    private static int animTick;
    private static byte[][] frameData;
    private static PlayerListener playerListener = new MediaPlayerListener();
    private static Player player;
    private static boolean soundOn = false;
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int keyState;
    private static int selectedIndex = -1;
    private static int emptySlot = -1;
    private static Graphics currentGraphics = null;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 240;
    private static int viewHeight = 307;
    private static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static int frameCount;
    private static boolean keyPressed;
    private static int menuIndex;
    private static boolean keyReleased;
    private static int menuCount;
    private static int menuScroll;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int[] keyRepeatCounts = new int[4];
    private static byte[] mapData;
    private static byte[] mapLayer;
    private static short[] resourceOffsets;
    private static int[] config;
    private static boolean loading;
    private static boolean loaded;
    private static boolean needsRepaint;
    private static int loadProgress;
    private static DataInputStream resourceIn;
    private static String[] texts = new String[322];
    private static int[] counters = new int[20];
    private static boolean[] eventFlags = new boolean[264];
    private static boolean[] unlocked = new boolean[20];
    private static int tickCount = 0;
    private static boolean paused;
    private static Graphics bufferGraphics;
    private static boolean hidden = false;
    private static boolean saving;
    private static ByteArrayOutputStream bytesOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bytesIn;
    private static DataInputStream dataInput;
    private static boolean recordExists;
    private static boolean recordChanged;
    private static boolean settingsLoaded;
    public static boolean running;
    private static boolean exitRequested;
    private static boolean started;
    private static GameState midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int keyCode;
    private static Object lock = new Object();
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static boolean dialogActive;
    private static boolean dialogDone;
    private static boolean textScrolling;
    private static boolean textDone;
    private static int messageTimer;
    private static String messageText;
    private static int[] statsBase = new int[5];
    private static int[] statsBonus = new int[5];
    private static int[] equipment = new int[9];
    private static int levelIndex;
    private static int stageIndex;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static int playerFrame;
    private static int playerHp;
    private static int playerMaxHp;
    private static int attack;
    private static int defense;
    private static int speed;
    private static int experience;
    private static int gold;
    private static int[] itemIds;
    private static String[] dialogLines;
    private static int itemCount;
    private static int itemIndex;
    private static int itemScroll;
    private static int shopIndex;
    private static int[] itemCosts = new int[150];
    private static String[] itemNames = new String[150];
    private static String[] itemDescriptions = new String[150];
    private static boolean itemSelected;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int scrollX;
    private static int scrollY;
    private static int enemyCount;
    private static int enemyIndex;
    private static int enemyType;
    private static String statusText;
    private static String titleText;
    private static boolean inBattle;
    private static int battleTimer;
    private static int battleResult;
    private static int damageValue;
    private static int comboCount;
    private static boolean battleOver;
    private static byte[] saveData;
    private static byte[] optionsRecord;
    private static boolean playerTurn;
    private static boolean enemyTurn;
    private static Random random;
    private static int[] randomTable;
    private static int bonusValue;
    private static String dialogText;
    private static int dialogId;
    private static int[] dialogData;
    private static int dialogLine;
    private static int dialogPage;
    private static int dialogTimer;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineHeight;
    private static int fadeLevel;
    private static int fadeStep;
    private static int flashTimer;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static byte[] levelData;
    private static int animTimer;
    private static int animPhase;
    private static int animSpeed;
    private static int animFrame;
    private static boolean effectActive;
    private static int effectTimer;
    private static int effectX;
    private static int effectY;
    private static int effectType;
    private static boolean bossActive;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static int bossTimer;
    private static int bossAttack;
    private static int bossPhase;
    private static boolean particlesActive;
    private static int particleCount;
    private static short[] tileTable;
    private static int particleLife;
    private static int[] particleX;
    private static int[] particleY;
    private static short[] cellTypes;
    private static boolean[] cellRevealed;
    private static int[] cellStates;
    private static int cellCount;
    private static int cellIndex;
    private static int gridRows;
    private static int gridCols;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyHp;
    private static int[] enemyMaxHp;
    private static int[] enemyAttack;
    private static int[] enemyDefense;
    private static int[] enemySpeed;
    private static int[] enemyState;
    private static int[] enemyTimer;
    private static int[] enemyFrame;
    private static int[] enemyDirection;
    private static int[] enemyTypes;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectType;
    private static int[] objectState;
    private static int[] objectTimer;
    private static int[] objectFrame;
    private static int[] objectFlags;
    private static boolean moving;
    private static int moveStartTime;
    private static int moveEndTime;
    private static int moveSteps;
    private static int moveDirection;
    private static int moveTarget;
    private static boolean eventActive;
    private static int eventId;
    private static int eventStep;
    private static int eventFlag;
    private static int eventTime;
    private static int eventResult;
    private static int[] eventIds;
    private static int[] eventParams;
    private static int[] eventTimes;
    private static int[] cardTypes;
    private static int[] cardIcons;
    private static int[] cardValues;
    private static int[] cardStates;
    private static short[] effectBuffer;
    private static int scoreValue;
    private static int highScore;
    private static int[] hudValues;
    private static int[] hudTargets;
    private static int bonusLevel;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    private static boolean bonusActive;
    private static boolean bonusShown;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barValue;
    private static int barMax;
    private static int iconIndex;
    private static int iconX;
    private static int iconY;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int selectionX;
    private static int selectionY;
    private static int selectionIndex;
    private static int selectionCount;
    private static int optionIndex;
    private static int optionCount;
    private static int optionValue;
    private static boolean hudVisible;
    private static boolean panelVisible;
    private static boolean selectionLocked;
    private static int soundId;
    private static int musicId;
    private static int volume;
    private static boolean musicOn;
    private static int saveSlot;
    private static int loadSlot;
    private static int recordId;
    private static int recordSize;
    private static int checksumValue;
    private static int fileOffset;
    private static int fileLength;
    private static int chapter;
    private static int checkpoint;
    private static int difficulty;
    private static boolean gameOver;
    private static int hintIndex;
    private static int hintTimer;
    private static int hintCount;
    private static int hintTick;
    private static boolean hintShown;
    private static int[] hintData;
    private static int targetX;
    private static int targetY;
    private static int targetIndex;
    private static int targetRow;
    private static int targetCol;
    private static int targetType;
    private static int targetTimer;
    private static short[] hudSlots;
    private static boolean targetLocked;
    private static int idleTimer;
    private static int idleTicks;
    private static int introStep;
    private static int introTimer;
    private static int creditsTimer;
    private static int creditsY;
    private static int endingStep;
    private static int endingTimer;
    private static int pauseIndex;
    private static int pauseTimer;
    private static boolean creditsShown;
    private static int warnCount;
    private static String hudText;
    private static boolean endingShown;
    private static int errorCount;
    private static int retryCount;
    private static int retryTimer;
    private static boolean frameReady;
    private static int lastTime;
    private static int elapsedTime;
    private static int frameDelay;
    private static int frameStart;
    private static int frameTime;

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

    /** Stores a big-endian int in the chunk payload buffer. */
    private static void putInt(int offset, int value) {
        // Big-endian order, as PNG requires for the IHDR width and height and the final Adler-32;
        // fills buffer[offset] through buffer[offset + 3].
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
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

    /** Writes one PNG chunk (length, type, payload from buffer, CRC). */
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the type and payload but not the length field, so it is reset here and
        // fed only with those two parts.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(buffer, length);
        updateCrc(type, 4);
        updateCrc(buffer, length);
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
        int paletteId = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // Bit depth 8: one byte per palette index, or one byte per channel for RGBA.
        buffer[8] = 8;
        boolean alpha = false;
        if (paletteId == 255) {
            alpha = true;
        }
        hasAlpha = alpha;
        // Colour type 6 is RGBA and 3 is palette-indexed; the three zero bytes after it select
        // deflate compression, adaptive filtering and no interlacing.
        if (alpha) {
            buffer[9] = 6;
        } else {
            buffer[9] = 3;
        }
        buffer[10] = 0;
        buffer[11] = 0;
        buffer[12] = 0;
        writeChunk(chunkIhdr, 13);
        if (paletteId != 255) {
            // expand RGB565 entries to 8 bits per channel
            for (int entry = 1; entry < palettes[paletteId].length; entry++) {
                short color = palettes[paletteId][entry];
                int red = color >> 11 & 0x1f;
                // Scaling 5 bits to 8 repeats the top bits in the low ones: red 31 gives 248 + 7 =
                // 255, red 16 gives 128 + 4 = 132.
                buffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                // Green has 6 bits, so it shifts by 2 and 4 instead: 63 gives 252 + 3 = 255.
                buffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                buffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteType, palettes[paletteId].length * 3 + 3);
            // The one-byte tRNS payload is buffer[0], still the top byte of the width from IHDR,
            // so for any width below 2^24 palette index 0 is fully transparent and every other
            // index stays opaque.
            writeChunk(pngTransparencyTag, 1);
        }
        // On the first build of an image offset equals pixelOffset, which makes this 0.
        pixelDataOffset = offset - pixelOffset;
        // zlib header
        buffer[0] = 120;
        buffer[1] = -38;
        writeChunk(pngDataTag, 2);
        // Adler-32 sums
        int adlerA = 1;
        int adlerB = 0;
        // Counts scanline positions: each row has one filter byte plus width pixels; e.g. width
        // 10, height 2 gives 22 positions, of which 0 and 11 are filter bytes.
        int remaining = (width + 1) * height;
        int column = 0;
        do {
            // Block limits keep each stored block plus its 5-byte header inside the 4096-byte
            // buffer: 4087 + 5 = 4092, and for RGBA at most 1015 positions of 4 bytes, 4060 + 5 =
            // 4065.
            int blockSize = remaining;
            if (paletteId == 255 && blockSize > 1015) {
                blockSize = 1015;
            } else if (blockSize > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            if (paletteId == 255) {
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
                        buffer[written + 5] = (byte) red;
                        adlerA = (adlerA + red) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        written++;
                        buffer[written + 5] = (byte) green;
                        adlerA = (adlerA + green) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        written++;
                        buffer[written + 5] = (byte) blue;
                        adlerA = (adlerA + blue) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        written++;
                        // Alpha leaves through the shared tail below, which also writes the zero
                        // filter byte for row-start positions.
                        value = alphaValue;
                    }
                    column++;
                    buffer[written + 5] = (byte) value;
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
                    // The payload starts at buffer[5], after the stored-block header filled in
                    // below.
                    buffer[n + 5] = (byte) value;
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
                buffer[0] = 1;
            } else {
                buffer[0] = 0;
            }
            // LEN is little-endian, unlike PNG's own integers.
            buffer[1] = (byte) blockSize;
            buffer[2] = (byte) (blockSize >>> 8);
            // NLEN is the one's complement of LEN: (char) -1 is 65535, so a 4087-byte block gives
            // 61448.
            buffer[3] = (byte) ((char) -1 - blockSize);
            buffer[4] = (byte) ((char) -1 - blockSize >>> 8);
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

    /** Index of the group's image with the given transform (0 = the base image). */
    private static int findFrame(int group, int op) {
        // frameOps[i] holds the transform of image i + 1, so the scan stops one slot after the
        // matching code; e.g. base 10 with variants 4 and 6 has frameOps[10] = 4, [11] = 6, [12] =
        // 15, and op 6 reads 4 at 10, 6 at 11 and returns 12.
        int index = resourceOffsets[group + 46];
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
     * group must be loaded first, since images[index] is null otherwise.
     */
    private static int getImageHeight(int group) {
        int index = findFrame(group, 0);
        return images[index].getHeight();
    }

    private static int getImageWidth(int group) {
        int index = findFrame(group, 0);
        return images[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        // First image slot of the group; its slots end where the next group's begin, at
        // resourceOffsets[group + 38].
        int index = resourceOffsets[group + 37];
        // Palette resource format: an unsigned count byte, then per palette an unsigned size byte
        // and size - 1 big-endian shorts for entries 1 onward, so entry 0 is never read and stays
        // 0.
        if (!dataLoaded) {
            try {
                openResource("p", 0L);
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
                dataLoaded = true;
            } catch (Exception e) {}
        }
        // Only the first slot is checked, since loading fills a group's slots together and
        // unloadImageGroup clears them together.
        if (images[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // loadImage returns the slot after the image and all its variants, so each pass moves
            // past a whole variant list.
            for (; index < resourceOffsets[37 + (group + 1)]; index = loadImage(index)) {
                showLoading(2, index);
            }
            closeResource();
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
            readResource(start, size, rowBuffer);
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
                    int op = ops[n];
                    for (int p = 0; p < pixelDataOffset; p++) {
                        rowBuffer[p + pixelOffset] = decodeBuffer[p];
                    }
                    switch (op) {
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
}
