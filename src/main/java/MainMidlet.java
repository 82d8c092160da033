/*
 * Starts the game. The constructor stores the MIDlet and its Display in static fields, creates the
 * GameCanvas and shows it, and the first startApp call runs that canvas on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance = null;
    public static Display display = null;
    public static GameCanvas gameLoop = null;
    public boolean firstStart = true;

    public MainMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        gameLoop = new GameCanvas(1, 0);
        display.setCurrent(gameLoop);
    }

    protected final void startApp() throws MIDletStateChangeException {
        // firstStart keeps a resumed app from starting a second loop thread.
        if (firstStart) {
            firstStart = false;
            new Thread(gameLoop).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
