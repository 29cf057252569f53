// a world map node sprite: position, level, open/active state, links to other nodes and medal display flags
public class Sprite {
	public int activateTimer;
	public boolean activating;
	public boolean active;
	public int frame;
	public int gateId;
	public int level;
	public int levelTimer;
	public int linkCount;
	public int nextLevel;
	public boolean open;
	public int openTimer;
	public boolean opening;
	public int parent;
	public Path[] paths;
	public int type;
	public int x;
	public int y;
}
