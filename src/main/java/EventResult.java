/**
 * Outcome of one Event step: count, which is 0 when the step has finished, plus an optional new
 * piece as target, follow-on commands in action and alternate, and a returned subject.
 */
public class EventResult {
    public Player target = null;
    public Event action = null;
    public Event alternate = null;
    public Player subject = null;
    public Event followUp = null;
    public int count;
    
    public EventResult(int count) {
        this.count = count;
    }
    
    public EventResult(int count, Player target, Event action) {
        this.target = target;
        this.action = action;
        this.count = count;
    }
    
    public EventResult(int count, Player subject) {
        this.subject = subject;
        this.count = count;
    }
}
