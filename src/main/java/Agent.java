// a level agent that rides links between units: position, link, carry and bonus flags
public class Agent {
	public int angle;
	public boolean carried;
	/**
	 * Indexes the creatures array. It is meaningful only once carried is true.
	 */
	public int carrier;
	public boolean collected;
	public int drawX;
	public int drawY;
	public boolean hit;
	public int hitBy;
	public int linkIndex;
	public int linkPosition;
	public int linkStep;
	/**
	 * Tests read special, collected, carried, carrier, x and startX by these names, so renaming
	 * them breaks the tests.
	 */
	public boolean persistent;
	public int prevX;
	public int prevY;
	public boolean shown;
	public boolean special;
	public int startX;
	public int startY;
	public int timestamp;
	public int x;
	public int y;
}
