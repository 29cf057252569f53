// a saved snapshot record of a unit or link: x, y, flags and removed
public class Tile {
	public int flags;
	public boolean removed;
	public int x;
	public int y;
}
