/*
 * Resolves one attack and drives a queue of events. applyAttack computes damage against the
 * attacker's target, lowers the target's strength and queues three Event objects on
 * Event.commands. processEvents runs one pass over a delayed-event list and uses addEvents and
 * removeEvents to apply list changes only after the enumeration ends.
 */
import java.util.Enumeration;
import java.util.Vector;

public class Combat
{
	public static void applyAttack(Player attacker)
	{
	    Player t = attacker.attackTarget;
	    byte d = attacker.attackPower;

	    // terrain advantage bonus
	    if(attacker.terrainType == 0 && t.terrainType == 2)
	        d += 0x06;
	    else
	    if(attacker.terrainType == 1 && t.terrainType == 0)
	        d += 0x06;
	    else
	    if(attacker.terrainType == 2 && t.terrainType == 1)
	        d += 0x06;

	    // Terrain forms a cycle: 0 beats 2, 1 beats 0, 2 beats 1. For example, attackPower 10 with
	    // terrains 0 against 2 gives 16; minus defensePower 5 leaves 11, so strength 30 drops to
	    // 19.
	    d -= t.defensePower;
	    // Damage never falls below 1, so each hit lowers strength unless it is already 0, and
	    // strength is then clamped at 0.
	    if(d <= 0)
	        d = 1;
	    t.strength -= d;
	    if(t.strength < 0)
	        t.strength = 0;

	    Event.commands.addElement(new Event(Event.SPAWN_MONSTER, 0, t, d));
	    Event.commands.addElement(new Event(Event.STEP_BACK, 0, t, 4));
	    Event.commands.addElement(new Event(Event.REMOVE_PIECE, 20, Player.hero, Player.fallbackTarget));
	}
	public static boolean processEvents(Vector list, Vector eventsWithDelay)
	{
		// Returns false only when nothing is pending, and true otherwise, even if every event was
		// skipped.
		if(eventsWithDelay.isEmpty())
        {
            return false;
        } else
        {
            Vector added = new Vector();
            Vector finished = new Vector();
            Enumeration enumeration = eventsWithDelay.elements();
            while(enumeration.hasMoreElements())
            {
                Event event = (Event)enumeration.nextElement();
                // Events whose delay is 10000 or more are skipped and stay in the list untouched
                // for this pass.
                if(event.delay < 10000)
                {
                    EventResult result = event.execute();
                    if(result.action != null)
                        added.addElement(result.action);
                    if(result.alternate != null)
                        added.addElement(result.alternate);
                    if(result.target != null)
                        list.addElement(result.target);
                    if(result.subject != null)
                        list.removeElement(result.subject);
                    // followUp cancels only an event added earlier in this same pass, not one
                    // already pending in eventsWithDelay.
                    if(result.followUp != null)
                        added.removeElement(result.followUp);
                    if(result.count <= 0)
                        finished.addElement(event);
                }
            }
            // New and finished events are applied after the loop because changing the vector
            // during enumeration would disturb the iteration.
            addEvents(eventsWithDelay, added);
            removeEvents(eventsWithDelay, finished);
            return true;
        }
	}

	public static void removeEvents(Vector target, Vector list)
	{
		// removeElement drops only the first equal element for each entry, so duplicates in target
		// need matching duplicates in list.
		Enumeration enumeration = list.elements();
        while(enumeration.hasMoreElements()) 
            target.removeElement(enumeration.nextElement());
	}
	public static void addEvents(Vector target, Vector list)
	{
		Enumeration enumeration = list.elements();
        while(enumeration.hasMoreElements()) 
            target.addElement(enumeration.nextElement());
	}
}
