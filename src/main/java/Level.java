// the saved record of one level: score, status and medals
public class Level {
	/**
	 * Tests read score by name: 6 marks a node won, 4 open, 2 closed behind its gate.
	 */
	public boolean perfectMedal;
	public int score;
	public boolean timeMedal;
}
