/*
 * Holds bytes read from a file together with how many of them are valid.
 */
package disk;

public class LoadedData {
    public final byte[] bytes;
    public final int length;

    public LoadedData(byte[] data, int length) {
        this.bytes = data;
        this.length = length;
    }

    public String asString() {
        // Decodes with the platform's default charset.
        return new String(bytes, 0, length);
    }
}
