/*
 * Holds game units and a large set of shared static state. Units in allPlayers can be found by
 * findById, and getStat and addStat use it to read or change one stat by numeric index.
 * readPlayers reads a count byte and then that many records, in the fixed field order that
 * writePlayer emits, and readPlayer derives terrainType and attackRange from type. The static hero
 * tracks either currentPlayer's tile or an explicit tile, and pixel coordinates are the tile times
 * 16.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Player
{
	public static boolean isPaused = false, isActive = false;
	public static int turnCount = 0, selectedSlot = 0;
	public static Player[] playerList = null;
	public static boolean needsRedraw = false;
	public static int byteCount = 0;
	public static int ifCounter = 0;
	public static boolean isDone = false;
	public static int gotoTarget = 0x33;
	public static boolean isSaved = false;
	public static int tryCount = 0;
	public static int extraScore = 0;
	public static boolean isArmed = false;
	public static int maxLevel = 0;
	public static int jumpCount = 0;
	public static int orderIndex = 0;
	public static int nodeCount = 0;
	public static int angle = 0;
	public static int newCount = 0;
	public static int activeCount;
	public final static int KIND_NORMAL   = 0;
	public final static int KIND_FAST     = 1;
	public final static int KIND_HEAVY    = 2;
	public final static int KIND_FLYING   = 3;
	public final static int KIND_SWIFT    = 4;
	public int kind;
    public final static int STATE_IDLE      = 0;
    public final static int STATE_MOVING    = 1;
    public final static int STATE_ATTACKING = 2;
    public final static int STATE_DEAD      = 3;
    public final static int STATE_RESTING   = 4;
   

    /**
     * hero is shared by all the position methods: its tile is copied from currentPlayer or set
     * directly.
     */
    public static Player hero = new Player(2);
    public static Player target = null;
    /**
     * Only entries here are visible to findById, getStat and addStat; readPlayers does not add to
     * this vector.
     */
    public static Vector allPlayers = new Vector();

    public static Player fallbackTarget = null;
	public byte id;
    public byte type;

    public byte control;

    public byte level;
    public byte column;
    public byte row;
    public int pixelX;
    public int pixelY;

    public byte speed;
    public int delay;
    public boolean isAlive = true;
    public static byte nextIdCounter = 30;
    /**
     * Hands out ids 30 through 100 in a cycle: after 100 is returned the counter reaches 101 and
     * resets to 30. Synchronized on the class, so two callers never share one step.
     */
    public static synchronized byte nextId()
    {
        byte id = nextIdCounter++;
        if (nextIdCounter > 100) {
            nextIdCounter = 30;
        }
        return id;
    }
    /**
     * Linear search returning the first match or null; the int argument is compared with a byte
     * id, so values outside -128 to 127 never match.
     */
    public static Player findById(int id)
    {
        Enumeration enumeration = allPlayers.elements();
        while (enumeration.hasMoreElements())
        {
            Player player = (Player)enumeration.nextElement();
            if (player.id == id) {
                return player;
            }
        }
        return null;
    }
    public static int getBufferSize()
    {
        return 32;
    }
    /**
     * Field order must match writePlayer exactly. On a read error the exception is printed, and
     * the partly filled player is still returned with the type-based fields set below.
     */
    public static Player readPlayer(DataInputStream dis)
    {
        Player player = new Player(0);
        try
        {
            player.id = dis.readByte();
            player.type = dis.readByte();
            player.name = dis.readUTF();
            player.strength = dis.readByte();
            player.agility = dis.readByte();
            player.intellect = dis.readByte();
            player.luck = dis.readByte();
            player.armor = dis.readByte();
            player.resistance = dis.readByte();
            player.terrainType = dis.readByte();
            player.evasion = dis.readByte();
            player.hitRate = dis.readByte();
            player.attackPower = dis.readByte();
            player.defensePower = dis.readByte();
            player.control = dis.readByte();
            player.critRate = dis.readByte();
            player.column = dis.readByte();
            player.row = dis.readByte();
            player.level = dis.readByte();
            player.speed = dis.readByte();
            // control 0 means alive and any other value means dead, the same rule addStat uses for
            // index 8.
            if(player.control == 0)
            	player.isAlive = true;
            else
            	player.isAlive = false;
            dis = null;
            System.gc();
        }
        catch(Exception exception) {
            System.out.println("error Player.fromByte: " + exception);
        }

        // terrain class and attack range follow from the unit type
        switch(player.type)
        {
        	// The terrainType read from the stream is overwritten here. Types 0, 3, 5 and 7 get
        	// terrain 0 and range 2; types 1, 4 and 6 get terrain 2 and range 1; types 2 and 8 get
        	// terrain 1 and range 2. Any other type gets terrain 3 and range 0, which matches none
        	// of applyAttack's advantage pairs.
        	default:
	            player.terrainType = 3;
	            player.attackRange = 0;
				break;
			case 0:	case 3:	case 5:	case 7:	
	            player.terrainType = 0;
	            player.attackRange = 2;
				break;
			
        	case 1:	case 4:	case 6:
        		player.terrainType = 2;
	            player.attackRange = 1;
				break;
	
			case 8:	case 2:
				player.terrainType = 1;
	            player.attackRange = 2;
				break;
        }

        return player;
    }
    /**
     * Writes the same 20 fields in the order readPlayer expects, and errors are printed rather
     * than thrown.
     */
    public void writePlayer(DataOutputStream dos)
    {
        try
        {
            dos.writeByte(id);
            dos.writeByte(type);
            dos.writeUTF(name);
            dos.writeByte(strength);
            dos.writeByte(agility);
            dos.writeByte(intellect);
            dos.writeByte(luck);
            dos.writeByte(armor);
            dos.writeByte(resistance);
            dos.writeByte(terrainType);
            dos.writeByte(evasion);
            dos.writeByte(hitRate);
            dos.writeByte(attackPower);
            dos.writeByte(defensePower);
            dos.writeByte(control);
            dos.writeByte(critRate);
            dos.writeByte(column);
            dos.writeByte(row);
            dos.writeByte(level);
            dos.writeByte(speed);
        }
        catch(Exception exception) {
            System.out.println("error Player.toByte: " + exception);
        }
    }
    public static Vector readPlayers(InputStream is)
    {
        getBufferSize();
        Vector vector = new Vector();
        try
        {
            DataInputStream dis = new DataInputStream(is);
            // A count of zero or a negative byte yields an empty vector. Because readPlayer
            // catches its own read errors, a short stream still produces count entries.
            byte count = dis.readByte();
            for(int j = 0; j < count; j++)
                vector.addElement(readPlayer(dis));

            dis.close();
            dis = null;
            is.close();
            is = null;
            System.gc();
        }
        catch(Exception exception) {
            // On failure the returned vector holds whatever was read before the error.
            System.out.println("error fromStream: " + exception);
            try { is.close(); } catch(Exception e) {}
        }
        return vector;
    }
    public String toString()
    {
        return id + " " + label;
    }
    /**
     * Expects "<number> <text>": "12 Sword" sets id 12 and label " Sword", keeping the leading
     * space. The number is narrowed to byte, so "300" gives 44. Returns false and leaves id and
     * label unchanged when there is no space or the prefix is not an integer.
     */
    public boolean parseLine(String line)
    {
        if(line == null)
            return false;
        line = line.trim();
        int i;
        if((i = line.indexOf(' ')) == -1)
            return false;
        try
        {
            id = (byte)Integer.parseInt(line.substring(0, i));
        }
        catch(Exception exception)
        {
            return false;
        }
        label = line.substring(i);
        return true;
    }
    public static Player currentPlayer = null;
    /**
     * player must be non-null. While currentPlayer is set, getCurrentPixelX and getCurrentPixelY
     * report its own pixel fields instead of hero's.
     */
    public static void setCurrentPlayer(Player player)
    {
        currentPlayer = player;
        hero.column = currentPlayer.column;
        hero.row = currentPlayer.row;
        updatePixelPosition();
    }
    public static void setCurrentPosition(byte c, byte r)
    {
        // Clearing currentPlayer makes the pixel getters fall back to hero's coordinates.
        currentPlayer = null;
        hero.column = c;
        hero.row = r;
        updatePixelPosition();
    }
    public static void setPosition(int x, int y) {
        // The ints are narrowed to byte, so values above 127 wrap.
        setCurrentPosition((byte)x, (byte)y);
    }
    // tiles are 16 pixels wide
    public static void updatePixelPosition() {
        // Column 3 gives pixelX 48. No OFFSET_X is added here, unlike in the portrait constructor.
        hero.pixelX = hero.column << 4;
        hero.pixelY = hero.row << 4;
    }
    public static int getCurrentPixelX() {
        return currentPlayer != null ? currentPlayer.pixelX : hero.pixelX;
    }
    public static int getCurrentPixelY() {
        return currentPlayer != null ? currentPlayer.pixelY : hero.pixelY;
    }
    public Player(int kind) {
        this.kind = kind;
    }
    public Player(byte id, String label) {
        this.kind = 1;
        this.id = id;
        this.label = label;
    }
    public Vector inventory = new Vector();
    /**
     * Places the unit at its tile plus OFFSET_X and OFFSET_Y: column 2, row 1 gives pixel (50,
     * 35).
     */
    public Player(byte id, byte column, byte row, String portraitName) {
        this.kind = 4;
        this.id = id;
        this.column = column;
        this.row = row;
        pixelX = (column << 4) + OFFSET_X;
        pixelY = (row << 4) + OFFSET_Y;
        this.portraitName = portraitName;
    }
    /**
     * owner must be non-null because its level is copied. The pixel position has no offset.
     */
    public Player(byte id, byte type, byte column, byte row, byte facing, Player owner)
    {
        this.kind = 3;
        this.id = id;
        this.type = type;
        this.column = column;
        this.row = row;
        pixelX = column << 4;
        pixelY = row << 4;
        this.facing = facing;
        this.owner = owner;
        level = owner.level;
    }
    public String name, label = "";
    public byte strength;
    public byte agility;
    public byte intellect;
    public byte luck;
    public byte terrainType;
    public byte armor;
    public byte resistance;
    public static final byte ROLE_GUARD = 3;
    public static final byte ROLE_ARCHER = 4;
    public static final byte ROLE_KNIGHT = 5;
    public static byte[] baseHpTable = { 40, 40, 30 };
    public static byte[] baseAttackTable = { 10, 10, 20 };
    public static byte[] baseDefenseTable = { 35, 40, 40 };
    public static byte[] baseSpeedTable = { 15, 10, 10 };
    public static byte[] growthHpTable = { 3, 4, 3 };
    public static byte[] growthAttackTable = { 2, 1, 3 };
    public static byte[] growthDefenseTable = { 2, 3, 2 };
    public static byte[] growthSpeedTable = { 3, 2, 2 };
    public byte evasion;
    public byte hitRate;
    public byte facing;
    public byte attackPower;
    public byte defensePower;
    public byte critRate;
    public Player attackTarget = null;
    public byte mp;
    public byte[][] skillMatrix = null;
    public byte attackRange;
    public static final int OFFSET_X = 18;
    public static final int OFFSET_Y = 19;
    public int xp = 0;

    public Player owner;
    
    public String portraitName = "xx";
    
    /**
     * Returns 999 both when no unit has the id and when statIndex is outside 0 to 9, and no byte
     * stat can reach 999, so callers can tell it apart. Index 8 reports 0 for alive and 1
     * otherwise.
     */
    public static int getStat(int id, int statIndex)
    {
        Player player = findById(id);
        if (player == null) {
        	return 999;
        }
        switch(statIndex)
        {
        case 0:
            return player.hitRate;

        case 1:
            return player.strength;

        case 2:
            return player.intellect;

        case 3:
            return player.armor;

        case 4:
            return player.terrainType;

        case 5:
            return player.evasion;

        case 6:
            return player.attackPower;

        case 7:
            return player.defensePower;

        case 8:
            return player.isAlive ? 0 : 1;

        case 9:
            return player.speed;
        }
        return 999;
    }

    /**
     * Returns false for an unknown id or an index outside 0 to 9. Compound assignment narrows to
     * byte, so adding 10 to strength 120 wraps to -126.
     */
    public static boolean addStat(int id, int statIndex, int deltaValue)
    {
        Player player = findById(id);
        if(player == null)
            return false;
        switch(statIndex)
        {
        default:
            return false;

        case 0:
            player.hitRate += deltaValue;
            break;

        case 1:
            player.strength += deltaValue;
            break;

        case 2:
            player.intellect += deltaValue;
            break;

        case 3:
            player.armor += deltaValue;
            break;

        case 4:
            player.terrainType += deltaValue;
            break;

        case 5:
            player.evasion += deltaValue;
            break;

        case 6:
            player.attackPower += deltaValue;
            break;

        case 7:
            player.defensePower += deltaValue;
            break;

        // Keeps control and isAlive consistent with readPlayer, where 0 means alive.
        case 8:
            if(deltaValue == 0)
                player.isAlive = true;
            else
                player.isAlive = false;
            player.control = (byte)deltaValue;
            break;

        // Unlike the other indices, speed is set to deltaValue rather than increased by it.
        case 9:
            player.speed = (byte)deltaValue;
            break;
        }
        return true;
	}
}
