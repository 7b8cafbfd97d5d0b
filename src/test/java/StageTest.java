import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: a new game starts chapter 1, which plays to its end; the result shows and the next stage starts. */
public class StageTest {
	static boolean customers() throws Exception {
		for (int state : (int[]) Phone.get("cardStep"))
			if (state != 0)
				return true;
		return false;
	}

	@Test
	public void aStagePlaysToItsEndAndTheNextStarts() throws Exception {
		Phone.startToMenu();
		Phone.choose(3);
		Phone.choose(18); // tutorial off
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		Phone.choose(21);
		Phone.playFromTheStory();
		assertEquals(1, Phone.num("currentStage"));
		assertEquals(1, Phone.num("chapter"));
		assertEquals(4, Phone.num("livesLeft"));
		// the stage length comes from chapter 1's row of /b0
		assertEquals(90000, Phone.num("stageLength"));
		// the cursor moves over the tiles
		int col = Phone.num("cursorColumn"), row = Phone.num("cursorRow");
		Phone.press(Phone.LEFT);
		assertNotEquals(col * 10 + row, Phone.num("cursorColumn") * 10 + Phone.num("cursorRow"));
		// the first wave brings customers, and the clock runs
		Phone.waitFor("a customer", StageTest::customers);
		int clock = Phone.num("stageTime");
		Thread.sleep(1000);
		assertTrue(Phone.num("stageTime") > clock);
		// nobody is served: time runs out, and the stage waits for the last customer to go
		Phone.waitFor("the time to run out", () -> Phone.num("stageTime") >= 90000 || Phone.num("currentStage") != 1, 100000);
		if (customers())
			assertEquals(1, Phone.num("currentStage"));
		// the waves end with the time: no customer comes in any more
		int[] lanes = ((int[]) Phone.get("cardStep")).clone();
		for (int i = 0; i < 600 && Phone.num("currentStage") == 1; i++) {
			int[] now = (int[]) Phone.get("cardStep");
			for (int lane = 0; lane < 4; lane++)
				assertFalse("a customer came in after the time", lanes[lane] == 0 && now[lane] != 0);
			lanes = now.clone();
			Thread.sleep(100);
		}
		assertEquals(9, Phone.num("currentStage"));
		// the target was missed: the save keeps chapter 1 with one life less
		byte[] save = Phone.record("savegame");
		assertEquals(1, save[3]);
		assertEquals(3, save[12]);
		Phone.playFromTheStory();
		assertEquals(3, Phone.num("livesLeft"));
		assertEquals(1, Phone.num("chapter"));
		Thread.sleep(1000);
		assertTrue(Phone.num("stageTime") < 10000);
	}
}
