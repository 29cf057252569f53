// a particle/effect pool: per-slot positions, velocities, types and timers
public class Channel {
	public int capacity;
	public int count;
	public int[] counters;
	public int head;
	public int[] links;
	public boolean mirrored;
	public int[] posX;
	public int[] posY;
	public int[] rates;
	public int[] timers;
	public byte[] types;
	public int[] velX;
	public int[] velY;
}
