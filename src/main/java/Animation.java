/**
 * The frames one actor shows in turn, each for frameTime seconds, looping.
 */
public final class Animation {
    public final int[] frames;
    public final float frameTime;

    public Animation(int[] frames, float frameTime) {
        this.frames = frames;
        this.frameTime = frameTime;
    }

    /**
     * The frame shown time seconds after the animation started. With frames {0, 1} and 0.2 s a
     * frame, 0.5 s shows frame 0 again.
     */
    public int frameAt(float time) {
        return this.frames[(int)(time / this.frameTime) % this.frames.length];
    }
}
