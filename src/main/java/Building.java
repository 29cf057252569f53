// a world map building: position, type, sprite, state and state timer
public class Building {
	public int nextState;
	public int sprite;
	public int state;
	public int timer;
	public int type;
	public int x;
	public int y;
}
