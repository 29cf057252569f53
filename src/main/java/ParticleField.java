// a field of background particles with their bounds and speeds
public class ParticleField {
	public int height;
	public int left;
	public Particle[] particles;
	public long[] speeds;
	public int top;
	public int width;
}
