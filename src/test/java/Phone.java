import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts MainMIDlet in MicroEmulator without a window, with the arguments of the README's start
 * command, and plays it the way a player does: keys go to the canvas, and what the game shows and
 * stores is read back from the emulator's screen, its record stores and the game's own state.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Common emulator;

	/** Starts the MIDlet; with a URL the jad property X-Mrg-GMG-URL is set, else it is missing. */
	static void start(boolean withUrl) throws Exception {
		if (MainMIDlet.canvas != null) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
			waitFor("the old game thread to stop", () -> GameScreen.gameThread == null);
		}
		System.setProperty("java.awt.headless", "true");
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		emulator = (Common) f.get(headless);
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "307", "MainMIDlet"));
		if (withUrl)
			args.addAll(4, Arrays.asList("--propertiesjad", "game.jad"));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFor("the game thread", () -> MainMIDlet.canvas != null && is("loaded"));
	}

	/** Starts the MIDlet, says yes to sound, and waits for the intro to end by itself. */
	static void startToMenu() throws Exception {
		startToMenu(true);
	}

	static void startToMenu(boolean withUrl) throws Exception {
		start(withUrl);
		toMenu();
	}

	/** Says yes to sound, and waits for the intro to end by itself. */
	static void toMenu() throws Exception {
		waitFor("the sound question", () -> is("confirmDialogOpen"));
		Thread.sleep(500);
		press(FIRE);
		waitFor("the main menu", () -> !is("introPlaying") && num("itemCount") > 0);
		Thread.sleep(500);
	}

	/** Destroys the MIDlet as the emulator does on exit, then starts a new one in the same phone. */
	static void restart() throws Exception {
		stop();
		startAgain();
	}

	static void stop() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		waitFor("the old game thread to stop", () -> GameScreen.gameThread == null);
		Thread.sleep(300);
	}

	static void startAgain() throws Exception {
		emulator.initMIDlet(true);
		waitFor("the game thread", () -> MainMIDlet.canvas != null && is("loaded"));
	}

	/** Stores a record as the game would, replacing any earlier one. */
	static void store(String name, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
	}

	static void press(int keyCode) throws Exception {
		MainMIDlet.canvas.keyPressed(keyCode);
		MainMIDlet.canvas.keyReleased(keyCode);
		Thread.sleep(250);
	}

	static void press(int... keyCodes) throws Exception {
		for (int k : keyCodes)
			press(k);
	}

	static Object get(String field) throws Exception {
		Field f = GameScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static boolean is(String field) {
		try {
			return (Boolean) get(field);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		waitFor(what, c, 20000);
	}

	static void waitFor(String what, Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; intro " + is("introPlaying") + ", dialog "
						+ is("confirmDialogOpen") + ", started " + is("introStarted") + ", time " + num("currentTime") + ", stage "
						+ num("currentStage") + (GameScreen.gameThread == null ? ""
								: ", game thread at " + Arrays.toString(GameScreen.gameThread.getStackTrace())));
			Thread.sleep(50);
		}
	}

	/** The menu item ids in the open list menu, in the order shown. */
	static int[] items() throws Exception {
		return Arrays.copyOf((int[]) get("visibleItems"), num("itemCount"));
	}

	/** The item under the cursor. */
	static int selected() throws Exception {
		return items()[num("selectedIndex")];
	}

	/** Moves the cursor down to an item of the open list menu and selects it. */
	static void choose(int item) throws Exception {
		for (int i = 0; i < 10 && selected() != item; i++)
			press(DOWN);
		press(FIRE);
	}

	/** Confirms the story, map and chapter screens until the stage is being played (stage 1) or shopped for (10). */
	static void playFromTheStory() throws Exception {
		for (int i = 0; i < 40 && num("currentStage") != 1 && num("currentStage") != 10; i++)
			press(FIRE);
		assertTrue(num("currentStage") == 1 || num("currentStage") == 10);
	}

	static int menu() throws Exception {
		return ((int[]) get("menuStack"))[num("menuDepth")];
	}

	static String text(int id) throws Exception {
		return ((String[]) get("stringTable"))[id];
	}

	/** The emulator's screen as last painted. */
	static BufferedImage screen() throws Exception {
		Field f = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
		f.setAccessible(true);
		Object context = f.get(DeviceFactory.getDevice().getDeviceDisplay());
		J2SEMutableImage img = (J2SEMutableImage) ((org.microemu.EmulatorContext) context).getDisplayComponent()
				.getDisplayImage();
		return (BufferedImage) img.getImage();
	}

	/** Counts the pixels of one colour in a band of rows of the screen. */
	static int pixels(int rgb, int top, int bottom) throws Exception {
		BufferedImage img = screen();
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == rgb)
					n++;
		return n;
	}

	static byte[] record(String name) throws Exception {
		String[] names = RecordStore.listRecordStores();
		if (names == null || !Arrays.asList(names).contains(name))
			return null;
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
