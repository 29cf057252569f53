// a laid-out text block: font, width and its lines
public class TextLayout {
	public int font;
	public int lineCount;
	public String[] lines;
	public int width;
}
