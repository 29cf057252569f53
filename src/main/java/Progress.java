// the saved game progress: level records, world nodes, flags, masks and totals
public class Progress {
	/**
	 * Bit 5 stands for achievement 5, which is earned after five won levels.
	 */
	public int achievementsSeen;
	public int bonusFound;
	public int buildingMask;
	public int completedFlags;
	public int eventFlags;
	public int extraFlags;
	/**
	 * Bit 1 (value 2) marks the walkthrough text as seen.
	 */
	public int flags;
	public int hintFlags;
	public int lastLevel;
	public int level;
	public int[] levelBits;
	/**
	 * Indexed by node number. The tests set levels[n].score to stand in for a saved game.
	 */
	public Level[] levels;
	public int progressMask;
	public int selectedItem;
	public int storyFlags;
}
