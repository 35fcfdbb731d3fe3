/*
 * Walks the exit dialog from the main menu: EXIT opens state 13, and NO returns to state 0 with
 * the MIDlet still current in MicroEmulator. EXIT then YES must end it, which the test sees as
 * MIDletBridge reporting another current MIDlet and the menu's running flag going false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        Game.start();
        Game.select("EXIT");
        assertEquals(13, GameScreen.instance.screenState);
        Game.select("NO");
        assertEquals(0, GameScreen.instance.screenState);
        assertSame(Samurai.instance, MIDletBridge.getCurrentMIDlet());
        Game.select("EXIT");
        Game.select("YES");
        Game.waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() != Samurai.instance);
        assertNotSame(Samurai.instance, MIDletBridge.getCurrentMIDlet());
        assertFalse(GameScreen.instance.running);
    }
}
