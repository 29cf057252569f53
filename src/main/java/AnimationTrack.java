// a keyframe track: per-key frames, positions and flags
public class AnimationTrack {
	public int[] flags;
	public int[] frames;
	public int[] xs;
	public int[] ys;
}
