// a queue of pending commands/effects (ring of Effect entries)
public class CommandQueue {
	public int count;
	public int elapsed;
	public Effect[] entries;
	public int head;
	public int phase;
	public int ticks;
}
