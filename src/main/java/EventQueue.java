// a ring buffer of queued events
public class EventQueue {
	public QueuedEvent[] entries;
	public int head;
	public int size;
	public int tail;
}
