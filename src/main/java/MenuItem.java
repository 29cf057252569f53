// a menu command entry: command, key mask, target id and ready time
public class MenuItem {
	public int command;
	public int keyMask;
	public int readyTime;
	public int targetId;
}
