import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: pauseApp and hideNotify stop play, startApp and showNotify bring it back at the game menu. */
public class PauseTest {
	@Test
	public void pauseFreezesTheStageAndResumeGoesOn() throws Exception {
		Phone.startToMenu();
		Phone.choose(1); // chapter 1 with the tutorial
		Phone.playFromTheStory();
		Thread.sleep(1000);
		// a call comes in: the phone covers the game with its own screen and pauses the MIDlet
		MainMIDlet.display.setCurrent(new Form("Incoming call"));
		Phone.waitFor("the game to be hidden", () -> Phone.is("suspended"));
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(Phone.is("suspended"));
		int clock = Phone.num("stageTime");
		Thread.sleep(1000);
		assertEquals(clock, Phone.num("stageTime"));
		// the call ends: the MIDlet is started again and shows its canvas
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(500);
		assertFalse(Phone.is("suspended"));
		// play comes back behind the game menu, and Resume goes on from where it stopped
		Thread.sleep(500);
		assertEquals(2, Phone.menu());
		assertFalse(Phone.is("gameRunning"));
		assertEquals(clock, Phone.num("stageTime"));
		Phone.choose(11);
		Phone.waitFor("the clock to run", () -> Phone.num("stageTime") > clock);
		// the right soft key opens the same menu during play
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.menu());
		assertFalse(Phone.is("gameRunning"));
	}
}
