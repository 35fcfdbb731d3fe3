import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataFilesTest {
    @Test
    public void everyFighterHasFramesForAllActionsAndBothSpecialMoves() {
        Game.start();
        for (int i = 0; i < BattleCanvas.characterNames.length; i++) {
            Fighter fighter = Fighter.create(BattleCanvas.characterNames[i], true, i, 0);
            assertNotNull(fighter.image);
            assertNotNull(fighter.animation.image);
            for (int action = 0; action < 12; action++) {
                assertTrue(fighter.name + " action " + action, fighter.extraFrames[action].length > 0);
                assertTrue(fighter.frameIds[action].length == fighter.extraFrames[action].length);
            }
            for (int slot = 0; slot < 2; slot++) {
                assertTrue(fighter.poseFrames[slot].length > 0);
                assertTrue(fighter.poseDx[slot].length == fighter.poseFrames[slot].length);
            }
            assertTrue(fighter.commandA.length >= 3 && fighter.commandB.length >= 3);
            assertTrue(fighter.damage[4][0] > 0 && fighter.hintCache.length >= 5);
            assertNotNull(fighter.hints[10]);
            assertNotNull(fighter.hints[11]);
        }
    }
}
