// one particle point: position and layer
public class ParticlePoint {
	public int layer;
	public int x;
	public int y;
}
