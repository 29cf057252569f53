// a world map character: position, state, flag index and its links
public class Npc {
	public int flagIndex;
	public Path[] links;
	public int state;
	public int x;
	public int y;
}
