import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 6: a game over with a score that makes the table asks for a name and lists it in the table. */
public class HighScoreTest {
	@Test
	public void aHighScoreIsEnteredWithANameAndListed() throws Exception {
		// a saved game on its last life, with a score between the table's 5000 and 4000
		SaveTest.startWith(SaveTest.save(2, 4500, 0, 1), 2);
		Phone.choose(0);
		Phone.playFromTheStory();
		Phone.press(Phone.LEFT_SOFT); // leave the shop
		Phone.waitFor("the stage to be lost", () -> Phone.num("currentStage") == 9, 200000);
		Phone.waitFor("the name entry", () -> {
			if (!Phone.is("textInputActive"))
				Phone.press(Phone.FIRE);
			return Phone.is("textInputActive");
		}, 30000);
		assertEquals("", Phone.get("inputText"));
		// multi-tap: 2 twice is B; after a pause 3 adds D; the right soft key erases it again
		Phone.press(50, 50);
		Thread.sleep(1100);
		Phone.press(51, 51, 51);
		assertEquals("BF", Phone.get("inputText"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("B", Phone.get("inputText"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the high score table", () -> !Phone.is("textInputActive") && Phone.num("menuDepth") >= 0 && Phone.menu() == 5, 30000);
		// the new row comes fifth, below 5000 and above 4000, in the stored table too
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(Phone.record("4200")));
		int[] scores = new int[10];
		for (int i = 0; i < 10; i++)
			scores[i] = table.readInt();
		assertArrayEquals(new int[] { 20000, 15000, 10000, 5000, 4500, 4000, 3000, 2500, 2000, 1500 }, scores);
		assertEquals("B", new DataInputStream(new ByteArrayInputStream(Phone.record("hsname"))).readUTF());
		// the table shown lists the row
		String shown = java.util.Arrays.toString((String[]) Phone.get("lineTexts"));
		assertTrue(shown, shown.contains("5. B  4500"));
	}

	@Test
	public void aScoreTooLowLeavesTheTable() throws Exception {
		SaveTest.startWith(SaveTest.save(2, 900, 0, 1), 2);
		Phone.choose(0);
		Phone.playFromTheStory();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the stage to be lost", () -> Phone.num("currentStage") == 9, 200000);
		// the game ends without asking for a name, and the table is as it was
		Phone.waitFor("the main menu", () -> {
			assertFalse(Phone.is("textInputActive"));
			if (Phone.is("gameRunning"))
				Phone.press(Phone.FIRE);
			return !Phone.is("gameRunning");
		}, 30000);
		assertEquals(0, Phone.menu());
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(Phone.record("4200")));
		for (int score : new int[] { 20000, 15000, 10000, 5000 })
			assertEquals(score, table.readInt());
		assertNull(Phone.record("hsname"));
	}
}
