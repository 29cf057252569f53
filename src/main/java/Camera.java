// the menu particle/scroll group: layer bounds and particle points
public class Camera {
	public int imageBase;
	public Dialog lower;
	public ParticlePoint[] points;
	public int[] scales;
	public Dialog upper;
}
