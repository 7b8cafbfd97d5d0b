/*
 * Ties the MIDlet lifecycle to a GameScreen held in static fields: the constructor builds it and
 * starts its thread, start and pause toggle GameScreen.suspended, and destroy stops the game and
 * clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet
{
	public static GameScreen canvas;
	public static Display display;

	public final void startApp()
	{
		display.setCurrent(canvas);
		GameScreen.suspended = false;
	}
	public final void pauseApp()
	{
		canvas.hideNotify();
		notifyPaused();
		GameScreen.suspended = true;
	}
	public final void destroyApp(boolean unconditional)
	{
		// Skipped when GameScreen construction threw, since canvas then stays null.
		if (canvas != null)
			GameScreen.stopGame();

		canvas = null;
		if (display != null)
			display.setCurrent(null);

		display = null;
		notifyDestroyed();
	}
	public final void exit()
	{
		destroyApp(false);
	}

	public MainMIDlet()
	{
		display = Display.getDisplay(this);

		try
		{
			canvas = new GameScreen(this);
			// The game thread runs from construction, before startApp shows the canvas.
			GameScreen.gameThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
