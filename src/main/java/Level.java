// the saved record of one level: score, status and medals
public class Level {
	public boolean completed;
	public boolean perfect;
	public boolean perfectMedal;
	public int position;
	public int score;
	public int status;
	public boolean timeMedal;
	public int value;
}
