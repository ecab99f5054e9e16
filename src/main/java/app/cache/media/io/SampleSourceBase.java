package app.cache.media.io;

import ad.LogDelegate;

import common.ByteChain;
import common.Result;

import java.util.ArrayList;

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
    public final LogDelegate dataSource;

    public SampleSourceBase(final LogDelegate dataSource) {
        this.dataSource = dataSource;
    }

    public Result readSample(final ByteChain chain) {
        new ArrayList<>();
        new ArrayList<>();
        // Always ends in a NullPointerException.
        throw null;
    }
}
