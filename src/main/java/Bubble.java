// a world map bubble: position, kind, liveness and pop timing
public class Bubble {
	public boolean active;
	public int kind;
	public int popTime;
	public int time;
	public int x;
	public int y;
}
