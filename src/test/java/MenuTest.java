import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void soundToggleIsSavedByBack() throws Exception {
        Game.start();
        Game.select("OPTIONS");
        Game.select("SOUND ON");
        assertFalse(BattleCanvas.soundOn);
        assertEquals("SOUND OFF", GameScreen.instance.menuItems[1]);
        Game.select("BACK");
        assertEquals(0, GameScreen.instance.screenState);
        BattleCanvas.soundOn = true;
        Game.loadProgress();
        assertFalse(BattleCanvas.soundOn);
    }

    @Test
    public void templeDemoPlaysAMoveThenTheNextFighter() {
        Game.start();
        Game.select("THE TEMPLE");
        assertEquals(2, GameScreen.instance.screenState);
        Game.waitFor(10000, () -> GameScreen.instance.fighter != null && GameScreen.instance.fighter.action == 1);
        assertEquals("Haohmaru", GameScreen.instance.fighter.name);
        GameScreen.instance.textPage = 10;
        GameScreen.instance.charCount = GameScreen.instance.fighter.hints[10].length();
        Game.waitFor(15000, () -> GameScreen.instance.fighter != null && GameScreen.instance.fighter.subState == 2);
        GameScreen.instance.textPage = 12;
        Game.waitFor(5000, () -> GameScreen.instance.fighter != null && "Nakoruru".equals(GameScreen.instance.fighter.name));
        Game.press(53);
        assertEquals(0, GameScreen.instance.screenState);
    }

    @Test
    public void pauseAppHoldsTheDuelAndStartAppResumesIt() {
        Game.start();
        DuelScreen duel = Game.duel(2, 1, true);
        Samurai.instance.pauseApp();
        assertTrue(DuelScreen.paused);
        long countdown = duel.countdown;
        Game.sleep(2500);
        assertEquals(countdown, duel.countdown);
        Samurai.instance.startApp();
        Game.press(21);
        Game.waitFor(5000, () -> duel.countdown < countdown);
        Game.toMenu();
    }
}
