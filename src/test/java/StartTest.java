import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the MIDlet starts, loads, shows its intro, then the main menu. */
public class StartTest {
	@Test
	public void startsThroughTheIntroToTheMainMenu() throws Exception {
		Phone.start(true);
		// loading read every table: the menu table from /i, the strings from /l, the images of group 0
		assertEquals(69, ((short[]) Phone.get("resourceOffsets"))[539 + 4 * 1 + 3]);
		assertEquals("New game", Phone.text(69));
		Phone.waitFor("the sound question of the intro", () -> Phone.is("confirmDialogOpen") && Phone.is("introPlaying"));
		// the images of group 0 are loaded before the intro asks
		assertNotNull(((Object[]) Phone.get("images"))[0]);
		Thread.sleep(500);
		Phone.press(Phone.FIRE);
		assertEquals(1, ((byte[]) Phone.get("optionsRecord"))[0]);
		// the intro ends by itself after seven seconds
		Phone.waitFor("the main menu", () -> !Phone.is("introPlaying") && Phone.num("itemCount") > 0);
		Thread.sleep(500);
		assertEquals(0, Phone.menu());
		// Continue is hidden without a save; the link item goes in after Options
		assertArrayEquals(new int[] { 1, 3, 16, 2, 4, 6, 5 }, Phone.items());
		// the item labels are drawn in the menu's text colour
		assertTrue(Phone.pixels(0x084070, 90, 200) > 100);
	}
}
