import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Holds the four corner spots, as the pixel lines their pictures stand against, and makes the
 * notes of the two channels itself: channel 0 sounds on the left of a stereo line and 1 on the
 * right. Each note is timed by the clock, so with no sound device it is silent but isReady still
 * waits for it to end.
 */
public final class Sound {
    /**
     * x of the left and of the right pictures; ceilY is just above the upper pictures and floorY
     * just below the lower ones.
     */
    public final static int[] edges = {10, 282};
    public final static int ceilY = 9;
    public final static int floorY = 230;
    
    private final static int RATE = 22050;
    private final static int LENGTH = RATE/4; //a quarter of a second, in samples
    private final static AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
    private final static int[] pitches = {262, 294, 330, 392, 440}; //Hz per variant
    private final static long[] readyAt = new long[2];
    
    public final static boolean isReady(int channel) {
        return System.nanoTime()-readyAt[channel] >= 0;
    }
    public final static void play(int channel, int kind, int variant) {
        note(channel, kind, pitches[variant]);
    }
    /**
     * The same note an octave lower.
     */
    public final static void playAlt(int channel, int kind, int variant) {
        note(channel, kind, pitches[variant]/2);
    }
    /**
     * A flying creature sounds a sine, the others a softer square; noise is mixed in while the
     * level is noisy, and the note fades out over its length.
     */
    private final static void note(int channel, int kind, int pitch) {
        readyAt[channel] = System.nanoTime()+LENGTH*1000000000L/RATE;
        byte[] data = new byte[LENGTH*4];
        for (int i = 0; i < LENGTH; i++) {
            double phase = (double)i*pitch/RATE;
            double wave;
            if (kind == Enemies.FLYING) {
                wave = Math.sin(2*Math.PI*phase);
            } else {
                wave = (phase%1 < 0.5) ? 0.6 : -0.6;
            }
            if (Enemies.isNoisy) {
                wave = wave*0.7+(Math.random()-0.5)*0.6;
            }
            int sample = (int)(wave*8000*(LENGTH-i)/LENGTH);
            data[i*4+channel*2] = (byte)sample; //little-endian, on this channel's side only
            data[i*4+channel*2+1] = (byte)(sample>>8);
        }
        try {
            Clip clip = AudioSystem.getClip();
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.open(format, data, 0, data.length);
            clip.start();
        } catch (Exception e) { //no sound device: the note stays silent but timed
        }
    }
}
