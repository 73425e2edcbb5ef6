import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class EventTest extends GameFixture
{
    @Test
    public void scriptRecordsLoadAndWriteBackTheSame() throws Exception
    {
        knightAndArcher();
        byte[] script = records(
            new int[] { Event.ADVANCE_STEP, 1, 4, 1, 1, 2, 0 },
            new int[] { Event.CHECK_CONDITION, 6, 10000, 1, 1, 2, 20 },
            new int[] { Event.FINISH_ROUND, 10001, 0, 7, 0, 0, 0 });
        // Four trailing bytes, short of a 10-byte record, are dropped rather than read as a fourth
        // command.
        byte[] withPartialRecord = new byte[script.length + 4];
        System.arraycopy(script, 0, withPartialRecord, 0, script.length);
        Event.loadCommands(new ByteArrayInputStream(withPartialRecord));

        assertEquals(3, Event.commands.size());
        assertEquals(Event.CHECK_CONDITION, ((Event)Event.commands.elementAt(1)).kind);
        assertEquals(10001, ((Event)Event.commands.elementAt(2)).delay);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(written);
        for (Object command : Event.commands)
            ((Event)command).writeTo(dos);
        // Writing each command back gives the loaded bytes, so all seven fields round-trip.
        assertArrayEquals(script, written.toByteArray());
    }

    @Test
    public void movesStepUnitsAndPanTheHero() throws Exception
    {
        knightAndArcher();
        Player knight = Player.findById(1);
        Player archer = Player.findById(2);
        // For moves the flag bytes are unit, direction and cell count, and fieldY the ticks: the
        // knight goes 2 cells right over 4 ticks, the archer 1 row up over 2.
        script(new int[] { Event.ADVANCE_STEP, 0, 4, 1, 1, 2, 0 },
               new int[] { Event.JUMP_STEP, 0, 2, 2, 0, 1, 0 });
        tick(2);
        assertEquals(3, knight.column);
        assertEquals(2, archer.row);
        // a jump takes one more tick, which takes the unit off the roster
        tick(1);
        assertFalse(Player.allPlayers.contains(archer));
        assertEquals(1, Event.commands.size());
        tick(1);
        assertEquals(4, knight.column);
        // pixelX grows 2 * 16 / 4 = 8 a tick, 32 over the move.
        assertEquals(32, knight.pixelX);
        assertTrue(Event.commands.isEmpty());

        // START_BATTLE first puts the cursor on the current unit's cell
        Player.setCurrentPlayer(knight);
        // Unit 1 then moves one cell down, direction 2, in its single tick, and currentPlayer is
        // cleared.
        script(new int[] { Event.START_BATTLE, 0, 1, 1, 2, 1, 0 });
        tick(1);
        assertNull(Player.currentPlayer);
        assertEquals(4, Player.hero.column);
        assertEquals(4, knight.row);

        Player.setCurrentPosition((byte)7, (byte)1);
        // BUILD_MOVE walks the cursor from 7,1 to unit 1's cell at 4,4, taking as many ticks as it
        // needs.
        script(new int[] { Event.BUILD_MOVE, 0, 0, 1, 0, 0, 0 });
        while (tick(1))
            ;
        assertEquals(4, Player.hero.column);
        assertEquals(4, Player.hero.row);
    }

    @Test
    public void moveSpacingCoversEveryCellInTheTicksGiven() throws Exception
    {
        knightAndArcher();
        Player knight = Player.findById(1);
        // more cells than ticks: two cells a tick
        script(new int[] { Event.ADVANCE_STEP, 0, 2, 1, 1, 4, 0 });
        tick(2);
        assertEquals(6, knight.column);
        assertEquals(64, knight.pixelX);
        assertTrue(Event.commands.isEmpty());

        // 10 ticks for 3 cells are trimmed to 9
        script(new int[] { Event.ADVANCE_STEP, 0, 10, 1, 3, 3, 0 });
        tick(8);
        assertEquals(3, knight.column);
        assertEquals(1, Event.commands.size());
        tick(1);
        // 9 * 5 = 45 pixels, three short of 3 * 16 because of the integer division.
        assertEquals(64 - 45, knight.pixelX);
        assertTrue(Event.commands.isEmpty());

        // no cells: the unit stays while the ticks run out
        script(new int[] { Event.ADVANCE_STEP, 0, 3, 1, 0, 0, 0 });
        tick(3);
        assertEquals(3, knight.row);
        assertEquals(0, knight.pixelY);
        assertTrue(Event.commands.isEmpty());
    }

    @Test
    public void checksReleaseTheirBlocksInTurn() throws Exception
    {
        knightAndArcher();
        // CHECK_TIMER passes when angle is above its value, so 5 beats 4 here while 3 fails
        // against 3 in the next test.
        Player.angle = 5;
        // Each record waits in the block the previous check names, so one tick runs the whole
        // chain once every check passes.
        script(new int[] { Event.CHECK_CONDITION, 0, 10000, 1, 1, 2, 20 },
               new int[] { Event.CHECK_PIECE_RANGE, 10000, 10100, 1, 1, 2, 23 },
               new int[] { Event.CHECK_ADJACENT, 10100, 10200, 1, 50, 0, 0 },
               new int[] { Event.CHECK_TIMER, 10200, 10300, 4, 0, 0, 0 },
               new int[] { Event.COUNT_PIECES, 10300, -5, 1, 0, 1, 0 },
               new int[] { Event.COUNT_PIECES, 10300, -5, 2, 1, 1, 0 });
        Player.findById(50).column = 2;
        Player.findById(50).row = 4;
        tick(1);
        // The first COUNT_PIECES adds -5 to the knight's strength; the second, with its second
        // flag set, leaves the archer's 18.
        assertEquals(20, Player.getStat(1, 1));
        assertEquals(18, Player.getStat(2, 1));
        assertTrue(Event.commands.isEmpty());
    }

    @Test
    public void checkConditionComparesWithEachOperator() throws Exception
    {
        knightAndArcher();
        // operator, value, whether strength 25 matches
        int[][] cases = { { 0, 25, 1 }, { 0, 24, 0 }, { 1, 24, 1 }, { 1, 25, 0 }, { 2, 25, 1 }, { 2, 26, 0 },
                          { 3, 25, 1 }, { 3, 24, 0 }, { 4, 24, 1 }, { 4, 25, 0 }, { 5, 26, 1 }, { 5, 25, 0 },
                          { 6, 25, 0 } };
        for (int[] c : cases)
        {
            Player.gotoTarget = 0x33;
            script(new int[] { Event.CHECK_CONDITION, 0, 10000, 1, 1, c[0], c[1] },
                   new int[] { Event.FINISH_ROUND, 10000, 0, 9, 0, 0, 0 });
            tick(1);
            // A match releases FINISH_ROUND, which runs in the same tick and sets gotoTarget to
            // its first flag byte; a miss keeps both records queued.
            assertEquals("operator " + c[0] + " value " + c[1], c[2] == 1 ? 9 : 0x33, Player.gotoTarget);
            assertEquals(c[2] == 1 ? 0 : 2, Event.commands.size());
        }

        // an unknown unit finishes the check and releases nothing
        script(new int[] { Event.CHECK_CONDITION, 0, 10000, 9, 1, 0, 0 },
               new int[] { Event.FINISH_ROUND, 10000, 0, 9, 0, 0, 0 });
        tick(1);
        assertEquals(1, Event.commands.size());
        assertEquals(10000, ((Event)Event.commands.firstElement()).delay);
    }

    @Test
    public void onlyTheBlockOfOneHundredIsReleased() throws Exception
    {
        knightAndArcher();
        Player.angle = 3;
        script(new int[] { Event.CHECK_TIMER, 0, 10000, 3, 0, 0, 0 },
               new int[] { Event.CHECK_PIECE_RANGE, 0, 10000, 1, 0, 0, 23 },
               new int[] { Event.CHECK_ADJACENT, 0, 10000, 1, 2, 0, 0 },
               new int[] { Event.COUNT_PIECES, 9999, 1, 1, 0, 1, 0 },
               new int[] { Event.COUNT_PIECES, 10099, 1, 1, 0, 1, 0 },
               new int[] { Event.COUNT_PIECES, 10100, 1, 1, 0, 1, 0 });
        // the timer wants more than 3, the knight is just outside the 2 by 3 rectangle, the units are
        // not neighbours
        tick(1);
        assertEquals(10099, ((Event)Event.commands.elementAt(4)).delay);

        Player.angle = 4;
        tick(1);
        assertEquals(5, Event.commands.size());
        // The passed timer is gone; 9999 has counted down twice, 10099 was released to 99 and
        // counted down to 98 in the same tick, and 10100 lies in the next block so it stays.
        assertEquals(9997, ((Event)Event.commands.elementAt(2)).delay);
        assertEquals(98, ((Event)Event.commands.elementAt(3)).delay);
        assertEquals(10100, ((Event)Event.commands.elementAt(4)).delay);
    }

    @Test
    public void dialogHoldsTheScriptAndChoiceReleasesTheBranchPicked() throws Exception
    {
        knightAndArcher();
        Player knight = Player.findById(1);
        Player line = Player.findById(50);
        script(new int[] { Event.SELECT_PIECE, 0, 0, 1, 50, 0, 0 },
               new int[] { Event.FINISH_ROUND, 2, 0, 5, 0, 0, 0 });
        // While the line is shown and isPaused is set, the 2-tick delay does not count down, so
        // five ticks leave gotoTarget untouched.
        tick(5);
        assertSame(knight, Player.currentPlayer);
        assertSame(line, Player.target);
        assertTrue(Player.isPaused);
        assertEquals(0x33, Player.gotoTarget);
        // Setting isActive acknowledges the line, as Example's loop does; the next tick clears
        // target and the pause.
        Player.isActive = true;
        tick(1);
        assertNull(Player.target);
        assertFalse(Player.isPaused);
        tick(2);
        assertEquals(5, Player.gotoTarget);

        script(new int[] { Event.END_TURN, 0, 3, 50, 0, 0, 0 });
        tick(2);
        assertSame(line, Player.target);
        assertEquals(1, Player.byteCount);
        tick(1);
        assertNull(Player.target);
        assertTrue(Event.commands.isEmpty());

        // SYNC_PIECES fills playerList with the knight and archer and waits for a choice.
        script(new int[] { Event.SYNC_PIECES, 0, 10000, 2, 1, 0, 0 },
               new int[] { Event.FINISH_ROUND, 10000, 0, 1, 0, 0, 0 },
               new int[] { Event.FINISH_ROUND, 10100, 0, 2, 0, 0, 0 });
        tick(2);
        assertArrayEquals(new Player[] { knight, Player.findById(2) }, Player.playerList);
        // Choice 1 releases the block at fieldY + 100 = 10100, so FINISH_ROUND sets 2 and the
        // 10000 record stays queued.
        Player.turnCount = 1;
        Player.isActive = true;
        tick(1);
        assertEquals(2, Player.gotoTarget);
        assertNull(Player.playerList);
        assertEquals(10000, ((Event)Event.commands.firstElement()).delay);
    }

    @Test
    public void cursorCommandsAndFlagsSetPlayer() throws Exception
    {
        knightAndArcher();
        // REMOVE_PIECE puts the cursor on unit 2; MOVE_PIECES, delayed a tick, moves it to cell
        // 4,5; SET_SPEED's values land in maxLevel, jumpCount, orderIndex and nodeCount, and
        // RESET_FLAG's fieldY in activeCount.
        script(new int[] { Event.REMOVE_PIECE, 0, 0, 2, 0, 0, 0 },
               new int[] { Event.MOVE_PIECES, 1, 0, 4, 5, 0, 0 },
               new int[] { Event.SET_SPEED, 0, 2, 1, 2, 3, 4 },
               new int[] { Event.RESET_FLAG, 0, 6, 0, 0, 0, 0 },
               new int[] { Event.FINISH_ROUND, 2, 0, 9, 0, 0, 0 });
        tick(1);
        assertSame(Player.findById(2), Player.currentPlayer);
        assertEquals(6, Player.hero.column);
        assertTrue(Player.isDone);
        assertEquals(1, Player.maxLevel);
        assertEquals(2, Player.jumpCount);
        assertEquals(3, Player.orderIndex);
        assertEquals(4, Player.nodeCount);
        assertEquals(6, Player.activeCount);
        tick(1);
        assertNull(Player.currentPlayer);
        assertEquals(4, Player.hero.column);
        assertEquals(5, Player.hero.row);
        assertFalse(Player.isDone);
        tick(1);
        assertEquals(9, Player.gotoTarget);
    }

    @Test
    public void effectsBlinkAUnitAndSendAPieceIntoTheTarget() throws Exception
    {
        knightAndArcher();
        Player knight = Player.findById(1);
        knight.attackTarget = Player.findById(2);
        // STEP_BACK blinks unit 1's attack target for its 4 ticks; PLACE_PIECE sends a kind-3
        // piece owned by unit 1, direction 1, into that target.
        script(new int[] { Event.STEP_BACK, 0, 4, 2, 0, 0, 0 },
               new int[] { Event.PLACE_PIECE, 0, 0, 1, 1, 0, 0 });
        tick(1);
        assertFalse(knight.attackTarget.isAlive);
        Player piece = (Player)Player.allPlayers.lastElement();
        assertEquals(3, piece.kind);
        assertSame(knight, piece.owner);
        // The piece starts one cell left of the archer at column 6, opposite its rightward
        // direction.
        assertEquals(5, piece.column);
        tick(1);
        assertTrue(knight.attackTarget.isAlive);
        tick(1);
        assertEquals(6, piece.column);
        // Reaching the target's cell puts it at 6 * 16 pixels; the next tick removes it.
        assertEquals(96, piece.pixelX);
        tick(1);
        assertTrue(knight.attackTarget.isAlive);
        assertFalse(Player.allPlayers.contains(piece));
        assertTrue(Event.commands.isEmpty());
    }

    @Test
    public void placedPieceTakesItsKindAndStartsOppositeItsDirection() throws Exception
    {
        knightAndArcher();
        Player.findById(1).attackTarget = Player.findById(2);
        // kind, direction, segment type, start column, start row of a piece sent into 6,3
        int[][] cases = { { Event.PLACE_PIECE_11, 0, 1, 6, 4 }, { Event.PLACE_PIECE_12, 2, 2, 6, 2 },
                          { Event.PLACE_PIECE, 3, 0, 7, 3 } };
        for (int[] c : cases)
        {
            // Each row starts the piece on the neighbour of 6,3 opposite its direction: 0 from
            // below, 2 from above, 3 from the right.
            script(new int[] { c[0], 0, 0, 1, c[1], 0, 0 });
            tick(1);
            Player piece = (Player)Player.allPlayers.lastElement();
            assertEquals(c[2], piece.type);
            assertEquals(c[3], piece.column);
            assertEquals(c[4], piece.row);
            tick(3);
            assertEquals(6, piece.column);
            assertEquals(3, piece.row);
        }
    }
}
