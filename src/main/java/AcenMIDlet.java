/*
 * Starts the game once: the first startApp builds the GameScreen and a GameEngine bound to it,
 * shows the screen and starts the engine; later calls, as after a pause, only show that same
 * screen again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AcenMIDlet extends MIDlet {
    static AcenMIDlet instance;
    private static Display display;
    private static GameScreen screen;
    private static GameEngine engine;

    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (instance == null) {
            instance = this;
            screen = new GameScreen();
            engine = new GameEngine(screen);
            display.setCurrent(screen);
            engine.start();
        } else {
            display.setCurrent(screen);
        }
    }

    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
