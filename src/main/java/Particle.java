// one background particle: position, layer and speed scale
public class Particle {
	public int layer;
	public int speedScale;
	public int x;
	public int y;
}
