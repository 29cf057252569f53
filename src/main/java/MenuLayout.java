// the soft-key layout: left and right screen items and slot ids
public class MenuLayout {
	public ScreenItem leftItem;
	public ScreenItem rightItem;
	public int[] slotIds;
}
