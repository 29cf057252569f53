// a path/link between world map nodes: end nodes, points, state and timing
public class Path {
	public int cooldown;
	public int end;
	public int fromNode;
	public int nextState;
	public int path;
	public int pointCount;
	public int[] points;
	public int progress;
	public int start;
	public int state;
	public int target;
	public int timer;
	public int toNode;
}
