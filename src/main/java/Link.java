// a link (strand) between two units: nodes, rest length, stress, flags and timers
public class Link {
	public int age;
	public int anchor;
	public int angle;
	public int breakTimer;
	public int cost;
	public int createdAt;
	public int fadeTimer;
	public int flags;
	public int lastStress;
	public int length;
	public int load;
	public int mask;
	public int nodeA;
	public int nodeB;
	public boolean removed;
	public int restLength;
	public boolean spawned;
	public int speed;
	public int state;
	public int strain;
	public int strength;
	public int stress;
	public int tension;
	public int timer;
}
