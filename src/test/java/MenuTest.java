import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2 and 7: menus, dialogs, help and about, as a player moves through them with the phone keys. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startToMenu();
	}

	@Test
	public void submenusOpenAndBackReturnsToTheItemLeft() throws Exception {
		Phone.choose(3);
		assertEquals(1, Phone.menu());
		assertArrayEquals(new int[] { 17, 19, 18, 7 }, Phone.items());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menu());
		assertEquals(3, Phone.selected());
		// the cursor wraps from the first item to the last
		Phone.press(Phone.UP, Phone.UP);
		assertEquals(5, Phone.selected());
	}

	@Test
	public void dialogsCancelAndConfirm() throws Exception {
		// Back on the main menu asks before exiting; No closes the question
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.is("confirmDialogOpen"));
		assertEquals("Exit?", Phone.get("dialogText"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(Phone.is("confirmDialogOpen"));
		assertNotNull(GameScreen.gameThread);
		// Yes runs the confirmed item: resetting the high scores
		Phone.choose(3);
		Phone.choose(7);
		assertEquals("Reset high scores?", Phone.get("dialogText"));
		Phone.press(Phone.FIRE);
		assertFalse(Phone.is("confirmDialogOpen"));
		assertNotNull(Phone.record("4200"));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void helpIsWrappedPagedAndClosedWithBack() throws Exception {
		Phone.choose(4);
		assertEquals(3, Phone.menu());
		int lines = Phone.num("lineCount");
		assertTrue(lines > Phone.num("linesPerPage"));
		// every wrapped line fits the 226-pixel text area
		String[] texts = (String[]) Phone.get("lineTexts");
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) Phone.get("smallFont");
		for (int i = 0; i < lines; i++)
			assertTrue(texts[i], texts[i] == null || font.stringWidth(texts[i].trim()) <= 226);
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(2, Phone.num("textScroll"));
		Phone.press(Phone.UP);
		assertEquals(1, Phone.num("textScroll"));
		for (int i = 0; i < lines; i++)
			Phone.press(Phone.DOWN);
		assertEquals(Phone.num("maxScroll"), Phone.num("textScroll"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menu());
		Phone.choose(6);
		assertEquals(4, Phone.menu());
		assertTrue(Phone.num("lineCount") > 1);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void lockedChaptersAreGreyAndSkipped() throws Exception {
		Phone.choose(3);
		Phone.choose(18); // tutorial off: New game opens the chapter list
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		assertEquals(10, Phone.menu());
		assertArrayEquals(new int[] { 20, 21, 22, 23, 24 }, Phone.items());
		short[] t = (short[]) Phone.get("resourceOffsets");
		assertEquals(0, t[539 + 4 * 21 + 2]);
		assertEquals(1, t[539 + 4 * 22 + 2]);
		// down from chapter 1 skips the three grey bands and wraps to the tutorial
		Phone.press(Phone.DOWN);
		assertEquals(21, Phone.selected());
		Phone.press(Phone.DOWN);
		assertEquals(20, Phone.selected());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(3);
		Phone.choose(18);
		Phone.press(Phone.RIGHT_SOFT);
	}
}
