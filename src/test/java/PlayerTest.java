/*
 * Checks Player's static roster and cursor helpers: reading units from a file or bytes, deriving
 * terrain and range from a unit's type, parsing dialog lines, reading and changing stats by unit
 * id and stat number, placing the hero cursor, and cycling ids.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayerTest extends GameFixture
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rosterReadFromFileKeepsEveryUnit() throws Exception
    {
        File file = folder.newFile("roster.dat");
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        dos.writeByte(2);
        Example.unit(1, 0, "Knight", 25, 12, 4, 2, 3).writePlayer(dos);
        Player archer = Example.unit(2, 1, "Archer", 18, 20, 2, 6, 3);
        // Control 1 is written out and comes back as isAlive false.
        archer.control = 1;
        archer.writePlayer(dos);
        dos.close();

        Player.allPlayers = Player.readPlayers(new FileInputStream(file));

        assertEquals(2, Player.allPlayers.size());
        Player knight = Player.findById(1);
        assertEquals("Knight", knight.name);
        assertEquals(25, knight.strength);
        // readPlayers sets terrainType and attackRange from the type: type 0 gives 0 and 2, type 1
        // gives 2 and 1.
        assertEquals(0, knight.terrainType);
        assertEquals(2, knight.attackRange);
        assertTrue(knight.isAlive);
        archer = Player.findById(2);
        assertEquals("Archer", archer.name);
        assertEquals(6, archer.column);
        assertEquals(2, archer.terrainType);
        assertEquals(1, archer.attackRange);
        assertFalse(archer.isAlive);
    }

    @Test
    public void unitTypeSetsTerrainAndRangeAndBadCountsGiveNoUnits() throws Exception
    {
        roster(Example.unit(1, 8, "a", 1, 1, 1, 0, 0), Example.unit(2, 9, "b", 1, 1, 1, 0, 0));
        // Types 8 and 9 give terrain 1 with range 2 and terrain 3 with range 0.
        assertEquals(1, Player.findById(1).terrainType);
        assertEquals(2, Player.findById(1).attackRange);
        assertEquals(3, Player.findById(2).terrainType);
        assertEquals(0, Player.findById(2).attackRange);

        roster();
        assertTrue(Player.allPlayers.isEmpty());
        // A count byte of -1 yields an empty vector.
        Vector none = Player.readPlayers(new ByteArrayInputStream(new byte[] { -1 }));
        assertTrue(none.isEmpty());
    }

    @Test
    public void dialogLineIsParsedFoundAndPrinted()
    {
        Player line = new Player(0);
        assertTrue(line.parseLine(" 12 Gate "));
        Player.allPlayers.addElement(line);
        assertSame(line, Player.findById(12));
        // toString joins id and label with a space; the label keeps the space after the number and
        // loses the trailing one, hence two spaces.
        assertEquals("12  Gate", line.toString());

        assertFalse(line.parseLine(null));
        assertFalse(line.parseLine("Gate"));
        assertFalse(line.parseLine("x Gate"));
        // Failed parses return false and leave id and label as they were.
        assertEquals(12, line.id);
        assertEquals(" Gate", line.label);
    }

    @Test
    public void statsAreReadAndChangedById() throws Exception
    {
        knightAndArcher();
        assertTrue(Player.addStat(1, 1, 5));
        // Stat 1 is strength (25 + 5) and stat 6 is attack power (the archer's 28 - 3).
        assertEquals(30, Player.getStat(1, 1));
        assertTrue(Player.addStat(2, 6, -3));
        assertEquals(25, Player.getStat(2, 6));

        // stats 8 and 9 replace the value; 8 also sets alive
        assertTrue(Player.addStat(1, 8, 1));
        assertEquals(1, Player.getStat(1, 8));
        assertFalse(Player.findById(1).isAlive);
        assertTrue(Player.addStat(1, 9, 7));
        assertTrue(Player.addStat(1, 9, 2));
        assertEquals(2, Player.getStat(1, 9));

        // An unknown unit id or stat 10 reads as 999 and cannot be changed.
        assertEquals(999, Player.getStat(9, 1));
        assertEquals(999, Player.getStat(1, 10));
        assertFalse(Player.addStat(9, 1, 1));
        assertFalse(Player.addStat(1, 10, 1));
    }

    @Test
    public void cursorFollowsAUnitOrACellAndIdsWrap() throws Exception
    {
        knightAndArcher();
        Player archer = Player.findById(2);
        archer.pixelX = 99;
        Player.setCurrentPlayer(archer);
        assertEquals(6, Player.hero.column);
        assertEquals(3, Player.hero.row);
        // hero.pixelX comes from the cell, 6 * 16, while getCurrentPixelX reads the followed
        // unit's own 99.
        assertEquals(96, Player.hero.pixelX);
        assertEquals(99, Player.getCurrentPixelX());

        Player.setCurrentPosition((byte)3, (byte)7);
        assertNull(Player.currentPlayer);
        // With no unit followed the pixels come from the cell: 3 * 16 and 7 * 16.
        assertEquals(48, Player.getCurrentPixelX());
        assertEquals(112, Player.getCurrentPixelY());
        Player.setPosition(4, 130);
        assertEquals(4, Player.hero.column);
        // The row is kept in a byte, so 130 wraps to -126.
        assertEquals(-126, Player.hero.row);

        for (int id = 30; id <= 100; id++)
            assertEquals(id, Player.nextId());
        // Ids run from 30 up to 100, then start again at 30.
        assertEquals(30, Player.nextId());
    }
}
