import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 10: the "more games" item opens the X-Mrg-GMG-URL link through platformRequest and exits. */
public class LinkTest {
	@Test
	public void moreGamesOpensTheLinkAndExits() throws Exception {
		final List<String> requests = new CopyOnWriteArrayList<String>();
		// the emulator without a window shows a platform request as a message
		Message.addListener((level, title, text, e) -> requests.add(text));
		Phone.startToMenu();
		assertEquals(16, Phone.items()[2]);
		Phone.choose(16);
		Phone.waitFor("the MIDlet to exit", () -> MainMIDlet.canvas == null);
		Phone.waitFor("the platform request", () -> requests.toString().contains("http://localhost:8080/"));
	}

	@Test
	public void withoutTheLinkPropertyTheItemIsHidden() throws Exception {
		Phone.startToMenu(false);
		assertArrayEquals(new int[] { 1, 3, 2, 4, 6, 5 }, Phone.items());
	}
}
