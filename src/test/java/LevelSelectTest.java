import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: an unlocked band of the level select starts its chapter with its budget, spent in the shop. */
public class LevelSelectTest {
	@Test
	public void anUnlockedBandStartsWithItsBudgetAndTheShopSellsFromIt() throws Exception {
		Phone.start(true);
		Phone.stop();
		// chapters 13-24 are unlocked (ropt byte 7), the tutorial is off (byte 4)
		Phone.store("ropt", new byte[] { 1, 1, 0, 1, 0, 0, 0, 2 });
		Phone.startAgain();
		Phone.toMenu();
		Phone.choose(1);
		short[] t = (short[]) Phone.get("resourceOffsets");
		assertEquals(0, t[539 + 4 * 22 + 2]);
		assertEquals(1, t[539 + 4 * 23 + 2]);
		Phone.choose(22);
		Phone.playFromTheStory();
		assertEquals(13, Phone.num("chapter"));
		// the budget is chapter 13's target times 9
		assertEquals(360 * 9, Phone.num("budget"));
		assertEquals(10, Phone.num("currentStage"));
		// the first offer is a new altar, at the cost of the altar record of /b0
		int cost = ((short[]) Phone.get("upgradeTable"))[3];
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(360 * 9 - cost, Phone.num("budget"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the stage", () -> Phone.num("currentStage") == 1);
		assertEquals(114000, Phone.num("stageLength"));
	}
}
