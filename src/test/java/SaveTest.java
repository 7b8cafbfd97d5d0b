import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Job 4: the savegame record brings a game back from the menu; a new game asks before dropping it. */
public class SaveTest {
	/** A save as saveGame writes it: chapter, score, money, lives, then the stations' levels. */
	static byte[] save(int chapter, int score, int money, int lives) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(chapter);
		out.writeInt(score);
		out.writeInt(money);
		out.write(new byte[] { (byte) lives, 0, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0 });
		return bytes.toByteArray();
	}

	/** Starts a phone whose records hold a save (ropt byte 6 marks it valid, byte 3 is its chapter). */
	static void startWith(byte[] save, int chapter) throws Exception {
		Phone.start(true);
		Phone.stop();
		Phone.store("savegame", save);
		Phone.store("ropt", new byte[] { 1, 1, 0, (byte) chapter, 0, 0, 1, 1 });
		Phone.startAgain();
		Phone.toMenu();
	}

	@Test
	public void continueResumesTheSavedGame() throws Exception {
		startWith(save(2, 5000, 700, 3), 2);
		assertEquals(0, Phone.items()[0]);
		Phone.choose(0);
		Phone.playFromTheStory();
		assertEquals(2, Phone.num("chapter"));
		assertEquals(5000, Phone.num("totalScore"));
		assertEquals(3, Phone.num("livesLeft"));
		// the shop opens with the saved money; a new altar (600) is bought, then the next costs more than is left
		assertEquals(10, Phone.num("currentStage"));
		assertEquals(700, Phone.num("budget"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(100, Phone.num("budget"));
		Phone.waitFor("the offers again", () -> Phone.num("popupStartTime") == -1);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(100, Phone.num("budget"));
		assertEquals(-1, Phone.num("popupStartTime"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the stage", () -> Phone.num("currentStage") == 1);
		// End game from the game menu, then Continue: the score comes back as saved, not as the money
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(12);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.num("menuDepth") >= 0 && Phone.menu() == 0);
		Phone.choose(0);
		Phone.playFromTheStory();
		assertEquals(5000, Phone.num("totalScore"));
		assertEquals(100, Phone.num("budget"));
		// and so does the altar bought
		int altars = 0;
		for (int unit : (int[]) Phone.get("altarLevel"))
			if (unit != -1)
				altars++;
		assertEquals(2, altars);
	}

	@Test
	public void aShortSaveIsNoSave() throws Exception {
		startWith(new byte[] { 0, 0, 0 }, 2);
		Phone.choose(0);
		Phone.playFromTheStory();
		// nothing could be read, so the game starts at chapter 1 with four lives and no money
		assertEquals(1, Phone.num("chapter"));
		assertEquals(4, Phone.num("livesLeft"));
		assertEquals(0, Phone.num("budget"));
	}

	@Test
	public void newGameAsksAndDropsTheSave() throws Exception {
		startWith(save(5, 900, 0, 2), 5);
		Phone.choose(1);
		assertEquals(Phone.text(65), Phone.get("dialogText"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(Phone.is("confirmDialogOpen"));
		Phone.choose(1);
		Phone.press(Phone.FIRE);
		// yes opens the chapter list (the tutorial is off); the save goes when a chapter starts
		assertEquals(10, Phone.menu());
		Phone.choose(21);
		assertEquals(0, Phone.record("ropt")[6]);
		Phone.playFromTheStory();
		assertEquals(1, Phone.num("chapter"));
		assertEquals(0, Phone.num("totalScore"));
	}
}
