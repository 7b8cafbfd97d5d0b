import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: exit asks first; yes stores the options, stops the thread and destroys the MIDlet. */
public class ExitTest {
	@Test
	public void exitAsksThenStoresTheOptionsAndDestroysTheMidlet() throws Exception {
		Phone.startToMenu();
		assertNull(Phone.record("ropt"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.is("confirmDialogOpen"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(Phone.is("confirmDialogOpen"));
		assertNotNull(MainMIDlet.canvas);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to be destroyed", () -> MainMIDlet.canvas == null && GameScreen.gameThread == null);
		assertNull(MainMIDlet.display);
		// the yes to sound of the intro is stored on the way out
		assertEquals(1, Phone.record("ropt")[0]);
	}
}
