// one queued command: type, two arguments and a done flag
public class Effect {
	public int arg1;
	public int arg2;
	public boolean done;
	public int type;
}
