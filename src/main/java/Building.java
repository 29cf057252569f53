// a world map building: position, type (its sprite 608+type), state and state timer
public class Building {
	public int nextState;
	public int state;
	public int timer;
	public int type;
	public int x;
	public int y;
}
