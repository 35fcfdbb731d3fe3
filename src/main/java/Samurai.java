/*
 * MIDlet entry point: the constructor publishes itself in the static instance, startApp fetches
 * the Display and resumes the BattleCanvas singleton, pauseApp pauses it, and destroyApp only
 * calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ========================================================================
// Samurai — Main MIDlet class
// ========================================================================
public class Samurai extends MIDlet {

    public static Samurai instance = null;
    static Display display = null;

    public Samurai() { instance = this; }

    protected final void startApp() {
        display = Display.getDisplay(this);
        BattleCanvas.getInstance().resume();
    }

    protected final void pauseApp() {
        BattleCanvas.getInstance().pause();
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
