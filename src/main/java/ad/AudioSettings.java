/*
 * Holds one ad's sound mode, which starts as UNSPECIFIED, and prints it as a single labeled line.
 */
package ad;

import model.Ad;

public class AudioSettings {
    public Ad.SoundMode soundMode = Ad.SoundMode.UNSPECIFIED;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("soundEnabled:");
        builder.append(this.soundMode.toString()).append("\n");
        return builder.toString();
    }
}
