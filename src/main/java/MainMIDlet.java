import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet
{
	public static GameCanvas canvas;
	public static Display display;

	public final void startApp()
	{
		display.setCurrent(canvas);
		GameCanvas.paused = false;
	}
	public final void pauseApp()
	{
		canvas.hideNotify();
		notifyPaused();
		GameCanvas.paused = true;
	}
	public final void destroyApp(boolean unconditional)
	{
		// Skipped when GameCanvas construction threw, since canvas then stays null.
		if (canvas != null)
			GameCanvas.cleanup();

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
			canvas = new GameCanvas(this);
			// The thread starts once at construction, not on each startApp resume.
			GameCanvas.thread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
