// a level agent that rides links between units: position, link, carry and bonus flags
public class Agent {
	public int anchorX;
	public int anchorY;
	public int angle;
	public boolean carried;
	public int carrier;
	public boolean collected;
	public boolean done;
	public int drawX;
	public int drawY;
	public boolean hit;
	public int hitBy;
	public boolean inactive;
	public int linkIndex;
	public int linkPosition;
	public int linkStep;
	public int mode;
	public boolean persistent;
	public int prevX;
	public int prevY;
	public boolean removed;
	public boolean shown;
	public int slot;
	public int spawnTime;
	public boolean special;
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public int timestamp;
	public int x;
	public int y;
}
