/*
 * Sequential reader over a file's bytes held as a queue of chunks in file order: readFully and the
 * big-endian readInt and readLong copy across chunk edges and advance through skipTo, which drops
 * every chunk that now ends at or before position. Chunks must be added to chunks in order with no
 * gaps, each starting where the last ended, and limit raised to match by the code that adds them.
 */
package common;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The bytes of a file as they arrive, chunk by chunk. position is where reading stands and limit
 * where the bytes received so far end, both as offsets in the file. Chunks read to their end are
 * dropped.
 */
public class ByteChain {
    public final Deque<Chunk> chunks = new ArrayDeque<>();
    public int position;
    public int limit;

    public ByteChain(int startPosition) {
        this.position = startPosition;
        this.limit = startPosition;
    }

    /**
     * Fills bytes from position on; the chain must hold that many bytes.
     */
    public void readFully(byte[] bytes) {
        // Refuses before copying anything, so a short read leaves position unchanged.
        if (limit - position < bytes.length) {
            throw new IllegalStateException("read of " + bytes.length + " bytes at " + position + ", limit " + limit);
        }
        for (int done = 0; done < bytes.length; ) {
            // The first chunk always holds position, since skipTo drops those that end at or
            // before it; e.g. chunks for 0-100 and 100-200, position 90 and a 20-byte read copy 10
            // bytes from the first, drop it, then copy 10 from the second.
            Chunk chunk = chunks.peekFirst();
            int at = position - chunk.offsetInFile;
            int count = Math.min(bytes.length - done, chunk.size - at);
            System.arraycopy(chunk.data, chunk.offsetInData + at, bytes, done, count);
            done += count;
            skipTo(position + count);
        }
    }

    /**
     * Four bytes, big-endian.
     */
    public int readInt() {
        byte[] bytes = new byte[4];
        readFully(bytes);
        return ByteBuffer.wrap(bytes).getInt();
    }

    public long readLong() {
        byte[] bytes = new byte[8];
        readFully(bytes);
        return ByteBuffer.wrap(bytes).getLong();
    }

    /**
     * Moves forward to target, which must lie between position and limit.
     */
    public void skipTo(int target) {
        if (target < position || target > limit) {
            throw new IllegalArgumentException("skip to " + target + " from " + position + ", limit " + limit);
        }
        position = target;
        while (!chunks.isEmpty() && chunks.peekFirst().offsetInFile + chunks.peekFirst().size <= position) {
            chunks.pollFirst();
        }
    }

    /**
     * size bytes of data from offsetInData, which stand at offsetInFile in the file.
     */
    public static class Chunk {
        public final byte[] data;
        public final int offsetInData;
        public final int size;
        public final int offsetInFile;

        public Chunk(byte[] data, int offsetInData, int size, int offsetInFile) {
            this.data = data;
            this.offsetInData = offsetInData;
            this.size = size;
            this.offsetInFile = offsetInFile;
        }
    }
}
