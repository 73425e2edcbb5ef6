import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Does the game's part: loads a roster and a script, ticks it, then resolves one attack.
 */
public class Example
{
    /**
     * Writes one 10-byte script record: kind, two shorts, four bytes and a zero pad byte.
     */
    public static void record(DataOutputStream dos, int kind, int fieldX, int fieldY, int a, int b, int c, int d)
        throws IOException
    {
        dos.writeByte(kind);
        dos.writeShort(fieldX);
        dos.writeShort(fieldY);
        dos.writeByte(a);
        dos.writeByte(b);
        dos.writeByte(c);
        dos.writeByte(d);
        dos.writeByte(0);
    }

    public static Player unit(int id, int type, String name, int strength, int attack, int defense, int column, int row)
    {
        Player player = new Player(0);
        player.id = (byte)id;
        player.type = (byte)type;
        player.name = name;
        player.strength = (byte)strength;
        player.attackPower = (byte)attack;
        player.defensePower = (byte)defense;
        player.column = (byte)column;
        player.row = (byte)row;
        return player;
    }

    public static void main(String[] args) throws IOException
    {
        // The roster: a count byte, then each unit.
        File file = File.createTempFile("roster", ".dat");
        file.deleteOnExit();
        DataOutputStream roster = new DataOutputStream(new FileOutputStream(file));
        roster.writeByte(2);
        unit(1, 0, "Knight", 25, 12, 4, 2, 3).writePlayer(roster);
        unit(2, 2, "Archer", 18, 28, 2, 6, 3).writePlayer(roster);
        roster.close();
        Player.allPlayers = Player.readPlayers(new FileInputStream(file));

        // Dialog lines live in the roster too, so that commands find them by id.
        Player line = new Player(0);
        line.parseLine("50 Hold the gate!");
        Player.allPlayers.addElement(line);
        line = new Player(0);
        line.parseLine("51 Archers, forward.");
        Player.allPlayers.addElement(line);

        // The script: the knight speaks, walks two cells right, and when his strength is at least
        // 20 the branch waiting at 10000 ends the round.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream script = new DataOutputStream(bytes);
        record(script, Event.SELECT_PIECE, 0, 0, 1, 50, 0, 0);
        record(script, Event.ADVANCE_STEP, 1, 4, 1, 1, 2, 0);
        record(script, Event.CHECK_CONDITION, 6, 10000, 1, 1, 2, 20);
        record(script, Event.FINISH_ROUND, 10001, 0, 7, 0, 0, 0);
        Event.loadCommands(new ByteArrayInputStream(bytes.toByteArray()));

        int ticks = 0;
        while (Combat.processEvents(Player.allPlayers, Event.commands) && Player.gotoTarget == 0x33)
        {
            ticks++;
            if (Player.isPaused && !Player.isActive)
            {
                System.out.println("line shown: " + Player.currentPlayer.name + ":" + Player.target.label);
                Player.isActive = true;
            }
        }
        Player knight = Player.findById(1);
        System.out.println("knight's new cell: " + knight.column + "," + knight.row + " after " + ticks + " ticks");
        System.out.println("branch taken: round ends with " + Player.gotoTarget);

        // The archer attacks the knight; the cursor then goes back to the archer.
        Player archer = Player.findById(2);
        Player.fallbackTarget = archer;
        archer.attackTarget = knight;
        Combat.applyAttack(archer);
        Combat.processEvents(Player.allPlayers, Event.commands);
        Player label = (Player)Player.allPlayers.lastElement();
        System.out.println("damage dealt: " + label.portraitName + ", knight's strength now " + knight.strength);
        while (Combat.processEvents(Player.allPlayers, Event.commands))
            ;
        Enumeration enumeration = Player.allPlayers.elements();
        while (enumeration.hasMoreElements())
        {
            Player player = (Player)enumeration.nextElement();
            if (player.name != null)
                System.out.println("unit left: " + player.name + " at " + player.column + "," + player.row);
        }
    }
}
