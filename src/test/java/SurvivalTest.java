/*
 * Checks survival mode. A win must carry a health value between 26 and 75 into the next duel,
 * against a different opponent. A quit with a qualifying score must lead to name entry and a saved
 * ranking. qualifies and insertRank must keep a three-entry table in descending order.
 * randomOpponent must avoid the player's fighter, and the fighter chooser must skip locked
 * fighters until the game is complete.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalTest {
    @Test
    public void wonDuelCarriesHealthOverToTheNextOpponent() {
        Game.start();
        DuelScreen duel = Game.duel(0, 2, true);
        // Health 50 at the win must give a startHealth above 25 and at most 75, and the next duel,
        // once it reaches match state 2, must begin with exactly that health.
        duel.fighters[0].health = 50;
        Game.win(duel);
        assertEquals(1, BattleCanvas.survivalWins);
        assertTrue(BattleCanvas.startHealth > 25 && BattleCanvas.startHealth <= 75);
        int health = BattleCanvas.startHealth;
        Game.press(53);
        assertEquals(8, GameScreen.instance.screenState);
        assertNotEquals(0, BattleCanvas.opponentIndex);
        Game.waitFor(30000, () -> DuelScreen.instance != null && DuelScreen.instance.matchState == 2);
        assertEquals(health, DuelScreen.instance.fighters[0].health);
        Game.toMenu();
    }

    @Test
    public void nameEntryPutsTheScoreInItsPlace() throws Exception {
        Game.start();
        Game.duel(1, 3, true);
        // Quitting through keys 35 and 22 with 180 points must go straight to name entry, state
        // 12.
        BattleCanvas.survivalScore = 180;
        Game.press(35);
        Game.press(22);
        Game.waitFor(5000, () -> GameScreen.instance != null && GameScreen.instance.screenState == 12);
        Game.press(53);
        // After fourteen presses of key 52 and a confirmation, the entered name must still read
        // "---"; key 54 and three more confirmations finish the entry and reach state 16.
        for (int i = 0; i < 14; i++) {
            Game.press(52);
        }
        Game.press(53);
        assertEquals("---", GameScreen.instance.enteredName);
        Game.press(54);
        Game.press(53);
        Game.press(53);
        Game.press(53);
        assertEquals(16, GameScreen.instance.screenState);
        // Overwriting rank 2 by hand and then reloading checks the saved table: "AAA" with 180 at
        // index 2, 176 at index 3 and 118 at index 7.
        BattleCanvas.rankNamesAlt[2] = "XXX";
        Game.loadProgress();
        assertEquals("AAA", BattleCanvas.rankNamesAlt[2]);
        assertEquals(180, BattleCanvas.rankScoresAlt[2]);
        assertEquals(176, BattleCanvas.rankScoresAlt[3]);
        assertEquals(118, BattleCanvas.rankScoresAlt[7]);
    }

    @Test
    public void scoresQualifyAndInsertInOrder() {
        int[] scores = {200, 150, 100};
        String[] names = {"AAA", "BBB", "CCC"};
        // A score equal to the lowest entry does not qualify, but one point more does.
        assertFalse(BattleCanvas.qualifies(scores, 100));
        assertTrue(BattleCanvas.qualifies(scores, 101));
        // Each accepted score drops the lowest entry: 120 gives [200, 150, 120], 300 gives [300,
        // 200, 150], 175 gives [300, 200, 175], and 10 is below all three and is refused.
        assertTrue(BattleCanvas.insertRank(scores, names, 120, "LOW"));
        assertTrue(BattleCanvas.insertRank(scores, names, 300, "TOP"));
        assertTrue(BattleCanvas.insertRank(scores, names, 175, "MID"));
        assertFalse(BattleCanvas.insertRank(scores, names, 10, "OUT"));
        assertEquals("[300, 200, 175]", java.util.Arrays.toString(scores));
        assertEquals("[TOP, AAA, MID]", java.util.Arrays.toString(names));
    }

    @Test
    public void randomOpponentIsNeverThePlayerBeforeStageFifteen() {
        // At stage 14, none of 200 draws for player 2 may return 2.
        BattleCanvas.stage = 14;
        for (int i = 0; i < 200; i++) {
            assertNotEquals(2, BattleCanvas.randomOpponent(2));
        }
    }

    @Test
    public void chooseFighterMovesOnlyOntoUnlockedFighters() {
        Game.start();
        // At stage 4 only fighters 0 and 1 are reachable: key 54 (MIDP 6) stops at 1 and key 52
        // (MIDP 4) stops at 0. Once gameComplete is set, moving left from 0 wraps to 3 and moving
        // right from 3 wraps back to 0.
        BattleCanvas.stage = 4;
        Game.select("SURVIVAL");
        assertEquals(1, GameScreen.instance.screenState);
        Game.press(54);
        assertEquals(1, GameScreen.instance.chooseIndex);
        Game.press(54);
        assertEquals(1, GameScreen.instance.chooseIndex);
        Game.press(52);
        Game.press(52);
        assertEquals(0, GameScreen.instance.chooseIndex);
        BattleCanvas.gameComplete = true;
        Game.press(52);
        assertEquals(3, GameScreen.instance.chooseIndex);
        Game.press(54);
        assertEquals(0, GameScreen.instance.chooseIndex);
    }
}
