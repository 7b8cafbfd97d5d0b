import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	private static a  canvas;	
	private static Display display;
	
	/**
	 * Built once here, so each startApp after a pause reuses the same canvas.
	 */
	public S() {
		display = Display.getDisplay(this);
		try {
			canvas = new a(this);
			canvas.a_24.start();
		} catch (Exception ex) {
            ex.printStackTrace(); 
            // A canvas that can't be built fails the start, so no blank MIDlet is left running.
            throw new RuntimeException(ex.toString());
        }
	}
	
	public final void startApp() {
		display.setCurrent(canvas);
		a.a_22 = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		a.a_22 = true;
	}

	public final void destroyApp(boolean unconditional) {
		// Skipped when destroy already ran.
		if (canvas != null) a.a();
		canvas = null;
		if (display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}
	
}
