/*
 * Runs scripted commands one tick at a time: loadCommands reads 10-byte records into the shared
 * commands list, fromBytes and readFrom decode each record's payload by kind, and execute sends
 * each call to the step method for that kind. Most step methods first count delay down by one per
 * call, then act on Player's static state or on the pieces they hold, and return an EventResult
 * whose count is 0 once they stop. Some also return a new Player with a follow-on Event, such as a
 * one-cell slide. Condition and pause commands change the delays of other queued commands, holding
 * them in blocks of 100 and releasing a block by subtracting its base.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Event {
    /**
     * Queue shared by every Event: loadCommands fills it, and the condition, pause and sync steps
     * scan it to shift the delay of other queued commands.
     */
    public static Vector commands = new Vector();
    
    public int kind;
    
    /**
     * Raw payload as read by readFrom; fieldX always becomes delay, while the meaning of the other
     * five depends on kind.
     */
    private short fieldX;
    private short fieldY;
    private byte flagA;
    private byte flagB;
    private byte flagC;
    private byte flagD;
    
    public static final int STEP_BACK = 1;
    public static final int ADVANCE_STEP = 2;
    public static final int ADVANCE_CURSOR = 3;
    public static final int REMOVE_PIECE = 4;
    public static final int MOVE_PIECES = 5;
    public static final int START_BATTLE = 6;
    public static final int SELECT_PIECE = 7;
    public static final int SPAWN_MONSTER = 8;
    private static final int KIND_NINE = 9;
    public static final int PLACE_PIECE = 10;
    /**
     * Shares the value 10 with PLACE_PIECE, so either name selects the same branch in execute and
     * readFrom.
     */
    public static final int PLACE_PIECE_ALT = 10;
    public static final int PLACE_PIECE_11 = 11;
    public static final int PLACE_PIECE_12 = 12;
    public static final int JUMP_STEP = 13;
    public static final int SYNC_PIECES = 14;
    public static final int CHECK_CONDITION = 16;
    public static final int COUNT_PIECES = 17;
    public static final int END_TURN = 18;
    public static final int SET_SPEED = 19;
    public static final int CHECK_PIECE_RANGE = 20;
    public static final int CHECK_ADJACENT = 21;
    public static final int CHECK_TIMER = 22;
    public static final int RESET_FLAG = 23;
    public static final int BUILD_MOVE = 24;
    public static final int FINISH_ROUND = 25;
    
    private Player piece = null;
    public int remaining = 0;
    public static final int MIN_UNIT = 1;
    public static final int DEFAULT_UNIT = 1;
    /**
     * stepBack wraps cursor back to unitStep - 1 once it falls below -stepLimit; with both at 1
     * the cursor after each tick runs -1, 0, -1, 0.
     */
    public int unitStep = 1;
    public int stepLimit = 1;
    /**
     * cursor is reused per kind: a blink counter in stepBack, an index into stepTable in
     * advanceCursor and the tick position inside one cell cycle in advanceStep.
     */
    public int cursor = 0;
    /**
     * 0 until spawnMonsterStep has created its label piece, then 1, so the label is made only
     * once.
     */
    int phase = 0;
    /**
     * Pixel offsets that advanceCursor adds one per tick; they sum to 0, so a piece rises by up to
     * 9 pixels (running total -5, -8, -9) and ends at its start height. The length, 10, also sets
     * remaining and delay in the spawn code.
     */
    public static final int[] stepTable = {-5, -3, -1, 0, 0, 1, 3, 5, 0, 0};
    public int offsetSum = 0;
    public int delay;
    public int repeatCount;
    int midpoint;
    int cycleLength;
    int stride;
    int strideAmount;
    /**
     * Lets startBattle copy the current player's cell only on its first tick after the delay.
     */
    public boolean started = false;
    Player actor;
    byte posX;
    byte posY;
    private Player partner = null;
    Player side;
    byte direction;
    byte amount;
    /**
     * Set once placePiece has spawned, so later calls finish at once without a second piece.
     */
    boolean busy;
    /**
     * Static, so the value placePiece last set is shared by all Events.
     */
    public static int pieceSize;
    int pieceStart;
    int pieceCount;
    public int startX;
    public int startY;
    public int sizeY;
    public int sizeX;
    int statIndex;
    int unitId;
    int compareOp;
    int compareValue;
    boolean matched;
    int skipFlag;
    int statDelta;
    int flagIndex;
    private int otherUnitId;
    private int pieceBase;
    private int angleLimit;
    int delayY;
    byte dirY;
    byte distanceY;
    byte stepY;
    private static final int UNIT_SIZE = 1;
    /**
     * Copied to Player.gotoTarget by finishRound; readFrom overwrites this default from the first
     * flag byte.
     */
    public int mode = 51;
    
    /**
     * Writes the 10-byte layout loadCommands reads: kind byte, the current delay as a short, the
     * raw fieldY short and four flag bytes as last read, then one zero pad byte. Decoded fields
     * such as remaining are not written; only delay is taken from runtime state.
     */
    public void writeTo(DataOutputStream output) {
        try {
            output.writeByte(this.kind);
            output.writeShort(this.delay);
            output.writeShort(this.fieldY);
            output.writeByte(this.flagA);
            output.writeByte(this.flagB);
            output.writeByte(this.flagC);
            output.writeByte(this.flagD);
            output.writeByte(0);
        } catch (Exception ex) {
            System.out.println("error Player.toByte: " + ex);
        }
    }
    
    // A record is the kind byte followed by 9 payload bytes.
    public static Event fromBytes(byte[] input) {
        byte kind = input[0];
        Event instance = null;
        try {
            instance = new Event(kind);
        } catch (Exception ex) {
            System.out.println("BUG: classList newInstane " + ex);
        }
        byte[] data = new byte[9];
        // Only the nine bytes after the kind go to readFrom, which consumes eight; the ninth, the
        // pad byte writeTo emits, is never read. input must hold at least 10 bytes.
        System.arraycopy(input, 1, data, 0, 9);
        instance.readFrom(data);
        return instance;
    }
    
    /**
     * Sends one tick to the step method for kind; the three place kinds share placePiece with the
     * kind passed in. Kinds without a case, such as 9 and 15, return null.
     */
    public EventResult execute() {
        EventResult result = null;

        switch(this.kind) {
            case Event.SPAWN_MONSTER:
                result = spawnMonsterStep();
                break;
            case Event.CHECK_CONDITION:
                result = checkCondition();
                break;
            case Event.COUNT_PIECES:
                result = countPieces();
                break;
            case Event.END_TURN:
                result = endTurn();
                break;
            case Event.SET_SPEED:
                result = setSpeedFlags();
                break;
            case Event.CHECK_PIECE_RANGE:
                result = checkPieceRange();
                break;
            case Event.CHECK_ADJACENT:
                result = checkAdjacent();
                break;
            case Event.CHECK_TIMER:
                result = checkTimer();
                break;
            case Event.STEP_BACK:
                result = stepBack();
                break;
            case Event.JUMP_STEP:
                result = jumpStep();
                break;
            case Event.ADVANCE_STEP:
                result = advanceStep();
                break;
            case Event.ADVANCE_CURSOR:
                result = advanceCursor();
                break;
            case Event.START_BATTLE:
                result = startBattle();
                break;
            case Event.SELECT_PIECE:
                result = selectPiece();
                break;
            case Event.PLACE_PIECE:
                result = placePiece(Event.PLACE_PIECE);
                break;
            case Event.PLACE_PIECE_11:
                result = placePiece(Event.PLACE_PIECE_11);
                break;
            case Event.PLACE_PIECE_12:
                result = placePiece(Event.PLACE_PIECE_12);
                break;
            case Event.SYNC_PIECES:
                result = syncPieces();
                break;
            case Event.RESET_FLAG:
                result = resetFlag();
                break;
            case Event.BUILD_MOVE:
                result = buildMoveCommand();
                break;
            case Event.FINISH_ROUND:
                result = finishRound();
                break;
            case Event.REMOVE_PIECE:
                result = removePiece();
                break;
            case Event.MOVE_PIECES:
                result = movePieces();
                break;
        }

        return result;
    }
    
    /**
     * Decodes the big-endian payload: two signed shorts, then four signed bytes, so each flag lies
     * in -128..127. Returns false only when the read fails, for example on fewer than 8 bytes, and
     * then sets none of the per-kind fields.
     */
    public boolean readFrom(byte[] input) {
        boolean ok = true;
        ByteArrayInputStream stream = null;
        DataInputStream inputStream = null;

        try {
            stream = new ByteArrayInputStream(input);
            inputStream = new DataInputStream(stream);
            this.fieldX = inputStream.readShort();
            this.fieldY = inputStream.readShort();
            this.flagA = inputStream.readByte();
            this.flagB = inputStream.readByte();
            this.flagC = inputStream.readByte();
            this.flagD = inputStream.readByte();
        } catch (Exception err) {
            ok = false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception _ex) {
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception _ex) {
            }
        }
        if (!ok) {
            return false;
        }
        // Interpret the raw payload according to the command kind.
        switch (kind) {
            // Every case takes fieldX as delay; what fieldY and the flags mean depends on kind.
            case Event.CHECK_CONDITION:
                this.delay = fieldX;
                this.pieceBase = fieldY;
                this.unitId = flagA;
                this.statIndex = flagB;
                this.compareOp = flagC;
                this.compareValue = flagD;
                break;
            case Event.COUNT_PIECES:
                this.delay = fieldX;
                this.statDelta = fieldY;
                this.unitId = flagA;
                this.skipFlag = flagB;
                this.statIndex = flagC;
                break;
            case Event.END_TURN:
                this.delay = fieldX;
                this.remaining = fieldY;
                this.partner = Player.findById(flagA);
                break;
            case Event.SET_SPEED:
                this.delay = this.fieldX;
                this.remaining = this.fieldY;
                this.startX = flagA;
                this.startY = flagB;
                this.sizeX = flagC;
                this.sizeY = flagD;
                break;
            case Event.CHECK_PIECE_RANGE:
                this.delay = this.fieldX;
                this.pieceBase = this.fieldY;
                this.unitId = flagA;
                this.startX = flagB;
                this.startY = flagC;
                // flagD packs both sizes in decimal: 34 gives 3 columns and 4 rows. Java division
                // truncates toward zero, so a negative byte gives sizes of 0 or less and an empty
                // rectangle.
                this.sizeX = this.flagD / 10;
                this.sizeY = this.flagD % 10;
                break;
            case Event.CHECK_ADJACENT:
                this.delay = fieldX;
                this.pieceBase = fieldY;
                this.unitId = flagA;
                this.otherUnitId = flagB;
                break;
            case Event.CHECK_TIMER:
                this.delay = fieldX;
                this.pieceBase = fieldY;
                this.angleLimit = flagA;
                break;
            case Event.RESET_FLAG:
                this.delay = fieldX;
                this.flagIndex = fieldY;
                break;
            case Event.STEP_BACK:
                this.delay = fieldX;
                this.remaining = fieldY;
                this.piece = Player.findById(flagA);
                break;
            case Event.ADVANCE_STEP:
            case Event.JUMP_STEP:
            case Event.START_BATTLE:
                this.delay = this.fieldX;
                this.remaining = this.fieldY;
                this.side = Player.findById(this.flagA);
                this.direction = this.flagB;
                this.repeatCount = flagC;
                // Runs after remaining and repeatCount are set because it derives the spacing from
                // both and may trim remaining to a multiple of repeatCount.
                recalculateSpacing();
                break;
            case Event.REMOVE_PIECE:
                this.delay = fieldX;
                // These two kinds take the actor from Player.hero instead of the payload.
                this.actor = Player.hero;
                this.piece = Player.findById(flagA);
                break;
            case Event.MOVE_PIECES:
                this.delay = this.fieldX;
                this.actor = Player.hero;
                this.posX = this.flagA;
                this.posY = this.flagB;
                break;
            case Event.SELECT_PIECE:
                this.delay = this.fieldX;
                this.remaining = this.fieldY;
                this.piece = Player.findById(this.flagA);
                this.partner = Player.findById(this.flagB);
                break;
            case Event.PLACE_PIECE:
            case Event.PLACE_PIECE_11:
            case Event.PLACE_PIECE_12:
                this.delay = fieldX;
                this.side = Player.findById(this.flagA);
                this.direction = this.flagB;
                this.amount = this.flagC;
                break;
            case Event.SYNC_PIECES:
                this.delay = this.fieldX;
                this.pieceBase = this.fieldY;
                this.pieceCount = this.flagA;
                this.pieceStart = this.flagB;
                break;
            case Event.BUILD_MOVE:
                this.delay = this.fieldX;
                this.unitId = this.flagA;
                this.piece = Player.findById(this.unitId);
                break;
            case Event.FINISH_ROUND:
                this.delay = this.fieldX;
                this.mode = this.flagA;
                break;
            // Other kinds, such as SPAWN_MONSTER and ADVANCE_CURSOR, keep only the raw fields and
            // still return true.
            default:
        }
        return ok;
    }
    
    /**
     * Blinks piece by toggling isAlive as cursor walks down and wraps (see unitStep), returning
     * remaining while it runs. Trace with remaining 4 and the default limits: isAlive goes false,
     * true, false, then on the fourth call remaining hits 0 and the piece is made visible before
     * returning 0. piece must be non-null once the delay ends.
     */
    public EventResult stepBack() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.remaining);
        }

        this.remaining -= 1;
        this.cursor -= 1;
        if (this.cursor < -this.stepLimit) {
            this.cursor = this.unitStep - 1;
        }
        if (this.cursor < 0) {
            this.piece.isAlive = false;
        }
        else {
            this.piece.isAlive = true;
        }
        if (this.remaining <= 0) {
            // Forces the piece visible on the last tick, whatever the blink phase.
            this.piece.isAlive = true;
            return new EventResult(0);
        }
        else {
            return new EventResult(this.remaining);
        }
    }

    /**
     * Shows a label piece on side's cell, then, if side is still down, spawns a second piece with
     * a delayed marker step. Built by the four-argument constructor, remaining starts at 10: the
     * first call after the delay makes the label and leaves 9; each later call returns 0 at once
     * if side.strength is above 0, otherwise it counts down and spawns on the call that brings
     * remaining to 0.
     */
    public EventResult spawnMonsterStep() {
        if (this.delay > 0) {
            this.delay--;
            return new EventResult(1);
        }

        --this.remaining;
        if (this.phase == 0) {
            this.phase = 1;
            String label;
            if (this.amount > 0) {
                label = "-" + this.amount;
            } else {
                // When amount is 0 or less, a fixed text is used instead of a number.
                label = "\u8eb2\u5f00";
            }

            Player monster = new Player(
                    Player.nextId(),
                    this.side.column,
                    this.side.row,
                    label);
            // The label piece gets an ADVANCE_CURSOR command with no delay, which moves it through
            // the stepTable offsets.
            Event tick = new Event(Event.ADVANCE_CURSOR, 0, monster);
            return new EventResult(1, monster, tick);
        }

        if (this.side.strength > 0) {
            return new EventResult(0);
        }

        if (this.remaining > 0) {
            return new EventResult(this.remaining);
        }

        EventResult result;
        if (this.side.strength <= 0) {
            int pauseTicks = 4;
            result = new EventResult(this.remaining);
            this.delay = stepTable.length;
            Player monster = new Player(
                    Player.nextId(),
                    (byte) 3,
                    this.side.column,
                    this.side.row,
                    (byte) 0,
                    this.side);
            result.target = monster;
            // A JUMP_STEP with step size 0 moves nothing: it waits 4 ticks, takes one empty step,
            // then on its next call returns the new piece as subject.
            result.action = new Event(
                    Event.JUMP_STEP,
                    pauseTicks,
                    monster,
                    (byte) 0,
                    0,
                    1);
            result.subject = this.side;
        } else {
            result = new EventResult(0);
        }
        return result;
    }

    /**
     * Moves side's pixelY by one stepTable entry per tick and keeps the running total in
     * offsetSum, which is back to 0 after all 10 entries. The tick that applies the last entry
     * returns 0 with side as subject.
     */
    public EventResult advanceCursor() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }
        if (this.cursor >= Event.stepTable.length) {
            return new EventResult(0);
        }

        this.offsetSum += Event.stepTable[this.cursor];
        this.side.pixelY += Event.stepTable[this.cursor];
        this.cursor++;

        if (this.cursor >= Event.stepTable.length) {
            return new EventResult(0, this.side);
        }
        return new EventResult(1);
    }
    
    /**
     * Derives per-tick motion for advanceStep from repeatCount, the cells to move, and remaining,
     * the ticks to spend. stride is pixels per tick at 16 pixels per cell, strideAmount is the
     * cells added when cursor equals midpoint, and cycleLength is the number of ticks after which
     * cursor returns to 0.
     */
    public void recalculateSpacing() {
        // No cells to move: stride is 0, and midpoint 1 is never reached because cursor is reset
        // to 0 every tick with cycleLength 1, so the piece stays put.
        if (repeatCount == 0) {
            cursor = 0;
            midpoint = 1;
            cycleLength = 1;
            stride = 0;
            strideAmount = 0;
            return;
        }
        
        // More cells than ticks: every tick is a midpoint and moves several cells at once. With
        // repeatCount 4 and remaining 2, stride is 32 pixels and strideAmount is 2. remaining must
        // be above 0 here because it is a divisor.
        if (repeatCount > remaining) {
            stride = repeatCount * 16 / remaining;
            cycleLength = 1;
            midpoint = 0;
            cursor = 0;
            strideAmount = repeatCount / remaining;
            return;
        }
        
        // Trims remaining to a multiple of repeatCount so each cell takes whole ticks: remaining 7
        // with repeatCount 2 becomes 6.
        if (remaining % repeatCount != 0) {
            remaining -= remaining % repeatCount;
        }
        
        if (remaining < repeatCount) {
            remaining = repeatCount;
        }
        
        // With remaining 6 and repeatCount 2, cycleLength is 3, midpoint 1 and stride 16 / 3 = 5,
        // so the piece moves 5 pixels a tick and changes cell on the second tick of each 3-tick
        // cycle.
        cursor = 0;
        cycleLength = remaining / repeatCount;
        midpoint = cycleLength >> 1;
        stride = 16 / cycleLength;
        strideAmount = 1;
    }
    
    /**
     * Moves side one tick along direction using the spacing from recalculateSpacing and returns
     * the ticks left, which is 0 on the last step. The remaining check comes before the delay, so
     * a command with nothing left finishes even while delayed.
     */
    public EventResult advanceStep() {
        if (this.remaining <= 0) {
            return new EventResult(0);
        }
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.remaining);
        }
        
        this.side.speed = this.direction;

        // Direction 0 lowers row and pixelY, 1 raises column and pixelX, 2 raises row and pixelY,
        // and 3 lowers column and pixelX; any other value moves nothing but still uses up a tick.
        switch (this.direction) {
            case 0:
                this.side.pixelY -= this.stride;
                // The cell coordinate changes only on the midpoint tick of each cycle, while the
                // pixel offset moves on every tick.
                if (this.cursor == this.midpoint) {
                    this.side.row -= this.strideAmount;
                }
                break;
            case 1:
                this.side.pixelX += this.stride;
                if (this.cursor == this.midpoint) {
                    this.side.column += this.strideAmount;
                }
                break;
            case 2:
                this.side.pixelY += this.stride;
                if (this.cursor == this.midpoint) {
                    this.side.row += this.strideAmount;
                }
                break;
            case 3:
                this.side.pixelX -= this.stride;
                if (this.cursor == this.midpoint) {
                    this.side.column -= this.strideAmount;
                }
                break;
        }

        // cursor wraps at cycleLength, so the midpoint tick comes once per cycle.
        this.cursor += 1;
        if (this.cursor >= this.cycleLength) {
            this.cursor = 0;
        }
        this.remaining -= 1;

        // For a side whose kind is 0, side.delay is swapped between 0 and 1 whenever remaining
        // becomes even: over 6 ticks it swaps after the second, fourth and sixth.
        if ((this.remaining & 0x01) == 0 && this.side.kind == 0) {
            side.delay = 1 - side.delay;
        }
        return new EventResult(this.remaining);
    }

    /**
     * Wraps advanceStep but adds 1 to its count, so the last movement tick reports 1 and one extra
     * call is needed; that call returns 0 with side as subject.
     */
    public EventResult jumpStep() {
        EventResult result;
        if (this.remaining <= 0) {
            result = new EventResult(0, this.side);
        } else {
            result = advanceStep();
            result.count = result.count + 1;
        }
        return result;
    }
    
    /**
     * On the first tick past the delay, copies the current player's cell into the current position
     * once, guarded by started, then moves like advanceStep. advanceStep's own delay check never
     * fires here because delay is already 0.
     */
    public EventResult startBattle() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.remaining);
        }
        if (!this.started) {
            if (Player.currentPlayer != null) {
                Player.setCurrentPosition(Player.currentPlayer.column, Player.currentPlayer.row);
            }
            this.started = true;
        }
        return advanceStep();
    }

    /**
     * After the delay, hands piece to Player.setCurrentPlayer and finishes.
     */
    public EventResult removePiece() {
        if (this.delay > 0) {
            this.delay--;
            return new EventResult(1);
        }
        Player.setCurrentPlayer(this.piece);
        return new EventResult(0);
    }

    /**
     * After the delay, sets the current position to the cell (posX, posY) from the payload and
     * finishes.
     */
    public EventResult movePieces() {
        if (this.delay > 0) {
            this.delay--;
            return new EventResult(1);
        }
        Player.setCurrentPosition(this.posX, this.posY);
        return new EventResult(0);
    }

    /**
     * Needs both piece and partner to arm. Without both, it counts remaining down and finishes
     * when remaining reaches 1 or less, clearing the target. With both, it holds other commands and
     * returns 1 each tick until Player.isActive is set, then clears the selection state and
     * finishes.
     */
    public EventResult selectPiece() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }
        if (this.piece != null) {
            Player.currentPlayer = this.piece;
            // Swaps piece.delay between 0 and 1 on every call past the delay.
            this.piece.delay = 1 - this.piece.delay;
        }
        
        if (this.partner != null) {
            Player.target = this.partner;
        }

        if (this.piece != null && this.partner != null) {
            Player.isArmed = true;
        }
        else {
            Player.isArmed = false;
            // remaining 3 ends on the second call: it drops to 2 and returns 1, then drops to 1
            // and finishes.
            this.remaining -= 1;
            if (this.remaining <= 1) {
                Player.target = null;
                return new EventResult(0);
            }
            return new EventResult(1);
        }
        
        if (!Player.isActive) {
            Player.isPaused = true;
            
            // Hold back every pending command while paused.
            Enumeration enumeration = commands.elements();
            while (enumeration.hasMoreElements()) {
                Event event = (Event)enumeration.nextElement();
                // Only delays in 1..9999 are pushed back one tick; 0 and values of 10000 or more
                // stay as they are, and this command's own delay is already 0.
                if (event.delay >= 10000 || event.delay <= 0) {
                    continue;
                }
                event.delay += 1;
            }
            return new EventResult(1);
        } else {
            // Once Player.isActive is true, the pause and the selection are cleared in one step,
            // and isActive is reset to false.
            Player.target = null;
            Player.isPaused = false;
            Player.isActive = false;
            Player.tryCount = 0;
            return new EventResult(0);
        }
    }
    
    /**
     * Spawns one piece a cell behind side.attackTarget and returns it with a JUMP_STEP that slides
     * it one cell forward onto the target cell; param picks the segment kind, 0, 1 or 2.
     */
    public EventResult placePiece(int param) {
        // busy is checked before delay, so once the command has spawned it finishes on every later
        // call.
        if (this.busy) {
            return new EventResult(0);
        }
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }

        this.busy = true;
        byte placeRow = this.side.attackTarget.row;
        byte placeColumn = this.side.attackTarget.column;

        // Steps one cell against direction: for direction 1, which advanceStep moves by raising
        // column, the piece starts at column - 1, so the slide ends on the target.
        if (this.direction == 1) {
            placeColumn = (byte)(placeColumn - 1);
        } else if (this.direction == 0) {
            placeRow++;
        } else if (this.direction == 2) {
            placeRow = (byte)(placeRow - 1);
        } else if (this.direction == 3) {
            placeColumn = (byte)(placeColumn + 1);
        }
        
        // pieceSize is 1 for every kind; only segmentKind differs.
        int segmentKind;
        switch (param) {
            case Event.PLACE_PIECE_12:
                segmentKind = 2;
                pieceSize = Event.UNIT_SIZE;
                break;
            case Event.PLACE_PIECE_11:
                segmentKind = 1;
                pieceSize = Event.UNIT_SIZE;
                break;
            default:
                segmentKind = 0;
                pieceSize = Event.UNIT_SIZE;
        }
        
        Player monster = new Player(
            Player.nextId(),
            (byte)segmentKind,
            placeColumn,
            placeRow,
            this.amount,
            this.side);
        monster.speed = this.direction;

        // Step size 1 over 2 ticks gives cycleLength 2, midpoint 1 and stride 8: two 8-pixel moves
        // with the cell change on the second, then jumpStep's closing call.
        Event advance = new Event(
            Event.JUMP_STEP,
            0,
            monster,
            this.direction,
            pieceSize,
            pieceSize << 1);

        return new EventResult(0, monster, advance);
    }
    
    /**
     * Pauses for a choice among pieceCount pieces, then releases one branch of held commands.
     * While Player.isActive is false, it rebuilds Player.playerList with findById for ids
     * pieceStart to pieceStart + pieceCount - 1, sets selectedSlot to pieceCount and pushes back
     * pending delays on each tick. Once isActive is true, it clears that state and releases the
     * branch chosen by Player.turnCount.
     */
    public EventResult syncPieces() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }
        if (!Player.isActive) {
            Player.selectedSlot = this.pieceCount;
            Player.isPaused = true;
            
            Player.playerList = new Player[this.pieceCount];
            for (int i = 0; i < this.pieceCount; i++) {
                Player.playerList[i] = Player.findById(this.pieceStart + i);
            }

            Enumeration enumeration = commands.elements();
            while (enumeration.hasMoreElements()) {
                Event event = (Event)enumeration.nextElement();
                if (event.delay >= 10000 || event.delay <= 0) {
                    continue;
                }
                event.delay += 1;
            }
            return new EventResult(1);
        } else {
            Player.playerList = null;
            Player.isActive = false;
            Player.isPaused = false;

            Enumeration enumeration = commands.elements();
            // Only the commands of the chosen branch (blocks of 100) are released.
            int branchBase = this.pieceBase + 100 * Player.turnCount;
            // turnCount is already part of branchBase, so it can be reset before the loop.
            Player.turnCount = 0;
            while (enumeration.hasMoreElements()) {
                Event event = (Event)enumeration.nextElement();
                // Only delays inside this choice's window, selectedSlot blocks of 100 from
                // pieceBase, are considered; selectedSlot must still hold the count here, so it is
                // cleared only after the loop.
                if (event.delay < this.pieceBase
                        || event.delay >= this.pieceBase + 100 * Player.selectedSlot) {
                    continue;
                }
                // With pieceBase 1000, 3 slots and turnCount 1, the window is 1000..1299 and the
                // branch is 1100..1199: a delay of 1105 becomes 5, while 1005 and 1205 keep their
                // large delays.
                if (event.delay >= branchBase && event.delay < branchBase + 100) {
                    event.delay -= branchBase;
                }
            }
            Player.selectedSlot = 0;
            return new EventResult(0);
        }
    }
    
    /**
     * While remaining is above 0, it shows partner as Player.target and mirrors the countdown into
     * Player.byteCount, and Player.ifCounter keeps the largest remaining seen. With remaining 3
     * that gives ifCounter 3 and byteCount 2, 1, 0, and the call that reaches 0 clears the target,
     * the redraw flag and ifCounter.
     */
    public EventResult endTurn() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.remaining);
        }
        
        if (this.partner != null) {
            Player.target = this.partner;
            Player.needsRedraw = true;
        } else {
            System.out.println("BUG: sentence is null");
        }
        
        if (Player.ifCounter < this.remaining) {
            Player.ifCounter = this.remaining;
        }
        
        this.remaining -= 1;
        Player.byteCount = this.remaining;
        if (this.remaining <= 0) {
            Player.target = null;
            Player.needsRedraw = false;
            Player.ifCounter = 0;
            return new EventResult(0);
        } else {
            return new EventResult(this.remaining);
        }
    }
    
    /**
     * Each tick past the delay sets Player.isDone and copies the payload bytes: flagA to maxLevel,
     * flagB to jumpCount, flagC to orderIndex and flagD to nodeCount. The tick that brings
     * remaining to 0 clears isDone again, so the values stay but the flag is on only while the
     * command runs.
     */
    public EventResult setSpeedFlags() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.remaining);
        }

        Player.isDone = true;
        Player.orderIndex = this.sizeX;
        Player.nodeCount = this.sizeY;
        Player.maxLevel = this.startX;
        Player.jumpCount = this.startY;
        this.remaining -= 1;

        if (this.remaining <= 0) {
            Player.isDone = false;
            return new EventResult(0);
        } else {
            return new EventResult(this.remaining);
        }
    }

    /**
     * Polls a stat of unit unitId each tick, and when it passes the test, releases the commands
     * whose delay lies in pieceBase..pieceBase+99 by subtracting pieceBase; with a base of 500, a
     * delay of 503 becomes 3. A failed test returns 1 so the check runs again.
     */
    public EventResult checkCondition() {
        if (this.delay > 0) {
            this.delay -= 1;
            // While delayed, this and the other checks report pieceBase as the count rather than
            // 1.
            return new EventResult(this.pieceBase);
        }

        int value = Player.getStat(this.unitId, this.statIndex);

        // A stat value of 999 ends the check without releasing anything.
        if (value == 999) {
            return new EventResult(0);
        }
        
        this.matched = false;
        // compareOp 0..5 selects ==, !=, >=, <=, >, <; any other op never matches, so the check
        // keeps returning 1. compareValue comes from a signed byte, -128..127.
        switch (this.compareOp) {
            case 0:
                if (value == this.compareValue) {
                    this.matched = true;
                }
                break;
            case 1:
                if (value != this.compareValue) {
                    this.matched = true;
                }
                break;
            case 2:
                if (value >= this.compareValue) {
                    this.matched = true;
                }
                break;
            case 3:
                if (value <= this.compareValue) {
                    this.matched = true;
                }
                break;
            case 4:
                if (value > this.compareValue) {
                    this.matched = true;
                }
                break;
            case 5:
                if (value < this.compareValue) {
                    this.matched = true;
                }
                break;
        }

        if (this.matched) {
            // Release the commands of this branch by removing its base offset.
            Enumeration enumeration = Event.commands.elements();
            while (enumeration.hasMoreElements()) {
                Event event = (Event)enumeration.nextElement();
                if (event.delay >= this.pieceBase
                        && event.delay < this.pieceBase + 100) {
                    event.delay -= this.pieceBase;
                }
            }
            return new EventResult(0);
        }

        return new EventResult(1);
    }

    /**
     * Releases the pieceBase block when the piece with id unitId lies in the rectangle from
     * (startX, startY) spanning sizeX columns and sizeY rows, upper edges excluded. A missing
     * piece finishes the check without releasing.
     */
    public EventResult checkPieceRange() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.pieceBase);
        }

        Player player = Player.findById(this.unitId);
        if (player == null) {
            return new EventResult(0);
        }

        if (player.column < this.startX
                || player.column >= this.startX + this.sizeX
                || player.row < this.startY
                || player.row >= this.startY + this.sizeY) {
            // Outside the rectangle, the check returns 1 and runs again next tick.
            return new EventResult(1);
        }

        Enumeration enumeration = Event.commands.elements();
        while (enumeration.hasMoreElements()) {
            Event event = (Event)enumeration.nextElement();
            if (event.delay >= this.pieceBase
                    && event.delay < this.pieceBase + 100) {
                event.delay -= this.pieceBase;
            }
        }
        return new EventResult(0);
    }

    public EventResult checkAdjacent() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.pieceBase);
        }

        Player playerA = Player.findById(this.unitId);
        // A missing piece on either side ends the check without releasing.
        if (playerA == null) {
            return new EventResult(0);
        }

        Player playerB = Player.findById(this.otherUnitId);
        if (playerB == null) {
            return new EventResult(0);
        }

        int distance = playerA.column - playerB.column;
        if (distance < 0) {
            distance = -distance;
        }

        int rowDelta = playerA.row - playerB.row;
        if (rowDelta < 0) {
            rowDelta = -rowDelta;
        }

        // A Manhattan distance of at most 1 means the same cell or a side neighbour; a diagonal
        // neighbour gives 2 and does not release.
        if (distance + rowDelta <= 1) {
            Enumeration enumeration = Event.commands.elements();
            while (enumeration.hasMoreElements()) {
                Event event = (Event)enumeration.nextElement();
                if (event.delay >= this.pieceBase
                        && event.delay < this.pieceBase + 100) {
                    event.delay -= this.pieceBase;
                }
            }
            System.out.println("---------1072-----------------");
            return new EventResult(0);
        } else {
            return new EventResult(1);
        }
    }

    /**
     * Releases the block only when Player.angle is strictly greater than angleLimit.
     */
    public EventResult checkTimer() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(this.pieceBase);
        }

        if (Player.angle > this.angleLimit) {
            Enumeration enumeration = Event.commands.elements();
            while (enumeration.hasMoreElements()) {
                Event event = (Event)enumeration.nextElement();
                if (event.delay >= this.pieceBase
                        && event.delay < this.pieceBase + 100) {
                    event.delay -= this.pieceBase;
                }
            }
            return new EventResult(0);
        }

        return new EventResult(1);
    }

    /**
     * Adds statDelta to the stat at (unitId, statIndex) only when skipFlag is 0. Otherwise it just
     * finishes.
     */
    public EventResult countPieces() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }

        if (this.skipFlag == 0) {
            Player.addStat(this.unitId, this.statIndex, this.statDelta);
        }
        return new EventResult(0);
    }

    /**
     * After the delay, stores the payload's fieldY, read into flagIndex, in Player.activeCount.
     */
    public EventResult resetFlag() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }

        Player.activeCount = this.flagIndex;
        return new EventResult(0);
    }

    /**
     * computeMove runs only once delay is 0, so moveX starts at once and moveY waits delayY
     * ticks. With dx 3 and dy -2, moveX makes three 16-pixel steps in direction 3, and moveY then
     * makes two steps in direction 2 after a 3-tick wait.
     */
    public EventResult buildMoveCommand() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }

        computeMove();

        EventResult result = new EventResult(0);
        // moveX gets repeatCount as the cell count and remaining as the ticks, which are equal
        // after computeMove, so recalculateSpacing gives one cell and 16 pixels per tick; delay is
        // 0 here.
        Event moveX = new Event(
            Event.START_BATTLE,
            this.delay,
            Player.hero,
            this.direction,
            this.repeatCount,
            this.remaining);
        Event moveY = new Event(
            Event.START_BATTLE,
            this.delayY,
            Player.hero,
            this.dirY,
            this.distanceY,
            this.stepY);

        result.action = moveX;
        result.alternate = moveY;
        return result;
    }

    /**
     * Turns the hero's offset from piece into two axis moves toward the piece: a positive dx picks
     * direction 3, which lowers the hero's column, and a positive dy picks 0, which lowers its
     * row. An axis with offset 0 keeps its earlier fields, which are 0 on a command built by
     * readFrom or the three-argument constructor, so that move has nothing to do.
     */
    private void computeMove() {
        int dx = Player.hero.column - this.piece.column;
        int dy = Player.hero.row - this.piece.row;

        if (dx > 0) {
            this.direction = 3;
            this.repeatCount = (byte) dx;
            this.remaining = this.repeatCount;
        } else if (dx < 0) {
            this.direction = 1;
            this.repeatCount = (byte) (-dx);
            this.remaining = this.repeatCount;
        }
        // The vertical move starts once the horizontal one is done.
        this.delayY = this.delay + this.remaining;

        if (dy > 0) {
            this.dirY = 0;
            this.distanceY = (byte) dy;
            this.stepY = this.distanceY;
        } else if (dy < 0) {
            this.dirY = 2;
            this.distanceY = (byte) (-dy);
            this.stepY = this.distanceY;
        }
    }

    /**
     * After the delay, copies mode into Player.gotoTarget and finishes.
     */
    public EventResult finishRound() {
        if (this.delay > 0) {
            this.delay -= 1;
            return new EventResult(1);
        }

        Player.gotoTarget = this.mode;
        return new EventResult(0);
    }
    
    /**
     * Sets only kind; fromBytes follows with readFrom to fill the rest.
     */
    public Event(int kind) {
        this.kind = kind;
    }
    
    /**
     * Fills fields only for MOVE_PIECES and the three place kinds; any other kind gets just kind,
     * with delay left at 0.
     */
    public Event(int kind, int delay, Player actor, byte x, byte y) {
        this.kind = kind;
            switch (kind) {
                case Event.MOVE_PIECES:
                    this.delay = delay;
                    this.posX = x;
                    this.posY = y;
                    this.actor = actor;
                    break;
                case Event.PLACE_PIECE:
                case Event.PLACE_PIECE_11:
                case Event.PLACE_PIECE_12:
                    this.delay = delay;
                    this.side = actor;
                    this.direction = x;
                    this.amount = y;
                    break;
            }
    }

    /**
     * Sets piece and remaining, the fields stepBack reads.
     */
    public Event(int kind, int delay, Player piece, int remaining) {
        this.kind = kind;
        this.delay = delay;
        this.piece = piece;
        this.remaining = remaining;
    }

    /**
     * remaining starts at stepTable.length, 10, the count spawnMonsterStep runs down.
     */
    public Event(int kind, int delay, Player player, byte amount) {
        this.kind = kind;
        this.delay = delay;
        this.side = player;
        this.amount = amount;
        this.remaining = stepTable.length;
    }

    /**
     * Handles only ADVANCE_CURSOR, starting its table index at 0, and BUILD_MOVE; other kinds get
     * just kind.
     */
    public Event(int kind, int delay, Player player) {
        this.kind = kind;
        switch (kind) {
            case Event.ADVANCE_CURSOR:
                this.delay = delay;
                this.side = player;
                this.cursor = 0;
                break;
            case Event.BUILD_MOVE:
                this.delay = delay;
                this.piece = player;
                break;
            default:
                break;
        }
    }

    /**
     * Spacing is derived at once, so remaining may be trimmed to a multiple of stepSize before the
     * first tick.
     */
    public Event(int kind, int delay, Player player, byte direction, int stepSize, int remaining) {
        this.kind = kind;
        this.delay = delay;
        this.side = player;
        this.direction = direction;
        this.repeatCount = stepSize;
        this.remaining = remaining;
        recalculateSpacing();
    }

    public Event(int kind, int delay, Player actor, Player piece) {
        this.kind = kind;
        this.delay = delay;
        this.actor = actor;
        this.piece = piece;
    }

    /**
     * Sets piece, partner and remaining, the three fields selectPiece reads.
     */
    public Event(int kind, int delay, Player piece, Player partner, int remaining) {
        this.kind = kind;
        this.delay = delay;
        this.piece = piece;
        this.remaining = remaining;
        this.partner = partner;
    }
    
    // Reads 10-byte command records until the end of the stream.
    public static void loadCommands(InputStream input) {
        // Replaces the list contents; each 10-byte record becomes one command, appended in stream
        // order.
        commands.removeAllElements();
        byte[] buff = new byte[10];
        int len = 0;
        
        // Any exception ends loading quietly and keeps the records read so far.
        try {
            while (len >= 0) {
                int off = 0;
                
                // read may return fewer bytes than asked, so this loop keeps filling buff until
                // all 10 are in or the stream ends.
                do {
                    len = input.read(buff, off, 10 - off);
                    
                    if (len > 0) {
                        off = off + len;
                        continue;
                    }
                    
                    break;
                } while (off < 10);

                // A stream that ends mid-record leaves len negative, so the partial record is
                // dropped and loading stops.
                if (len < 0 || off < 0) {
                    break;
                }
                
                // fromBytes copies the payload out of buff, so buff can be reused for the next
                // record.
                Event command = fromBytes(buff);
                commands.addElement(command);
            }

            input.close();
            input = null;
            System.gc();
        }
        catch (Exception err) {}
    }
}
