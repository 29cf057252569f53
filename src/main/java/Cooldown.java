// a world map cooldown marker: position, state, next state and timer
public class Cooldown {
	public int id;
	public int nextState;
	public int remaining;
	public int state;
	public int timer;
	public int x;
	public int y;
}
