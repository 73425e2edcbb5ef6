import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Before;

/**
 * Resets Player's and Event's static state, and joins the parts the way the game does.
 */
public abstract class GameFixture
{
    @Before
    public void reset()
    {
        Player.isPaused = Player.isActive = Player.needsRedraw = Player.isDone = false;
        Player.isSaved = Player.isArmed = false;
        Player.turnCount = Player.selectedSlot = Player.byteCount = Player.ifCounter = 0;
        Player.tryCount = Player.extraScore = Player.maxLevel = Player.jumpCount = 0;
        Player.orderIndex = Player.nodeCount = Player.angle = Player.newCount = Player.activeCount = 0;
        Player.gotoTarget = 0x33;
        Player.playerList = null;
        Player.hero = new Player(2);
        Player.target = Player.fallbackTarget = Player.currentPlayer = null;
        Player.allPlayers = new Vector();
        Player.nextIdCounter = 30;
        Event.commands = new Vector();
        Event.pieceSize = 0;
    }

    /** Writes a count byte and the units, and reads them back into Player.allPlayers. */
    static void roster(Player... units) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeByte(units.length);
        for (Player unit : units)
            unit.writePlayer(dos);
        Player.allPlayers = Player.readPlayers(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** The knight (id 1, type 0) at 2,3 and the archer (id 2, type 2) at 6,3, and line 50. */
    static void knightAndArcher() throws IOException
    {
        roster(Example.unit(1, 0, "Knight", 25, 12, 4, 2, 3), Example.unit(2, 2, "Archer", 18, 28, 2, 6, 3));
        Player line = new Player(0);
        line.parseLine("50 Hold the gate!");
        Player.allPlayers.addElement(line);
    }

    /** Each record is kind, fieldX, fieldY and the four flag bytes. */
    static byte[] records(int[]... records) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        for (int[] r : records)
            Example.record(dos, r[0], r[1], r[2], r[3], r[4], r[5], r[6]);
        return bytes.toByteArray();
    }

    static void script(int[]... records) throws IOException
    {
        Event.loadCommands(new ByteArrayInputStream(records(records)));
    }

    static boolean tick(int ticks)
    {
        boolean running = true;
        for (int i = 0; i < ticks; i++)
            running = Combat.processEvents(Player.allPlayers, Event.commands);
        return running;
    }
}
