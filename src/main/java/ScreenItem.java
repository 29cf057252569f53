// an animated screen item (tween): node id, from/via/to positions, timing, state and soft-key action
public class ScreenItem {
	public int duration;
	public int easing;
	public int fromIndex;
	public int fromX;
	public int fromY;
	public int layer;
	public int nextIndex;
	public int nodeId;
	public int remaining;
	public int state;
	public int toIndex;
	public int x;
	public int x0;
	public int x1;
	public int x2;
	public int y;
	public int y0;
	public int y1;
	public int y2;
}
