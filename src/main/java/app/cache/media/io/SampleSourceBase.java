package app.cache.media.io;

import ad.LogDelegate;

import common.ByteChain;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import playback.Sample;

import util.Result;

/**
 * base class for sample readers/extractors
 */
public abstract class SampleSourceBase {
    /**
     * Created on the first metadata pass and kept, so box parsing resumes where it stopped when
     * more data arrives.
     */
    public Boxes.BoxParser boxParser;
    public int sampleIndex;
    public int readCount = 0;
    public int writeCount = 0;
    /**
     * Until true, new data goes to box parsing instead of sample reading.
     */
    public boolean formatReady = false;
    /**
     * The parsed movie box, whose samples are read in file order from sampleIndex.
     */
    public Boxes.MovieBox movie;
    public final LogDelegate logger;

    public SampleSourceBase(final LogDelegate logger) {
        this.logger = logger;
    }

    /**
     * Reads the next samples that the chain holds whole: audio ones as primary, video ones as
     * secondary, AVC NAL units with start codes in place of 4-byte sizes, as decoders take them.
     */
    public Result readSample(final ByteChain chain) {
        final List<Sample> primary = new ArrayList<>();
        final List<Sample> secondary = new ArrayList<>();
        for (; sampleIndex < movie.samples.size(); sampleIndex++) {
            final Sample sample = movie.samples.get(sampleIndex);
            if (chain.limit < sample.offset + sample.size) {
                break;
            }
            chain.skipTo(sample.offset);
            sample.data = new byte[sample.size];
            chain.readFully(sample.data);
            for (int at = 0; !sample.audio && movie.nalLengthSize == 4 && at + 4 <= sample.size; ) {
                final int size = ByteBuffer.wrap(sample.data, at, 4).getInt();
                sample.data[at] = sample.data[at + 1] = sample.data[at + 2] = 0;
                sample.data[at + 3] = 1;
                at += 4 + size;
            }
            (sample.audio ? primary : secondary).add(sample);
        }
        final ExtractionResult.Output output = new ExtractionResult.Output() {
        };
        output.primarySamples = primary;
        output.secondarySamples = secondary;
        return Result.success(output);
    }
}
