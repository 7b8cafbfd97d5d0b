import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 8: music and effects play through javax.microedition.media players built from /s. */
public class SoundTest {
	static Player player() throws Exception {
		return (Player) Phone.get("player");
	}

	@Test
	public void musicLoopsAndAnEndedEffectIsClosed() throws Exception {
		Phone.startToMenu();
		Player music = player();
		assertEquals(Player.STARTED, music.getState());
		assertEquals(0, Phone.num("currentSound"));
		// a new game stops the music; the chapter's jingle plays once and its player is closed
		// by the listener when it ends
		Phone.choose(1);
		for (int i = 0; i < 40 && Phone.num("currentSound") != 7; i++)
			Phone.press(Phone.FIRE);
		Player jingle = player();
		assertEquals(Player.CLOSED, music.getState());
		Phone.waitFor("the jingle to end", () -> jingle.getState() == Player.CLOSED);
	}

	@Test
	public void withSoundOffNothingPlays() throws Exception {
		Phone.startToMenu();
		Phone.choose(3);
		Phone.choose(17);
		assertEquals(0, Phone.record("ropt")[0]);
		assertNull(player());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		for (int i = 0; i < 10; i++)
			Phone.press(Phone.FIRE);
		assertEquals(1, Phone.num("currentStage"));
		assertNull(player());
	}
}
