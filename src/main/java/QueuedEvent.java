// one queued event: type, parameter and handled flag
public class QueuedEvent {
	public boolean handled;
	public int param;
	public int type;
}
