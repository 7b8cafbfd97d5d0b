import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: an option item flips its byte in the ropt record, and the choice survives a restart. */
public class OptionsTest {
	@Test
	public void optionIsStoredAndSurvivesARestart() throws Exception {
		Phone.startToMenu();
		Phone.choose(3);
		Phone.choose(19);
		assertEquals(0, Phone.record("ropt")[1]);
		assertEquals("Vibration : Off", Phone.text(87) + " : " + Phone.text(11));
		Phone.choose(17);
		assertEquals(0, Phone.record("ropt")[0]);
		Phone.restart();
		assertEquals(0, ((byte[]) Phone.get("optionsRecord"))[1]);
		// sound is asked again at every start
		Phone.waitFor("the sound question", () -> Phone.is("confirmDialogOpen"));
		Thread.sleep(500);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, ((byte[]) Phone.get("optionsRecord"))[0]);
	}
}
