// a world map animation: position, frame and frame timing
public class Animation {
	public int baseFrame;
	public int frame;
	public int frameCount;
	public int frameDuration;
	public int frameTimer;
	public int x;
	public int y;
}
