// a menu slot/side pane: its screen item, source, target, value and state
public class MenuSlot {
	public int handle;
	public ScreenItem item;
	public boolean selected;
	public int source;
	public int state;
	public int target;
	public int value;
	public boolean visible;
}
