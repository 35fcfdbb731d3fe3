/*
 * Drives live duels through the Game helper: a slash landing on the CPU, a knock-out winning a
 * round, a time-out settled by health, pausing and quitting, and a flipped weapon sprite drawing a
 * steady frame. Every test starts at stage 0 with score 0 and ends with Game.toMenu, so the next
 * test finds the main menu of the one shared MIDlet. The assertions poll fields that the game
 * thread updates; the tests never step frames themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DuelTest {
    /**
     * Other test classes leave stage and score changed in the shared statics, so both are reset
     * before each duel.
     */
    @Before
    public void menu() {
        Game.start();
        BattleCanvas.stage = 0;
        BattleCanvas.score = 0;
    }

    @After
    public void back() {
        Game.toMenu();
    }

    @Test
    public void playerSlashTakesTheCpuHealth() {
        // The arguments are player index, opponent index and survival flag, which Game.duel writes
        // to BattleCanvas before launching.
        DuelScreen duel = Game.duel(0, 3, false);
        Game.fight(duel);
        assertTrue(duel.fighters[1].health < 100);
        // A landed hit must also raise the attacker's rage above zero.
        assertTrue(duel.fighters[0].rage > 0);
    }

    @Test
    public void knockOutEndsTheRoundWithAWin() {
        DuelScreen duel = Game.duel(1, 2, false);
        // With one health point left, the first landed slash ends the CPU; the test then waits for
        // the CPU's action 11 and for match state 7 or 8 before counting rounds.
        duel.fighters[1].health = 1;
        Game.fight(duel);
        Game.waitFor(5000, () -> duel.fighters[1].action == 11);
        Game.waitFor(10000, () -> duel.matchState == 7 || duel.matchState == 8);
        assertEquals(1, duel.fighters[0].roundsWon);
    }

    @Test
    public void timeOutDecidesByHealth() {
        DuelScreen duel = Game.duel(2, 0, true);
        // The opponent is taken off CPU control and health is set to 40 against 70 with one tick
        // left; the clock running out must then lead to state 9.
        duel.fighters[1].cpuControlled = false;
        duel.fighters[0].health = 40;
        duel.fighters[1].health = 70;
        duel.countdown = 1;
        Game.waitFor(5000, () -> duel.matchState == 9);
        // Equal health of 40 each, with the clock at zero and the match state back at 0, must lead
        // to state 10 instead of 9.
        duel.fighters[0].health = 40;
        duel.fighters[1].health = 40;
        duel.countdown = 0;
        duel.matchState = 0;
        Game.waitFor(5000, () -> duel.matchState == 10);
    }

    @Test
    public void pauseResumesAndQuitLosesTheDuel() {
        DuelScreen duel = Game.duel(3, 1, false);
        // Key 35 is the MIDP pound key and pauses the duel; key 21 resumes it.
        Game.press(35);
        assertTrue(DuelScreen.paused);
        Game.press(21);
        assertFalse(DuelScreen.paused);
        // Pausing again and pressing 22 quits: the duel screen is dropped, the menu returns to
        // state 0 and the story stage stays 0.
        Game.press(35);
        Game.press(22);
        Game.waitFor(5000, () -> DuelScreen.instance == null && GameScreen.instance != null);
        assertNull(DuelScreen.instance);
        assertEquals(0, GameScreen.instance.screenState);
        assertEquals(0, BattleCanvas.stage);
    }

    @Test
    public void aFlippedWeaponShowsTheSameFrameOnEveryDraw() {
        Fighter fighter = Fighter.create(BattleCanvas.characterNames[0], true, 0, 0);
        fighter.setFlip(2);
        fighter.placeX(60);
        JumpSprite weapon = fighter.weapon;
        // A two-frame sheet, red in frame 0 and blue in frame 1, replaces the weapon image, so the
        // colour of one sampled pixel shows which frame was drawn.
        Image sheet = Image.createImage(weapon.frameWidth * 2, weapon.frameHeight);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, weapon.frameWidth, weapon.frameHeight);
        g.setColor(0x0000ff);
        g.fillRect(weapon.frameWidth, 0, weapon.frameWidth, weapon.frameHeight);
        weapon.setImage(sheet);
        weapon.reset(0, 0, 0);
        Image screen = Image.createImage(BattleCanvas.screenWidth, BattleCanvas.screenHeight);
        int[] pixel = new int[1];
        // Two drawAt calls and then two draw calls must all show red one pixel inside the sprite's
        // top-left corner; a draw that switched to frame 1 would show blue.
        for (int i = 0; i < 4; i++) {
            if (i < 2) {
                weapon.drawAt(screen.getGraphics());
            } else {
                weapon.draw(screen.getGraphics());
            }
            screen.getRGB(pixel, 0, 1, weapon.getX() + 1, weapon.getY() + 1, 1, 1);
            assertEquals(0xff0000, pixel[0] & 0xffffff);
        }
    }
}
