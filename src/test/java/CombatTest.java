/*
 * Tests Combat.applyAttack on GameFixture's knight and archer, then ticks Combat.processEvents
 * through the effects the attack leaves: a damage label, a blinking target, a piece replacing a
 * dead unit, and the cursor's return to Player.fallbackTarget.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest extends GameFixture
{
    /** The archer aims at the knight; the cursor is to go back to the archer. */
    static Player archerAimsAtKnight() throws Exception
    {
        knightAndArcher();
        Player archer = Player.findById(2);
        // The first test's last ticks expect the cursor to end on this unit.
        Player.fallbackTarget = archer;
        archer.attackTarget = Player.findById(1);
        return archer;
    }

    @Test
    public void attackShowsDamageBlinksReplacesTheDeadAndReturnsTheCursor() throws Exception
    {
        Player archer = archerAimsAtKnight();
        Player knight = archer.attackTarget;
        // 30 damage against strength 25 leaves 0, not -5.
        Combat.applyAttack(archer);
        // power 28, terrain 1 against 0 adds 6, defense 4 takes off 4
        assertEquals(0, knight.strength);

        tick(1);
        // GameFixture resets the id counter to 30, so the label takes the first id handed out.
        Player label = Player.findById(30);
        assertNotNull(label);
        assertEquals("-30", label.portraitName);
        assertFalse(knight.isAlive);
        int labelY = label.pixelY;
        // Each tick the label climbs 5 pixels while the knight's isAlive flips.
        tick(1);
        assertEquals(labelY - 5, label.pixelY);
        assertTrue(knight.isAlive);

        tick(8);
        assertFalse(Player.allPlayers.contains(knight));
        Player remains = (Player)Player.allPlayers.lastElement();
        assertEquals(3, remains.kind);
        assertSame(knight, remains.owner);
        assertEquals(2, remains.column);
        tick(2);
        assertFalse(Player.allPlayers.contains(label));
        tick(4);
        assertFalse(Player.allPlayers.contains(remains));

        tick(4);
        assertNull(Player.currentPlayer);
        assertTrue(tick(1));
        assertSame(archer, Player.currentPlayer);
        assertFalse(tick(1));
    }

    @Test
    public void terrainBonusRunsInACycleAndEveryHitDealsOne() throws Exception
    {
        Player archer = archerAimsAtKnight();
        Player knight = archer.attackTarget;
        archer.attackPower = 10;
        knight.defensePower = 2;
        // attacker terrain, target terrain, damage
        int[][] cases = { { 0, 2, 14 }, { 1, 0, 14 }, { 2, 1, 14 }, { 0, 1, 8 }, { 2, 0, 8 } };
        for (int[] c : cases)
        {
            archer.terrainType = (byte)c[0];
            knight.terrainType = (byte)c[1];
            knight.strength = 100;
            Combat.applyAttack(archer);
            assertEquals("terrain " + c[0] + " against " + c[1], 100 - c[2], knight.strength);
        }
        knight.defensePower = 40;
        knight.strength = 100;
        Combat.applyAttack(archer);
        // Defense 40 outweighs power 10, yet the hit still takes one point.
        assertEquals(99, knight.strength);

        // a unit that survives stays on the roster once the effects end
        Event.commands.removeAllElements();
        Combat.applyAttack(archer);
        while (tick(1))
            ;
        assertTrue(Player.allPlayers.contains(knight));
        assertEquals(98, knight.strength);
    }
}
