/*
 * Checks that starting the MIDlet leaves the menu in screen state 0 with "STORY" as its first
 * item.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() {
        Game.start();
        assertEquals(0, GameScreen.instance.screenState);
        assertEquals("STORY", GameScreen.instance.menuItems[0]);
    }
}
