/*
 * Parses an MP4 movie box into decoder formats and one flat sample list. parseBox reads the box
 * body into memory and walks its tracks with children and find; readTrack builds a MediaFormat
 * from the track's sample entry and calls readSampleTable, which joins the size, chunk, offset,
 * time and sync tables into Sample records. Only the first video and the first audio track are
 * kept, and the samples of both are sorted by file offset so the file can be read front to back.
 * Malformed fields surface as runtime exceptions, which parseBox turns into a BoxParseException.
 */
package app.cache.media.io;

import android.media.MediaFormat;

import ad.LogDelegate;

import common.ByteChain;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import playback.Sample;

/**
 * The boxes of an MP4 (ISO base media) file that the movie source reads: the box header parser's
 * state, and the movie box ("moov") with the formats and sample tables of its first video (AVC)
 * and audio (AAC) tracks.
 */
public class Boxes {
    public static final String logTag = Boxes.class.getName();
    /**
     * Sampling rates indexed by the four-bit frequency index of an AAC audio specific config.
     */
    public static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Reads a 32-bit field as unsigned: 0xFFFFFFFF gives 4294967295 rather than -1.
     */
    public static long unsignedInt(int value) {
        return value & 0xffffffffL;
    }

    /**
     * Where the header parser stands in the current box; ChunkSampleSource.processMetadata moves it.
     */
    public static class BoxParser {
        public enum State {
            BeforeBox,
            AfterSize,
            AfterType,
            AfterExtendedSize,
            InBox
        }

        public State state = State.BeforeBox;
        public long headerSize;
        public long size;
        public final ByteChain chain;
        public final byte[] type = new byte[4];
        public final byte[] userType = new byte[16];
        public final LogDelegate logger;

        public BoxParser(ByteChain chain, LogDelegate logger) {
            this.chain = chain;
            this.logger = logger;
        }
    }

    public static class BoxTypes {
        /**
         * Builds a new array on each call, so a caller may change it.
         */
        public static byte[] uuidType() {
            return "uuid".getBytes(StandardCharsets.US_ASCII);
        }

        public static byte[] typeOf(Class<?> boxClass) {
            // Only the movie box is known here; any other class is rejected.
            if (boxClass != MovieBox.class) {
                throw new IllegalArgumentException(boxClass.getName());
            }
            return "moov".getBytes(StandardCharsets.US_ASCII);
        }
    }

    public static class BoxParseException extends Exception {
        public BoxParseException(String message) {
            super(message);
        }
    }

    /**
     * The movie box: its track formats, the length of the sizes before each AVC NAL unit, and the
     * samples of both tracks in file order.
     */
    public static class MovieBox {
        public MediaFormat video;
        public MediaFormat audio;
        public int nalLengthSize;
        public final List<Sample> samples = new ArrayList<>();
    }

    /**
     * Reads the movie box, whose header is already read, to its end.
     */
    public static MovieBox parseBox(ByteChain chain, long size, byte[] type, byte[] userType, int headerSize, LogDelegate logger) throws BoxParseException {
        // The body excludes the header: a box of 1,000 bytes with an 8-byte header gives a
        // 992-byte array.
        byte[] body = new byte[(int) (size - headerSize)];
        chain.readFully(body);
        MovieBox movie = new MovieBox();
        try {
            // Each track body is read on its own; readTrack skips the tracks it does not keep.
            for (ByteBuffer track : children(ByteBuffer.wrap(body), "trak")) {
                readTrack(movie, track);
            }
        } catch (RuntimeException exception) {
            throw new BoxParseException(exception.toString());
        }
        // A file whose tracks gave neither format fails here.
        if (movie.video == null && movie.audio == null) {
            throw new BoxParseException("no AVC or AAC track");
        }
        // Sorting by offset interleaves audio and video in file order, so samples can be taken as
        // their bytes arrive.
        Collections.sort(movie.samples, new Comparator<Sample>() {
            @Override
            public int compare(Sample a, Sample b) {
                return Integer.compare(a.offset, b.offset);
            }
        });
        return movie;
    }

    /**
     * The bodies of the child boxes of the given type, in order.
     */
    public static List<ByteBuffer> children(ByteBuffer parent, String type) {
        List<ByteBuffer> found = new ArrayList<>();
        // Works on a duplicate, so the parent's position is left alone.
        ByteBuffer in = parent.duplicate();
        while (in.remaining() >= 8) {
            int start = in.position();
            // A box header is a 32-bit size followed by a four-character type.
            long size = unsignedInt(in.getInt());
            byte[] name = new byte[4];
            in.get(name);
            // Size 1 means a 64-bit size follows the type; size 0 means the box runs to the end of
            // the parent.
            if (size == 1) {
                size = in.getLong();
            } else if (size == 0) {
                size = in.limit() - start;
            }
            // A size smaller than the header just read, or larger than what is left, is rejected,
            // so the loop cannot step backwards or past the parent.
            if (size < in.position() - start || size > in.limit() - start) {
                throw new IllegalArgumentException("box size " + size + " at " + start);
            }
            if (new String(name, StandardCharsets.US_ASCII).equals(type)) {
                // The duplicate starts right after the header, so the slice holds only the body.
                ByteBuffer body = in.duplicate();
                body.limit(start + (int) size);
                found.add(body.slice());
            }
            // Advances by the declared size whether or not the type matched.
            in.position(start + (int) size);
        }
        return found;
    }

    /**
     * The first box down the path of types, or null.
     */
    public static ByteBuffer find(ByteBuffer box, String... path) {
        // Each step takes the first child of that type; once a step is missing, the rest stay
        // null.
        for (String type : path) {
            List<ByteBuffer> found = box == null ? null : children(box, type);
            box = found == null || found.isEmpty() ? null : found.get(0);
        }
        return box;
    }

    /**
     * A view starting offset bytes in, used to skip the fixed fields at the start of a full box or
     * sample entry.
     */
    public static ByteBuffer from(ByteBuffer box, int offset) {
        ByteBuffer rest = box.duplicate();
        rest.position(offset);
        return rest.slice();
    }

    public static void readTrack(MovieBox movie, ByteBuffer track) {
        ByteBuffer media = find(track, "mdia");
        byte[] handler = new byte[4];
        // The handler type follows the 4-byte version and flags and the 4-byte pre-defined field.
        from(find(media, "hdlr"), 8).get(handler);
        boolean audio = new String(handler, StandardCharsets.US_ASCII).equals("soun");
        // Skips other handler types, and any second audio or video track.
        if (!audio && !new String(handler, StandardCharsets.US_ASCII).equals("vide") || (audio ? movie.audio : movie.video) != null) {
            return;
        }
        ByteBuffer header = find(media, "mdhd");
        // Version 1 uses 64-bit creation and modification times, which moves the timescale from
        // offset 12 to 20 and the duration from 16 to 24.
        boolean longTimes = header.get(0) == 1;
        long timescale = unsignedInt(header.getInt(longTimes ? 20 : 12));
        long duration = longTimes ? header.getLong(24) : unsignedInt(header.getInt(16));
        ByteBuffer table = find(media, "minf", "stbl");
        // The sample entries follow stsd's version, flags and entry count.
        ByteBuffer entries = from(find(table, "stsd"), 8);
        // Only an mp4a or avc1 entry is understood; other codecs give null and the track is
        // skipped.
        MediaFormat format = audio ? audioFormat(find(entries, "mp4a")) : videoFormat(movie, find(entries, "avc1"));
        if (format == null) {
            return;
        }
        // Duration in microseconds: 900,000 units at a timescale of 90,000 gives 10,000,000 us.
        format.setLong(MediaFormat.KEY_DURATION, duration * 1000000 / timescale);
        // Samples are added only for a track whose format was understood.
        readSampleTable(movie, table, audio, timescale);
        if (audio) {
            movie.audio = format;
        } else {
            movie.video = format;
        }
    }

    /**
     * An AVC sample entry: its size, and its parameter sets from "avcC" as the decoder takes them.
     */
    public static MediaFormat videoFormat(MovieBox movie, ByteBuffer entry) {
        if (entry == null) {
            return null;
        }
        // Width and height are 16-bit fields at offsets 24 and 26 of the visual sample entry.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, entry.getShort(24) & 0xffff, entry.getShort(26) & 0xffff);
        // The child boxes of a visual sample entry start after its 78-byte fixed part.
        ByteBuffer config = find(from(entry, 78), "avcC");
        // The low two bits of avcC's fifth byte hold the NAL length size minus one: 0xFF gives 4.
        movie.nalLengthSize = (config.get(4) & 3) + 1;
        config.position(5);
        // Byte 5 gives the SPS count in its low five bits; the PPS count byte comes right after
        // the SPS list that parameterSets has just read, so csd-0 gets the SPSs and csd-1 the
        // PPSs.
        format.setByteBuffer("csd-0", parameterSets(config, config.get() & 0x1f));
        format.setByteBuffer("csd-1", parameterSets(config, config.get() & 0xff));
        return format;
    }

    /**
     * Each set is a 16-bit length and then its bytes; each is written after a 4-byte start code,
     * the form the decoder's csd buffers take.
     */
    public static ByteBuffer parameterSets(ByteBuffer in, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] set = new byte[in.getShort() & 0xffff];
            in.get(set);
            out.write(new byte[]{0, 0, 0, 1}, 0, 4);
            out.write(set, 0, set.length);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * An AAC sample entry: its channels and rate, and the decoder's specific info from "esds".
     */
    public static MediaFormat audioFormat(ByteBuffer entry) {
        if (entry == null) {
            return null;
        }
        // The rate is the integer half of the 16.16 field at offset 24; the channel count is at
        // offset 16.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, entry.getShort(24) & 0xffff, entry.getShort(16) & 0xffff);
        // A version 1 entry adds 16 bytes, so its children start at 44 instead of 28; esds's
        // version and flags are then skipped.
        ByteBuffer descriptors = from(find(from(entry, entry.getShort(8) == 1 ? 44 : 28), "esds"), 4);
        while (descriptors.hasRemaining()) {
            int tag = descriptors.get() & 0xff;
            int size = 0;
            int next;
            // Descriptor sizes use 7 bits per byte, with the high bit marking that more follow:
            // 0x81 0x10 gives 144.
            do {
                next = descriptors.get() & 0xff;
                size = size << 7 | next & 0x7f;
            } while ((next & 0x80) != 0);
            // ES descriptor: skips its ID and the optional dependency, URL and OCR fields its
            // flags announce, so the loop reads its nested descriptors next.
            if (tag == 3) {
                descriptors.getShort();
                int flags = descriptors.get() & 0xff;
                if ((flags & 0x80) != 0) {
                    descriptors.getShort();
                }
                if ((flags & 0x40) != 0) {
                    descriptors.position(descriptors.position() + (descriptors.get() & 0xff));
                }
                if ((flags & 0x20) != 0) {
                    descriptors.getShort();
                }
            } else if (tag == 4) {
                // Decoder config descriptor: skips its 13 fixed bytes so its nested specific info
                // is read next.
                descriptors.position(descriptors.position() + 13);
            } else if (tag == 5) {
                byte[] info = new byte[size];
                descriptors.get(info);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(info));
                // The audio specific config's rate index and channels stand over the entry's.
                int config = (info[0] & 0xff) << 8 | info[1] & 0xff;
                // The rate index is bits 7 to 10, after the 5-bit object type: 0x12 0x10 gives
                // index 4 (44100) and 2 channels. An index past the table leaves the entry's rate
                // and channels.
                if ((config >> 7 & 0xf) < AAC_RATES.length) {
                    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, AAC_RATES[config >> 7 & 0xf]);
                    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, config >> 3 & 0xf);
                }
                // Stops after the specific info; later descriptors are not needed.
                break;
            } else {
                // Unknown descriptors are skipped whole by their size.
                descriptors.position(descriptors.position() + size);
            }
        }
        return format;
    }

    /**
     * Adds the track's samples: sizes from "stsz", file offsets from the chunks of "stco" or
     * "co64" and "stsc", decode times from "stts" shifted by "ctts", key frames from "stss".
     */
    public static void readSampleTable(MovieBox movie, ByteBuffer table, boolean audio, long timescale) {
        // A nonzero size at offset 4 applies to every sample; otherwise per-sample sizes start at
        // offset 12.
        ByteBuffer sizes = find(table, "stsz");
        int fixedSize = sizes.getInt(4);
        int count = sizes.getInt(8);
        long[] times = expand(find(table, "stts"), count, true);
        long[] shifts = expand(find(table, "ctts"), count, false);
        ByteBuffer syncs = find(table, "stss");
        boolean[] keyFrames = new boolean[count];
        // Without stss every sample is a key frame; with it only the listed 1-based numbers are,
        // and numbers out of range are ignored.
        for (int i = 0; i < count; i++) {
            keyFrames[i] = syncs == null;
        }
        for (int i = 0; syncs != null && i < syncs.getInt(4); i++) {
            int number = syncs.getInt(8 + 4 * i);
            if (number >= 1 && number <= count) {
                keyFrames[number - 1] = true;
            }
        }
        ByteBuffer offsets = find(table, "stco");
        // 32-bit chunk offsets are used when present; co64 is read only when stco is absent.
        ByteBuffer longOffsets = offsets == null ? find(table, "co64") : null;
        ByteBuffer chunks = find(table, "stsc");
        int sample = 0;
        // Walks the chunks in order and stops early once every sample has an offset.
        for (int chunk = 0, entry = 0; chunk < (offsets != null ? offsets : longOffsets).getInt(4) && sample < count; chunk++) {
            // stsc entries give a 1-based first chunk and a sample count per chunk; this moves to
            // the last entry starting at or before this chunk: entries (1,3) and (4,2) give chunks
            // 0 to 2 three samples each and chunk 3 on two.
            while (entry + 1 < chunks.getInt(4) && chunks.getInt(8 + 12 * (entry + 1)) - 1 <= chunk) {
                entry++;
            }
            long offset = offsets != null ? unsignedInt(offsets.getInt(8 + 4 * chunk)) : longOffsets.getLong(8 + 8 * chunk);
            // Samples within a chunk are contiguous, so each offset is the chunk's plus the sizes
            // of the samples before it.
            for (int n = chunks.getInt(12 + 12 * entry); n > 0 && sample < count; n--, sample++) {
                int size = fixedSize != 0 ? fixedSize : sizes.getInt(12 + 4 * sample);
                // Presentation time is decode time plus composition offset over the timescale:
                // 3,000 plus 1,500 at 90,000 gives 50,000 us.
                movie.samples.add(new Sample(audio, (int) offset, size, (times[sample] + shifts[sample]) * 1000000 / timescale, keyFrames[sample]));
                offset += size;
            }
        }
    }

    /**
     * The per-sample values of a run-length table of (count, value) entries, or their running sum
     * before each sample; zeros when the box is missing.
     */
    public static long[] expand(ByteBuffer box, int count, boolean sum) {
        long[] values = new long[count];
        long total = 0;
        // Entries are 8 bytes each after the version, flags and entry count; each entry's count is
        // read unsigned.
        for (int entry = 0, i = 0; box != null && entry < box.getInt(4); entry++) {
            int value = box.getInt(12 + 8 * entry);
            for (long n = unsignedInt(box.getInt(8 + 8 * entry)); n > 0 && i < count; n--) {
                // With sum, an entry (3, 1000) gives 0, 1000 and 2000, the total before each
                // sample; without sum it gives 1000 three times. Samples past the table stay 0.
                values[i++] = sum ? total : value;
                total += value;
            }
        }
        return values;
    }
}
