/*
 * Checks BattleCanvas's data-file loading. Every roster fighter must come with images, frames for
 * actions 0 to 11 and for both special-move slots, command and damage tables, quotes and hints 10
 * and 11. readBlocks must fill a block from a stream that yields one byte per read. readFrameData,
 * reached through reflection, must keep each slot's trajectory apart. The fighter tests call
 * Game.start first, so the MIDlet is running before fighters are built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class DataFilesTest {
    @Test
    public void everyFighterHasFramesForAllActionsAndBothSpecialMoves() {
        Game.start();
        for (int i = 0; i < BattleCanvas.characterNames.length; i++) {
            Fighter fighter = Fighter.create(BattleCanvas.characterNames[i], true, i, 0);
            assertNotNull(fighter.image);
            assertNotNull(fighter.weapon.image);
            // frameIds must hold one entry per frame of the same action, so an index valid in
            // actionFrames is valid in frameIds too.
            for (int action = 0; action < 12; action++) {
                assertTrue(fighter.name + " action " + action, fighter.actionFrames[action].length > 0);
                assertTrue(fighter.frameIds[action].length == fighter.actionFrames[action].length);
            }
            // Slots 0 and 1 are the two special moves, and poseDx must carry one offset per pose
            // frame in its slot.
            for (int slot = 0; slot < 2; slot++) {
                assertTrue(fighter.poseFrames[slot].length > 0);
                assertTrue(fighter.poseDx[slot].length == fighter.poseFrames[slot].length);
            }
            assertTrue(fighter.commandA.length >= 3 && fighter.commandB.length >= 3);
            // The first entry of damage row 4 must be positive and at least five quotes must be
            // present; hint 10 is the one MenuTest's temple demo reads out in full.
            assertTrue(fighter.damage[4][0] > 0 && fighter.quotes.length >= 5);
            assertNotNull(fighter.hints[10]);
            assertNotNull(fighter.hints[11]);
        }
    }

    @Test
    public void blocksAreReadWholeFromAStreamThatReturnsPartReads() {
        // Nine bytes whose last three, 7, 8 and 9, must come back unchanged as block 0.
        byte[] file = {0, 1, 0, 0, 0, 3, 7, 8, 9};
        // The overridden read caps each bulk read at one byte, so the test only passes if
        // readBlocks keeps reading until the block is full instead of trusting a single read call.
        ByteArrayInputStream trickle = new ByteArrayInputStream(file) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(new byte[]{7, 8, 9}, BattleCanvas.readBlocks(new DataInputStream(trickle))[0]);
    }

    @Test
    public void twoProjectileMovesKeepTheirOwnTrajectories() throws Exception {
        Game.start();
        Fighter fighter = Fighter.create(BattleCanvas.characterNames[0], true, 0, 0);
        fighter.weapon = null;
        // readFrameData is private and static, so it is looked up by its exact parameter types,
        // opened with setAccessible and invoked with a null target.
        Method read = BattleCanvas.class.getDeclaredMethod("readFrameData", DataInputStream.class, Fighter.class, int.class);
        read.setAccessible(true);
        for (int slot = 0; slot < 2; slot++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Both records are written the same way except for the last int, 5 + slot, so slot 0
            // carries 5 and slot 1 carries 6; if the second read landed in slot 0,
            // trajectory[0][0] would read 6.
            out.write(1);
            out.write('p');
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(0);
            out.write(4);
            out.writeInt(1);
            out.writeInt(5 + slot);
            read.invoke(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), fighter, slot);
        }
        assertEquals(5, fighter.trajectory[0][0]);
        assertEquals(6, fighter.trajectory[1][0]);
    }
}
