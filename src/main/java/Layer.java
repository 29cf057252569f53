// a UI layer/widget node: id, parent and children, position, size, state words and values
public class Layer {
	public int childCount;
	public int[] children;
	public int color;
	public int extraCount;
	public int[] extraData;
	public int flags;
	public boolean free;
	public int height;
	public int id;
	public int mode;
	public String name;
	public int offsetX;
	public int offsetY;
	public int parent;
	public int priority;
	public int[] scratch;
	public int[] state;
	public int stateFlags;
	public int timeout;
	public int timeoutStart;
	public int valueCount;
	public int[] values;
	public int width;
}
