/*
 * Exercises the main menu and the screens behind it on the shared MIDlet: the sound toggle saved
 * by BACK, the temple demo moving from one fighter to the next, a single act() tick, wrapped text
 * drawn from a later line, and a duel held by the MIDlet lifecycle. Where a test would otherwise
 * wait for text to play out, it writes textPage and charCount directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // Setting page 10 with charCount at the full length of hint 10 lets the demo reach
        // sub-state 2 within the wait; page 12 then makes it load Nakoruru, and key 53, the MIDP 5
        // key, leaves for state 0.
        GameScreen.instance.textPage = 10;
        GameScreen.instance.charCount = GameScreen.instance.fighter.hints[10].length();
        Game.waitFor(15000, () -> GameScreen.instance.fighter != null && GameScreen.instance.fighter.subState == 2);
        GameScreen.instance.textPage = 12;
        Game.waitFor(5000, () -> GameScreen.instance.fighter != null && "Nakoruru".equals(GameScreen.instance.fighter.name));
        Game.press(53);
        assertEquals(0, GameScreen.instance.screenState);
    }

    @Test
    public void templeFighterStepsOneFrameATick() {
        Game.start();
        // The check needs no duel running, so it first waits for DuelScreen.instance to clear.
        Game.waitFor(10000, () -> DuelScreen.instance == null);
        Fighter fighter = Fighter.create(BattleCanvas.characterNames[0], true, 0, 0);
        // With more than two frames in action 0, a single act() call landing on step 1 shows the
        // fighter advanced exactly one frame.
        assertTrue(fighter.actionFrames[0].length > 2);
        fighter.act();
        assertEquals(1, fighter.actionStep);
    }

    @Test
    public void menuGoesOnWhenBackReleasesTheTempleFighterMidMove() {
        Game.start();
        Game.select("THE TEMPLE");
        Game.waitFor(10000, () -> GameScreen.instance.fighter != null && GameScreen.instance.fighter.action == 1);
        GameScreen.instance.textPage = 10;
        GameScreen.instance.charCount = GameScreen.instance.fighter.hints[10].length();
        Game.waitFor(15000, () -> GameScreen.instance.fighter != null && GameScreen.instance.fighter.subState == 2);
        // Releasing the fighter while the demo waits in sub-state 2 must not stall the menu: key
        // 53 still leaves the temple, and OPTIONS must still open state 5.
        GameScreen.instance.fighter.release();
        Game.sleep(500);
        Game.press(53);
        Game.select("OPTIONS");
        assertEquals(5, GameScreen.instance.screenState);
        Game.select("BACK");
    }

    @Test
    public void wrappedTextFromALaterLineDropsOnlyThoseLines() {
        Game.start();
        Graphics g = Image.createImage(BattleCanvas.screenWidth, BattleCanvas.screenHeight).getGraphics();
        String text = "To navigate the menus, press 2 to go up, press 8 to go down, press 5 to select.";
        int lines = BattleCanvas.drawWrappedText(g, 2, 0, text, 2, 0, true);
        assertTrue(lines > 2);
        assertEquals(lines - 1, BattleCanvas.drawWrappedText(g, 2, 1, text, 2, 0, true));
    }

    @Test
    public void pauseAppHoldsTheDuelAndStartAppResumesIt() {
        Game.start();
        DuelScreen duel = Game.duel(2, 1, true);
        // pauseApp must set the duel's paused flag and hold the countdown still through 2.5 s;
        // after startApp, key 21 resumes play and the countdown must fall again.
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
