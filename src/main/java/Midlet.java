/*
 * Entry point: creates the single GameScreen on first start and, on shutdown, stops music and
 * saves settings before telling the platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static GameScreen screen;

    public void startApp() {
        // startApp can run again after a pause; the null check keeps one screen and one game
        // thread.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameEngine.stopMusic();
        GameEngine.saveRecords();
        notifyDestroyed();
    }
}
