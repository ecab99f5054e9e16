/*
 * An immutable description of one sample, with a mutable byte buffer that stays null until it is
 * filled.
 */
package playback;

/**
 * One audio or video sample of a movie: where it stands in the file, its presentation time and,
 * once read, its bytes.
 */
public class Sample {
    public final boolean audio;
    /**
     * offset and size are ints, so neither can exceed Integer.MAX_VALUE.
     */
    public final int offset;
    public final int size;
    public final long timeUs;
    public final boolean keyFrame;
    public byte[] data;

    public Sample(boolean audio, int offset, int size, long timeUs, boolean keyFrame) {
        this.audio = audio;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.keyFrame = keyFrame;
    }
}
