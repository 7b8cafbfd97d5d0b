/*
 * Runs the game's menu layer: a stack of menus read from the packed menuData table, and key input
 * sent to the open dialog, the intro or the current menu type. pushMenu and popMenu save and
 * restore the selection and call refreshMenu, which rebuilds the visible item list or wraps the
 * menu's text before renderFrame draws it. runMenuAction is where every menu item takes effect.
 * Items that need confirming go through openDialog first, and the dialog's answer comes back in as
 * item 14 or 15. All state lives in static fields shared by these calls, and options and scores
 * are stored through saveOptions and the loadData/saveData pair.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Main game canvas: menu stack, key handling, dialogs, the intro screen and score storage.
// menuData layout: 528 + menu id holds the menu's offset; 469 + offset holds the menu
// (type, parameter, item count, items...); 539 + item * 4 holds the item
// (action, argument, state, label).
public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[] pngTable;
	private static int pngOffset;
	private static int pngLength;
	private static boolean pngParsed;
	/**
	 * Four-byte PNG chunk type tags kept as byte arrays.
	 */
	private static byte[] plteChunk = "PLTE".getBytes();
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static boolean pngReady = false;
	private static byte[] smallBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[35020];
	private static boolean imageFlag;
	private static int imageLength;
	private static byte[] outputBuffer = new byte[35020];
	private static int[] frameTable = new int[427];
	private static boolean[] flags;
	private static int flagCount;
	private static byte[][] resourceData;
	private static PlayerListener playerListener = new SoundListener();
	private static Player player;
	private static int textOutlineColor;
	private static int soundIndex = -1;
	private static int nextSound = -1;
	private static int clipX = 0;
	private static int clipY = 0;
	/**
	 * The default clip covers the full 240 by 307 canvas, the same rectangle renderFrame sets on
	 * every frame.
	 */
	private static int clipWidth = 240;
	private static int clipHeight = 307;
	private static int previousTime;
	private static int currentTime;
	private static boolean menuMoved;
	private static int lastMoveTime;
	private static int offsetY;
	private static byte[] options;
	private static short[] menuData;
	private static boolean hideOverlay;
	private static String[] texts = new String[322];
	private static Graphics graphics;
	private static ByteArrayOutputStream bytesOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream bytesIn;
	private static DataInputStream dataIn;
	private static boolean inGame;
	private static boolean paused;
	private static boolean menuActive;
	private static GameMidlet midlet;
	public static Thread gameThread;
	private static boolean menuDrawn;
	private static boolean menuClosed;
	private static boolean introActive;
	private static boolean dialogOpen;
	private static boolean introSkippable;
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
	private static int menuParam;
	private static int firstVisible;
	private static int pendingMenu;
	private static int pendingGameMenu;
	private static int textScroll;
	private static int visibleLines;
	private static int dialogScroll;
	private static int scoreSlot;
	private static int[] scoreValues;
	private static String[] scoreNames;
	private static int pageLines;
	private static int totalLines;
	private static int pageCount;
	private static int maxScroll;
	private static int textWidth;
	private static int textHeight;
	private static int scrollPos;
	private static boolean stagePending;
	private static short[] levelData;
	private static boolean creditsActive;
	private static int creditsTimer;
	private static int scoresScroll;
	private static boolean musicOn;
	private static boolean showSubmit;
	private static int introLogoTime;
	private static int introAnimTime;
	private static boolean saveFlagUpdated;
	private static int bgColorTop;
	private static int bgColorBottom;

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

	private static void resumeGame()
	{
		// Stops playback and reopens the menu layer through loadMainMenu.
		stopPlayer();
		paused = false;
		menuActive = true;
		loadMainMenu();
	}

	private static void loadMainMenu()
	{
		// While the intro is showing, no menu is pushed. Music is switched off and the item 9
		// confirmation is opened; accepting it sets options[0] back to 1.
		if (introActive)
		{
			loadFrames(1);
			loadStrings(1);
			options[0] = 0;
			openDialog(9);
			return;
		}
		menuClosed = false;
		// Starting at -1 makes the first pushMenu land at depth 0 without saving a selection.
		menuDepth = -1;
		if (inGame)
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
					menuData[605] = 2;
			}
			catch (Exception ex)
			{
				// Index 605 is 539 + 16 * 4 + 2, the state field of item 16. State 2 makes
				// refreshMenu hide that item when the app property is missing, empty or
				// unreadable.
				menuData[605] = 2;
			}
			// insert item 16 into the main menu right after item 3
			int afterIndex = findMenuItem(0, 3);
			short mainMenu = menuData[528];
			// Reads the slot one past item 3 (three header slots plus afterIndex plus one), which
			// is the item that follows item 3.
			short nextItem = menuData[469 + (mainMenu + 4 + afterIndex)];
			int insertIndex = findMenuItem(0, nextItem);
			short menuOffset = menuData[0 + 528];
			// Shifts the entries from insertIndex onward one slot right without raising the item
			// count, so the last slot is overwritten. Example: [a,3,b,c,-1] gives afterIndex 1 and
			// insertIndex 2, and the result is [a,3,16,b,c].
			for (int i = menuData[469 + (menuOffset + 2)] - 1; i > insertIndex; i--)
			{
				menuData[469 + (menuOffset + i + 3)] = menuData[469 + (menuOffset + i + 2)];
			}
			menuData[469 + (menuOffset + insertIndex + 3)] = (short) 16;
			if (!menusInitialized)
			{
				updateSaveFlag();
				saveFlagUpdated = true;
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
		short type = menuData[539 + ((item << 2) + 1)];
		if (!dialogOpen && type == 1)
		{
			dialogOpen = true;
			dialogItem = item;
			// Item 1 has its own prompt; every other item fills its label into the texts[4]
			// template.
			dialogText = item == 1 ? texts[65] : null;
			if (dialogText == null)
			{
				dialogText = formatText(texts[4], texts[menuData[539 + ((item << 2) + 3)]], 1);
			}
			// The wrap area is 226 pixels wide. Its height runs from y 90 down to the soft-key
			// row, minus a 4 pixel gap.
			wrapText(0, dialogText, 226, 306 - getFontHeight(1024) - 4 - 90, false);
			dialogScroll = 0;
			// Returning false stops the caller's action. It runs later through item 14, which
			// calls runMenuAction again while dialogOpen is still true, so this check is skipped
			// and true is returned.
			return false;
		}
		return true;
	}

	private static void runMenuAction(int item, int action)
	{
		// Action type 1 opens a submenu, 4 flips an option byte, and 2 and 3 run commands that may
		// need confirming; action 1 is the select key.
		short actionType = menuData[539 + (item << 2)];
		short actionArg = menuData[539 + ((item << 2) + 1)];
		if (action == 1 && item == 16)
			openLinkAndExit();

		if (actionType == 1 && action == 1)
			pushMenu(actionArg);
		if (actionType == 4 && action == 1)
		{
			// Options are 0/1 bytes, so 1 - value flips them, and each change is stored at once.
			options[actionArg] = (byte) (1 - options[actionArg]);
			saveOptions();

			if (actionArg == 0)
				stopPlayer();
			if (actionArg == 1 && options[1] != 0)
			{
				if (options[1] != 0)
					GameMidlet.display.vibrate(100);
			}
			short handledOption = actionArg;
			// Clearing option 4 while a stage is waiting starts that stage straight away.
			if (actionArg == 4 && options[4] == 0 && stagePending)
			{
				stagePending = false;
				startStage();
				enterStage(1);
			}
			if (handledOption == 0)
			{
				if (options[0] == 0)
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
				dialogOpen = false;
			}
			if (item == 15)
				dialogOpen = false;
			if (item == 7)
			{
				int slot = scoreSlot;
				for (int i = 0; i < 1; i++)
					initScores(0);
				// initScores overwrites scoreSlot, so the earlier slot is put back afterwards.
				scoreSlot = slot;
			}
			if (item == 9)
				options[0] = 1;
		}
		if (actionType == 3 && action == 1 && openDialog(item))
		{
			if (item == 1)
			{
				stopSoundIfIdle(0);
				musicOn = false;
				if (options[4] != 1)
				{
					// lock the level entries that are not reached yet
					for (int i = 0; i < 4; i++)
					{
						int locked = 0;
						if (options[7] > i)
							locked = 1;
						// (i + 21) << 2 selects items 21 to 24. With options[7] = 2, items 21 and
						// 22 get state 0 (selectable) and items 23 and 24 get state 1 (greyed).
						menuData[539 + ((i + 21 << 2) + 2)] = (short) (1 - locked);
					}
					pushMenu(10);
				}
				else
					startLevel(1, 0);
			}
			if (item == 20)
			{
				options[4] = 1;
				startLevel(1, 0);
			}
			if (item >= 21 && item <= 24)
			{
				// Items 21 to 24 start levels 1, 13, 25 and 37.
				int level = (item - 21) * 12 + 1;
				startLevel(level, levelData[4 * (level - 1) + 1] * 9 * (item - 21));
			}
			if (item == 0)
			{
				stopSoundIfIdle(0);
				musicOn = false;
				resetMenuSelection();
				menuClosed = true;
			}
			if (item == 12)
			{
				menuClosed = true;
				creditsActive = true;
				creditsTimer = 0;
			}
			if (item == 11)
			{
				stopSoundIfIdle(0);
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
		if (dialogOpen)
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
		if (introActive)
		{
			// The intro can be left only once introSkippable is set. Its frames and strings are
			// freed before the main menu loads.
			if (introSkippable && matchesKey(key, 262166))
			{
				introActive = false;
				clearFrames(1);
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
					menuMoved = true;
					lastMoveTime = currentTime;
					selectedIndex += dir;
					if (selectedIndex < 0)
						selectedIndex = itemCount - 1;
					if (selectedIndex >= itemCount)
						selectedIndex = 0;
					short itemState = menuData[539 + ((visibleItems[selectedIndex] << 2) + 2)];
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
						if (scrollPos < maxScroll)
							scroll(2);
					}
					else if (matchesKey(key, 131085))
					{
						if (scrollPos > 0)
							scroll(4);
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
					menuMoved = true;
					lastMoveTime = currentTime;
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
				if (!inGame)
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
		short offset = menuData[menuId + 528];
		menuType = menuData[offset + 469];
		menuParam = menuData[469 + (offset + 1)];
		itemCount = 0;
		firstVisible = 0;
		int rowHeight = getFontHeight(0);
		visibleLines = (306 - getFontHeight(1024) - 4 - 90) / rowHeight;
		if (menuType == 0)
		{
			int firstEnabled = -1;
			for (int i = 3; i < menuData[469 + (offset + 2)] + 3; i++)
			{
				short item = menuData[469 + (offset + i)];
				// Item state 2 hides an item, 1 shows it greyed, and 0 makes it selectable; -1
				// marks an empty slot.
				if (item != -1 && menuData[539 + ((item << 2) + 2)] != 2)
				{
					visibleItems[itemCount] = item;
					if (firstEnabled == -1 && menuData[539 + ((item << 2) + 2)] == 0)
						firstEnabled = itemCount;
					itemCount++;
				}
			}
			// If the selection restored by popMenu points at an item that is not selectable, it
			// moves to the first selectable one.
			if (menuData[539 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1)
				selectedIndex = firstEnabled;
		}
		else if (menuType == 1)
		{
			String menuText = "";
			short textType = menuData[469 + (offset + 2)];
			short textValue = menuData[469 + (offset + 3)];
			switch (textType)
			{
				case 1:
					menuText = texts[textValue];
					if (menuId == 3)
						menuText = menuText + "\n\n" + texts[59];
					break;
				case 2:
					// Type 2 text is generated, and only for values below 256; other values leave
					// the text empty.
					if (textValue < 256)
						menuText = getGeneratedText(textValue);
					break;
				default:
					break;
			}
			wrapText(0, menuText, 226, 306 - getFontHeight(1024) - 4 - 90, false);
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
				loadData(0);
				scoresScroll = 0;
				wrapText(0, getScoresText(), 226, 306 - getFontHeight(1024) - 4 - 90, true);
			}
		}
		// Music starts again on return to the main menu if option 0 is on and it is not playing.
		if (menuId == 0 && !musicOn && options[0] == 1)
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
		short offset = menuData[menuId + 528];
		// Returns the item's position among the menu's slots, or -1 if it is not there.
		for (int i = 0; i < menuData[469 + (offset + 2)]; i++)
			if (menuData[469 + (offset + 3 + i)] == item)
				return i;
		return -1;
	}

	private static void openLinkAndExit()
	{
		// The game exits only when the URL opens.
		boolean opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));
		if (opened)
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
		int half = size;
		y--;
		graphics.setColor(540784);
		if (up)
		{
			// Both triangles are centred on x 121. The up arrow points above y and the down arrow
			// below it.
			fillTriangle(121 - half, y - 1, 121, y - size - 1, half + 121, y - 1);
		}
		if (down)
		{
			fillTriangle(121 - half, y + 1, 121, y + size + 1, half + 121, y + 1);
		}
	}

	private static void drawSoftKeys(int left, int right)
	{
		if (hideOverlay)
			return;
		textOutlineColor = 3158064;
		graphics.setColor(16777215);
		// Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, which puts the labels in the bottom corners.
		if (left != -1)
			drawText(1024, texts[left], 5, 306 - getFontHeight(1024), 20);
		if (right != -1)
			drawText(1024, texts[right], 235, 306 - getFontHeight(1024), 24);
	}

	private static void renderFrame()
	{
		setClipRect(0, 0, 240, 307);
		if (dialogOpen)
		{
			drawHud();
			graphics.setColor(540784);
			// The dialog draws page by page, starting at dialogScroll * pageLines.
			drawWrappedLines(0, 7, 90, dialogScroll * pageLines);

			boolean scrollUpArrow = false;
			if (dialogScroll > 0)
				scrollUpArrow = true;
			boolean scrollDownArrow = false;
			if (dialogScroll < pageCount - 1)
				scrollDownArrow = true;
			drawScrollArrows(scrollUpArrow, scrollDownArrow);
			drawSoftKeys(2, 3);
			return;
		}
		if (introActive)
		{
			// The intro shows frame 27, then frame 28 after introLogoTime, then frame 29 with five
			// looping frames after introAnimTime.
			if (currentTime >= introAnimTime)
			{
				fillBackground(0, 0, 240, 307, bgColorTop, bgColorBottom, 12);
				drawFrame(29, 120, 153, 3, 0);
				// The frame cycles through 12 steps every 2000 ms, and each copy is 2 steps ahead
				// of the last. At t = 2500 the copies show frames 11, 13, 15, 17 and 19.
				int frame = 12 * (currentTime % 2000) / 2000;
				drawFrame(frame + 8, 65, 160, 3, 0);
				frame = (frame + 2) % 12;
				drawFrame(frame + 8, 43, 219, 3, 0);
				frame = (frame + 2) % 12;
				drawFrame(frame + 8, 203, 184, 3, 0);
				frame = (frame + 2) % 12;
				drawFrame(frame + 8, 116, 209, 3, 0);
				drawFrame((frame + 2) % 12 + 8, 165, 188, 3, 0);
			}
			else
			{
				fillBackground(0, 0, 240, 307, bgColorTop, bgColorBottom, 12);
				if (currentTime >= introLogoTime)
					drawFrame(28, 120, 153, 3, 0);
				else
					drawFrame(27, 120, 153, 3, 0);
			}
			drawSoftKeys(56, -1);
			return;
		}
		menuDrawn = true;
		drawHud();

		int drawY = 90;
		int leftKey = -1;
		boolean scrollUpArrow = false;
		boolean scrollDownArrow = false;
		int rightKey;
		// The right soft key shows texts 6 in a submenu, 9 on the in-game root and 8 on the main
		// root.
		if (menuDepth > 0)
			rightKey = 6;
		else if (inGame)
			rightKey = 9;
		else
			rightKey = 8;

		int drawLeft;
		int drawRight;
		switch (menuType)
		{
			case 0:
				for (int i = firstVisible; i < itemCount && i - firstVisible < visibleLines; i++)
				{
					int o = visibleItems[i] << 2;
					short action = menuData[o + 539];
					short value = menuData[539 + (o + 1)];
					short state = menuData[539 + (o + 2)];
					short label = menuData[539 + (o + 3)];
					String menuItemLabel = texts[label];
					int menuItemColor = 540784;

					// Toggle items show their current option value after the label.
					if (action == 4)
					{
						String prefix = menuItemLabel + " : ";
						if (options[value] == 1)
							menuItemLabel = prefix + texts[10];
						else
							menuItemLabel = prefix + texts[11];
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
							if (options[value] != 0)
								toggled = 1;
							// For action type 5, the left key shows texts 10 or 11 depending on
							// the option value.
							leftKey = toggled + 10;
						}
						else
							leftKey = 5;
					}
					textOutlineColor = 0;
					graphics.setColor(menuItemColor);
					// Anchor 17 is TOP|HCENTER, which centres each label on x 120.
					drawText(0, menuItemLabel, 120, drawY, 17);
					drawY += getFontHeight(0);
				}
				if (firstVisible > 0)
					scrollUpArrow = true;
				if (firstVisible < itemCount - visibleLines)
					scrollDownArrow = true;
				drawScrollArrows(scrollUpArrow, scrollDownArrow);
				drawLeft = leftKey;
				drawRight = rightKey;
				break;
			case 1:
				graphics.setColor(540784);
				drawWrappedLines(0, 7, 90, textScroll);
				if (textScroll > 0)
					scrollUpArrow = true;
				if (textScroll < maxScroll)
					scrollDownArrow = true;
				drawScrollArrows(scrollUpArrow, scrollDownArrow);
				drawLeft = -1;
				drawRight = rightKey;
				break;
			case 2:
			{
				int menuId = menuStack[menuDepth];
				if (menuId == 5)
				{
					graphics.setColor(540784);
					drawWrappedLines(0, 7, 90, scoresScroll);
					boolean scoresUp = false;
					if (scoresScroll > 0)
						scoresUp = true;
					boolean scoresDown = false;
					// Scores arrows use pageLines and totalLines, while their keys are limited by
					// maxScroll.
					if (scoresScroll + pageLines < totalLines)
						scoresDown = true;
					drawScrollArrows(scoresUp, scoresDown);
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

	private static boolean loadData(int slot)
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
				dataIn = new DataInputStream(bytesIn);
				// Reads the ints and then the names, the same order saveData writes them.
				for (int i = 0; i < scoreValues.length; i++)
					scoreValues[i] = dataIn.readInt();
				for (int i = 0; i < scoreNames.length; i++)
					scoreNames[i] = dataIn.readUTF();
				bytesIn = null;
				dataIn = null;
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
			initScores(slot);
			return false;
		}
	}

	private static boolean saveData()
	{
		// A negative slot means nothing has been loaded, so nothing is written.
		if (scoreSlot < 0)
			return false;
		boolean ok = false;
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
		return ok;
	}

}
