/*
 * Covers story progress. Winning at a stage moves the story on and saves stage and score; winning
 * the last duel completes the game and leads to name entry; NEW GAME confirms before resetting the
 * stage. The static helpers stageGroup, chooseSlot and hasMoreStages are checked directly.
 * winDuelAtStage sets the stage and the player's fighter from the stage's group, then starts and
 * wins a duel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void wonDuelMovesTheStoryOnAndSavesIt() throws Exception {
        Game.start();
        // A win at stage 8 must give stage 9 and difficulty 2; clearing stage and score and then
        // reloading must restore both values, which shows the win was saved.
        winDuelAtStage(8);
        assertEquals(9, BattleCanvas.stage);
        assertEquals(2, BattleCanvas.difficultyLevel);
        int score = BattleCanvas.score;
        assertTrue(score > 0);
        BattleCanvas.stage = 0;
        BattleCanvas.score = 0;
        Game.loadProgress();
        assertEquals(9, BattleCanvas.stage);
        assertEquals(score, BattleCanvas.score);
        Game.toMenu();
    }

    @Test
    public void lastDuelCompletesTheGameThenAsksForTheName() {
        Game.start();
        // A win at stage 27 sets gameComplete; key 53 then gives state 10, and the game must later
        // reach name entry, state 12, with the stage back at 0.
        winDuelAtStage(27);
        assertTrue(BattleCanvas.gameComplete);
        Game.press(53);
        assertEquals(10, GameScreen.instance.screenState);
        Game.waitFor(60000, () -> GameScreen.instance.screenState == 12);
        assertEquals(0, BattleCanvas.stage);
        Game.toMenu();
    }

    @Test
    public void newGameAsksBeforeErasingTheStory() {
        Game.start();
        // Marking the story as started and forcing a menu rebuild makes NEW GAME ask first; NO
        // keeps stage 5, while YES resets the stage to 0 and goes to state 10.
        BattleCanvas.storyStarted = true;
        BattleCanvas.stage = 5;
        GameScreen.instance.menuDirty = true;
        Game.select("NEW GAME");
        assertEquals(11, GameScreen.instance.screenState);
        Game.select("NO");
        assertEquals(0, GameScreen.instance.screenState);
        assertEquals(5, BattleCanvas.stage);
        Game.select("NEW GAME");
        Game.select("YES");
        assertEquals(10, GameScreen.instance.screenState);
        assertEquals(0, BattleCanvas.stage);
    }

    private static void winDuelAtStage(int stage) {
        BattleCanvas.stage = (byte) stage;
        BattleCanvas.setPlayerIndex(BattleCanvas.stageGroup());
        Game.win(Game.duel(BattleCanvas.playerIndex, BattleCanvas.opponentIndex, false));
    }

    @Test
    public void opponentsAreFixedAtTheEndOfAGroupAndNotRepeatedWithin() {
        // Stages 3, 7, 11 and 15 end the four groups and must give slots 0, 1, 2 and 3 in that
        // order.
        byte[] fixed = {3, 7, 11, 15};
        for (int i = 0; i < fixed.length; i++) {
            BattleCanvas.stage = fixed[i];
            assertEquals(i, BattleCanvas.chooseSlot(BattleCanvas.stageGroup()));
        }
        BattleCanvas.stage = 2;
        // With usedSlots holding 1 and 2, all 50 picks for group 0 at stage 2 must give 3.
        BattleCanvas.usedSlots = new byte[]{1, 2, -1};
        for (int i = 0; i < 50; i++) {
            assertEquals(3, BattleCanvas.chooseSlot(0));
        }
        // At stage 4 in group 1, slot 1 must never be chosen, and afterwards the first entry of
        // usedSlots must be -1 instead of the 1 set earlier.
        BattleCanvas.stage = 4;
        for (int i = 0; i < 50; i++) {
            assertNotEquals(1, BattleCanvas.chooseSlot(1));
        }
        assertEquals(-1, BattleCanvas.usedSlots[0]);
    }

    @Test
    public void stageGroupsPickThePlayersFighter() {
        // Each pair is a stage and its expected group: 0–3 give 0, 4–7 give 1, 8–11 give 2 and
        // 12–15 give 3; from 16 on, samples three stages apart give 0, 1, 2 and 3, with 28 still
        // 3, and stage 16 reports no more stages.
        int[][] groups = {{0, 0}, {3, 0}, {4, 1}, {8, 2}, {12, 3}, {15, 3}, {16, 0}, {19, 1}, {22, 2}, {25, 3}, {28, 3}};
        for (int[] g : groups) {
            BattleCanvas.stage = (byte) g[0];
            assertEquals("stage " + g[0], g[1], BattleCanvas.stageGroup());
        }
        BattleCanvas.stage = 16;
        assertFalse(BattleCanvas.hasMoreStages());
    }
}
