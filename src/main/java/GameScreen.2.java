/*
 * Supplies the drawing, timing, resource, sound, record-store and key-queue support for a MIDP
 * game canvas whose state is held entirely in static fields. Resource reads go through openStream,
 * which closes any earlier stream, opens a named bundled resource and skips to a byte offset;
 * readFully and readUTF then consume the shared resourceStream. Long loads call tickFrame, which
 * advances the smoothed clock and calls suspend about every 400 ms once loaded is set. loadSection
 * must have run for a section before playSoundEffect can find its bytes in frameData. Key presses
 * and releases are queued as shifted codes in counters and flags, and also wake any thread waiting
 * on keyLock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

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
 * Every field and most methods are static, so there is one shared screen state; instance supplies
 * an object where one is needed, such as for getResourceAsStream and the injected key presses.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] lookupTable;
   private static int horizontalPan;
   private static int zoomLevel;
   private static byte[] chunkIhdr = "IHDR".getBytes();
   private static byte[] pngEndTag = "IEND".getBytes();
   private static byte[] pngDataTag = "IDAT".getBytes();
   private static short[][] palettes;
   private static byte[] buffer = new byte[4096];
   private static byte[] rowBuffer = new byte[35020];
   private static int colorType;
   private static int bitDepth;
   /**
    * Image slots for drawn frames; findFrame picks the slot for a frame index and transform.
    */
   private static Image[] images = new Image[427];
   /**
    * Per-section flags set by loadSection once all of a section's sound data has been read.
    */
   private static boolean[] frameDone;
   private static int bufferPos;
   private static byte[][] frameData;
   private static PlayerListener playerListener = new SoundListener();
   /**
    * Index of the sound effect last started, or -1 when nothing is recorded as playing; stopPlayer
    * acts only when it is not -1.
    */
   private static Player player;
   private static boolean soundOn = false;
   /**
    * Proportional bold fonts in small, medium and large sizes, plus a plain small system font,
    * chosen by getFont.
    */
   private static Font smallFont = Font.getFont(64, 1, 8);
   private static Font boldFont = Font.getFont(64, 1, 0);
   private static Font largeFont = Font.getFont(64, 1, 16);
   private static Font font = Font.getFont(0, 0, 8);
   private static int textColor;
   /**
    * selectedIndex, selected and offscreenGraphics cache the font index, frame counter and
    * Graphics last used by drawText, so setFont runs only when one of them changes.
    */
   private static int selectedIndex = -1;
   private static int selected = -1;
   private static Graphics offscreenGraphics = null;
   private static int menuIndex = 0;
   private static int clipY = 0;
   private static int screenWidth = 240;
   private static int screenHeight = 307;
   private static int scrollX;
   /**
    * currentTime is the smoothed game clock in milliseconds since startTime, advanced by
    * updateTimer.
    */
   private static int currentTime;
   private static int cursorKandX;
   private static int cursorKandY;
   private static boolean clearPending;
   private static int difficulty;
   private static boolean paused2;
   private static int newTime;
   private static int dragX;
   private static int bonusLevel;
   private static int animOffset;
   private static int startTime;
   /**
    * Timestamps of the last four updateTimer calls, oldest first; bonusLevel counts how many are
    * valid, up to 4.
    */
   private static int[] cursorHistory = new int[4];
   private static byte[] optionsRecord;
   private static byte[] colorTable;
   private static short[] frameIndexTable;
   private static int[] cellStates;
   private static boolean loaded;
   private static DataInputStream resourceStream;
   private static String[] stringTable = new String[322];
   /**
    * Key event queue: counters holds shifted key codes, flags holds true for press and false for
    * release, and animTick is the number of queued events.
    */
   private static int[] counters = new int[20];
   private static boolean[] cellRevealed = new boolean[264];
   private static boolean[] flags = new boolean[20];
   private static int animTick = 0;
   private static boolean frameReady;
   private static Graphics graphics;
   private static boolean dirty2;
   public static boolean suspended;
   private static boolean dialogOpen;
   private static boolean dialogRunning;
   private static GameScreen instance;
   private static int lastKeyTime;
   private static Object keyLock = new Object();
   private static boolean introPlaying;
   private static boolean dialogOpen2;
   private static int lastSuspendTime;
   private static int draw;

   private static void drawFrame(int idx, int x, int y, int anchor, int trans) {
      int w;
      int h;
      w = getFrameWidth(idx);
      h = getFrameHeight(idx);
      // these transforms rotate the frame by 90 degrees
      if (trans == 1 || trans == 3 || trans == 6 || trans == 7) {
         int t = w;
         w = h;
         h = t;
      }

      // Anchor bits 1 and 8 shift left by half or all of the width, and bits 2 and 32 shift up by
      // half or all of the height; for example, width 20 with anchor 1 moves x left by 10.
      x -= (anchor & 1) != 0 ? w >> 1 : ((anchor & 8) != 0 ? w : 0);
      y -= (anchor & 2) != 0 ? h >> 1 : ((anchor & 32) != 0 ? h : 0);
      // The position is already adjusted for the anchor, so the image is drawn from its top-left
      // corner.
      int i = findFrame(idx, trans);
      graphics.drawImage(images[i], x, y, 0);
   }

   private static void loadSection(int i) {
      // The first call sets up the sound tables: two section flags and eleven frameData slots.
      if (!soundOn) {
         player = null;
         bufferPos = -1;
         frameDone = new boolean[2];
         frameData = new byte[2 + 9][];

         for(int k = 0; k < 2; ++k) {
            frameDone[k] = false;
         }

         soundOn = true;
      }

      if (frameDone[i]) {
         return;
      }

      // The section's first entry and entry count come from frameIndexTable, and cellStates gives
      // the section's byte offset in resource "s".
      short id = frameIndexTable[i + 375 + 80];
      short count = frameIndexTable[i + 453];
      int size = cellStates[id + 4];

      try {
         openStream("s", size);

         for(int n = id; n < id + count; ++n) {
            tickFrame(3, n);
            byte type = colorTable[n];
            // Entries are stored back to back, so each must be either read or skipped to reach the
            // next one.
            int len = cellStates[n + 12 + 4];
            switch(type) {
            // These are the types playSoundEffect can play; each is read into its frameData slot
            // unless that slot is already filled.
            case 1:
            case 3:
            case 4:
            case 9:
            case 11:
               short index = frameIndexTable[n + 375 + 82];
               if (frameData[index] == null) {
                  frameData[index] = new byte[len];
                  readFully(0, len, frameData[index]);
               }
               break;
            default:
               long skip;
               // skip may skip fewer bytes than asked, so it is repeated until the whole entry is
               // passed.
               for(long skipped = (long)len; skipped > 0L; skipped -= skip) {
                  skip = resourceStream.skip(skipped);
               }
               break;
            }
         }

         // This is reached only when every entry was read; an exception leaves the flag false, so
         // a later call tries the section again.
         frameDone[i] = true;
         return;
      } catch (Exception e) {
      }

   }

   private static void playSound(int frameIndex, String mime, int loopCount) {
      stopPlayer();

      try {
         // The current player is already stopped, and the sound is played from the bytes that
         // loadSection stored.
         player = Manager.createPlayer(new ByteArrayInputStream(frameData[frameIndex]), mime);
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

   private static void playSoundEffect(int i, int loopCount) {
      int type = colorTable[i];
      // Nothing plays when the first option byte is zero or the entry's type is zero.
      if (optionsRecord[0] == 0 || type == 0) {
         return;
      }

      stopPlayer();
      short frameIndex = frameIndexTable[i + 375 + 82];
      switch(type) {
      case 1:
         playSound(frameIndex, "audio/midi", loopCount);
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
         playSound(frameIndex, "audio/x-wav", loopCount);
         break;
      case 4:
         playSound(frameIndex, "audio/amr", loopCount);
         break;
      case 9:
         playSound(frameIndex, "audio/mpeg", loopCount);
         break;
      case 11:
         // Type 11 bytes are a tone sequence handed to the device tone player's ToneControl
         // instead of a media stream.
         int frame = frameIndex;
         stopPlayer();

         try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ToneControl control = (ToneControl)player.getControl("ToneControl");
            control.setSequence(frameData[frame]);
            player.start();
         } catch (Exception e) {
         }
      }

      // Records which effect is current so that stopPlayer and stopSoundIfIdle can act on it.
      bufferPos = i;
   }

   private static void stopSoundIfIdle(int i) {
      // Stops playback only when the current effect is the one at index 0.
      if (0 == bufferPos) {
         stopPlayer();
      }

   }

   private static void stopPlayer() {
      // soundOn is checked because the player fields are not set up before the first loadSection
      // call.
      if (bufferPos != -1 && soundOn) {
         try {
            player.stop();
            player.close();
         } catch (Exception e) {
         }

         player = null;
         bufferPos = -1;
      }

   }

   private static void drawText(int style, String text, int x, int y, int anchor) {
      Graphics g = graphics;
      // The low seven bits select the font; higher bits select effects.
      int font = style & 127;
      // scrollX changes on every updateTimer call, so the font is set again at least once per
      // frame.
      if (offscreenGraphics != g || selected != scrollX || selectedIndex != font) {
         offscreenGraphics = g;
         selected = scrollX;
         selectedIndex = font;
         g.setFont(getFont(font));
      }

      // Shadow and outline are drawn in textColor, then the original colour is restored for the
      // main text on top; for example, style 0x201 draws bold text with a shadow one pixel left
      // and down.
      int c = graphics.getColor();
      graphics.setColor(textColor);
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

   private static int textWidth(int size, String text) {
      Font font = getFont(size);
      return font.stringWidth(text);
   }

   private static Font getFont(int size) {
      // Only 0, 1, 2 and 16 in the low seven bits are valid; other values return null, which
      // textWidth cannot measure.
      switch(size & 127) {
      case 0:
         return smallFont;
      case 1:
         return boldFont;
      case 2:
         return largeFont;
      case 16:
         return font;
      default:
         return null;
      }
   }

   private static int getFontHeight(int size) {
      switch(size & 127) {
      case 0:
         return smallFont.getHeight();
      case 1:
         return boldFont.getHeight();
      case 2:
         return largeFont.getHeight();
      case 16:
         return font.getHeight();
      default:
         // Unknown sizes give -1 rather than a height.
         return -1;
      }
   }

   private static void setClipRect(int x, int y, int width, int height) {
      // The clip is stored in fields as well as set on the Graphics.
      menuIndex = x;
      clipY = y;
      screenWidth = width;
      screenHeight = height;
      graphics.setClip(menuIndex, clipY, screenWidth, screenHeight);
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
      scrollX = 0;
      bonusLevel = 0;
      cursorKandY = 0;
      cursorKandX = 0;
      paused2 = false;
      // Starts the smoothed clock at the real elapsed time, so the first updateTimer sees no jump.
      currentTime = (int)System.currentTimeMillis() - startTime;

      for(int i = 0; i < 4; ++i) {
         cursorHistory[i] = 0;
      }

      // clearPending starts true and difficulty, the time of its last toggle, starts at zero.
      clearPending = true;
      difficulty = 0;
   }

   private static void updateTimer() {
      // scrollX counts frames and also invalidates drawText's font cache.
      ++scrollX;
      dragX = currentTime;
      newTime = (int)System.currentTimeMillis() - startTime;
      // d is real time minus the previous smoothed time, used below to detect large jumps.
      int d = newTime - dragX;

      for(int i = 0; i < 3; ++i) {
         cursorHistory[i] = cursorHistory[i + 1];
      }

      cursorHistory[3] = newTime;
      if (bonusLevel < 4) {
         ++bonusLevel;
      }

      // average frame time over the recorded history
      if (bonusLevel > 1) {
         // For example, with history 100, 150, 200, 250 and four samples the average step is (250
         // - 100) / 3 = 50.
         animOffset = (newTime - cursorHistory[4 - bonusLevel]) / (bonusLevel - 1);
      } else {
         animOffset = 0;
      }

      cursorKandY = currentTime;
      currentTime += animOffset;
      // The predicted time moves a quarter of the way toward the real time; for example, 200 plus
      // 50 gives 250, and real time 262 adds (262 - 250) >> 2 = 3, giving 253.
      currentTime += newTime - currentTime >> 2;
      // cursorKandY becomes how far the smoothed clock moved this frame, clamped to at least 0.
      cursorKandY = currentTime - cursorKandY;
      // a jump of more than a second counts as a fixed short step
      if (d < -1000 || d > 1000) {
         cursorKandY = 10;
      }

      if (cursorKandY < 0) {
         cursorKandY = 0;
      }

      if (dirty2) {
         // cursorKandX adds up frame steps only while dirty2 is set.
         cursorKandX += cursorKandY;
      }

      if (currentTime - difficulty > 300) {
         // clearPending flips about every 300 ms of smoothed time.
         clearPending = !clearPending;
         difficulty = currentTime;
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
         // suspend is called when the clock has gone backwards or more than 400 ms have passed
         // since the last call, and draw counts those calls.
         if (lastSuspendTime > currentTime || currentTime - lastSuspendTime > 400) {
            ++draw;
            suspend();
            lastSuspendTime = currentTime;
         }

         dialogRunning = true;
      }
   }

   public final void hideNotify() {
      if (introPlaying && !dialogOpen2) {
         // While the intro is playing and dialogOpen2 is clear, a synthetic press is queued whose
         // shifted code is frameIndexTable[17].
         instance.keyPressed(frameIndexTable[17] - 204);
      }

      dialogRunning = true;
      stopPlayer();
      if (dirty2) {
         resumeGame();
      }

      // Sound is stopped and resumeGame runs if dirty2 is set before the screen is marked
      // suspended.
      suspended = true;
   }

   public final void showNotify() {
      // Clears the key queue so that events from before the screen was hidden are dropped.
      resetKeys();
      dialogRunning = true;
      dialogOpen = true;
      if (introPlaying && !dialogOpen2) {
         instance.keyPressed(frameIndexTable[17] - 204);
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
      if (resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         // Clearing the field leaves no stale stream for later reads.
         resourceStream = null;
      }

   }

   /**
    * pad is the starting byte offset inside the resource; any earlier stream is closed first.
    */
   private static void openStream(String name, long pad) {
      try {
         tickFrame(4, (int)pad);
         closeStream();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

         long skip;
         for(long skipped = pad; skipped > 0L; skipped -= skip) {
            skip = stream.skip(skipped);
         }

         // The field is set only after the skip succeeds, so a failure leaves resourceStream null.
         resourceStream = stream;
      } catch (Exception e) {
      }

   }

   private static void readFully(int offset, int length, byte[] buffer) throws IOException {
      int read;
      // read may return fewer bytes than asked, so it is called until length bytes have arrived.
      for(; length > 0; length -= read) {
         read = resourceStream.read(buffer, offset, length);
         offset += read;
      }
   }

   private static byte[] readBytes(int index, int offset, int length, byte[] skip) {
      // On an IOException the buffer is returned zero-filled or partly filled.
      byte[] buffer = new byte[length];

      try {
         openStream("b" + index, (long)offset);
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
      byte[] bytes = readBytes(0, offset, length, (byte[])null);

      // big-endian 16-bit values
      for(int i = 0; i < length; i += 2) {
         shorts[i >> 1] = (short)(((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
      }

      return shorts;
   }

   private static void clearStrings(int id) {
      // A string group spans indices from frameIndexTable[32 + id] up to but not including
      // frameIndexTable[33 + id].
      for(int i = frameIndexTable[id + 32]; i < frameIndexTable[32 + (id + 1)]; ++i) {
         stringTable[i] = null;
      }

   }

   private static void loadStrings(int id) {
      // A group is read only when its first slot is empty; its UTF strings start at byte offset
      // cellStates[id] in resource "l".
      if (stringTable[frameIndexTable[id + 32]] == null) {
         try {
            openStream("l", (long)cellStates[id]);

            for(int i = frameIndexTable[id + 32]; i < frameIndexTable[32 + (id + 1)]; ++i) {
               stringTable[i] = resourceStream.readUTF();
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
      // Empties the key queue and clears all 264 cellRevealed entries.
      animTick = 0;

      for(int i = 0; i < 264; ++i) {
         cellRevealed[i] = false;
      }
   }

   public final void keyPressed(int keyCode) {
      // The time of the last press is recorded, and threads waiting on keyLock are woken.
      lastKeyTime = (int)System.currentTimeMillis();
      synchronized(keyLock) {
         keyLock.notifyAll();
      }

      // key codes are shifted by 204 so that negative device codes fit the arrays
      boolean invalid = keyCode + 204 >= 264;
      // Accepted codes are -204 through 59, so that each shifted code lies in 0 to 263.
      boolean invalidAlt = keyCode < -204;
      if (!invalid && !invalidAlt) {
         frameReady = true;
         // Once 19 events are queued, the queue is emptied before storing the new event, so older
         // events that have not been handled are lost.
         if (animTick >= 19) {
            resetKeys();
         }

         keyCode += 204;
         counters[animTick] = keyCode;
         flags[animTick] = true;
         ++animTick;
      }
   }

   public final void keyReleased(int keyCode) {
      // Uses the same range and queue rules as keyPressed, but stores false to mark a release.
      boolean invalid = keyCode + 204 >= 264;
      boolean invalidAlt = keyCode < -204;
      if (!invalid && !invalidAlt) {
         frameReady = true;
         if (animTick >= 19) {
            resetKeys();
         }

         keyCode += 204;
         counters[animTick] = keyCode;
         flags[animTick] = false;
         ++animTick;
      }
   }
}
