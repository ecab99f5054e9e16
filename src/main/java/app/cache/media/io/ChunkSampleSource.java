/*
 * Turns file bytes from a loader into queued audio and video samples for playback. Loader
 * callbacks post tasks onto a handler, and these tasks append each chunk to a shared ByteChain and
 * parse MP4-style boxes until the movie box yields the formats. After that, the tasks move whole
 * samples into two bounded queues. Consumers poll the queues: polling restarts the loader when a
 * queue runs low, and enqueueing stops it when the queues pass the cap. All work goes through the
 * SourceHolder field, and the first error moves it to ERROR, after which new data is ignored and
 * only that error reaches the listener. onStartLoading must run before data arrives, since it
 * creates the parse result and the first loader.
 */
package app.cache.media.io;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import ad.LogDelegate;

import infeed.InFeedBus;

import ad.cache.ActiveCreative;
import ad.cache.DetailedError;
import ad.cache.AdErrorCode;

import common.ByteChain;
import util.Result;
import util.CacheResult;

import resource.ResourceFile;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import playback.HandlerRunnable;
import playback.MediaFormatHolder;
import playback.Sample;

import task.PlayerTask;

/**
 * Collects loaded media data, parses it and queues the extracted samples.
 */
public class ChunkSampleSource implements Loader.LoaderCallback, Listener {
    /**
     * Queue size above which a queue counts as full: adding 3 samples to 48 queued gives 51, which
     * marks it full, while a total of exactly 50 does not.
     */
    private static final int MAX_QUEUED_SAMPLES = 50;
    /**
     * Every task runs through this handler; while it is null, runOnHandler drops tasks, and
     * onError and releaseHandler post nothing.
     */
    public Handler handler;
    public final LogDelegate logger;
    public final ActiveCreative creative;
    public final InFeedBus bus;
    public final ResourceFile resource;
    public final Listener.Callback listener;
    /**
     * State shared by handler tasks and the poll methods; tasks read this field when they run, not
     * when they are posted, and releaseHandler sets it to null.
     */
    public SourceHolder holder;
    public final Looper looper;
    public ChunkSampleSource(final LogDelegate logger, final ResourceFile resource, final ActiveCreative creative,
                             final InFeedBus bus, final Callback listener, final Looper looper) {
        this.logger = logger;
        this.resource = resource;
        this.creative = creative;
        this.bus = bus;
        this.listener = listener;
        this.looper = looper;
    }

    /**
     * Runs on the handler, so appends, box parsing and queueing happen one task at a time, in the
     * order they were posted.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void onLoadNewData(final Loader loader, final byte[] source, final int offsetInData, final int size, final int offsetInFile) {
        runOnHandler(new PlayerTask() {
            @Override
            public void execute(final Object o) {
                final SourceHolder holder = (SourceHolder) o;
                if (holder.state == SourceHolder.LoadState.ERROR) {
                    return;
                }

                // Data from a loader other than the current one, such as a loader replaced by
                // startLoading, is dropped so its bytes never enter the new chain.
                if (holder.loader != loader) {
                    return;
                }
                if (size <= 0) {
                    reportError(holder, new DetailedError(AdErrorCode.LOAD_NEW_DATA_INVALID_SIZE, String.format("onLoadNewData: offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d", offsetInData, size, offsetInFile)));
                    return;
                }
                // The new data must continue exactly where the chain ends.
                final ByteChain chain = holder.chain;
                // limit is the file offset just past the last buffered byte; a chunk is appended
                // only when its offsetInFile equals it, so limit 4096 accepts a chunk at 4096 and
                // rejects one at 8192.
                final int limit = chain.limit;
                final Result result;
                if (offsetInFile != limit) {
                    result = CacheResult.failure(new DetailedError(AdErrorCode.BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY,
                            String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                                    chain.position, chain.limit, offsetInData, size, offsetInFile)));
                } else if (size > 0) {
                    // The chunk stores source with its offset, its size and its file start at
                    // limit; this method makes no copy of the bytes.
                    chain.chunks.addLast(new ByteChain.Chunk(source, offsetInData, size, limit));
                    chain.limit += size;
                    result = CacheResult.success();
                } else {
                    result = CacheResult.failure(new DetailedError(AdErrorCode.BYTE_BUFFER_CHAIN_APPEND_NON_POSITIVE_SIZE,
                            String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d",
                                    chain.position, chain.limit, offsetInData, size, offsetInFile)));
                }
                if (!result.success) {
                    reportError(holder, result.error);
                    return;
                }
                // Before metadata, new bytes feed the box parser; after it, they feed sample
                // reading.
                if (holder.state == SourceHolder.LoadState.WAITING_METADATA) {
                    processMetadata(holder);
                } else if (holder.state == SourceHolder.LoadState.RECEIVED_METADATA) {
                    readSamples(holder);
                }
            }
        });

    }

    /**
     * Resumes the box parser stored on the parse result, so each call continues from where the
     * last one ran out of bytes; once the formats are ready, it reports them and reads samples.
     * The casts need the result to be both a SampleSourceBase and a MediaFormatHolder, as
     * onStartLoading creates it; inside a handler task, a failed cast becomes HANDLER_TASK_FAILED.
     */
    public final void processMetadata(final SourceHolder holder) {
        final ExtractionResult extractionResult = holder.result;
        final ByteChain chain = holder.chain;
        final SampleSourceBase sampleSource = (SampleSourceBase) extractionResult;

        if (!sampleSource.formatReady) {
            // Created on the first call only; later calls reuse it together with its state.
            if (sampleSource.boxParser == null) {
                sampleSource.boxParser = new Boxes.BoxParser(chain, sampleSource.logger);
            }
            final Boxes.BoxParser parser = sampleSource.boxParser;
            // Reads box headers while enough data is buffered; stops at the movie box or when data runs out.
            parsing:
            while (true) {
                switch (parser.state) {
                    case BeforeBox:
                        // headerSize counts the header bytes read so far for the current box, so
                        // it starts at zero for each box.
                        parser.headerSize = 0L;
                        if (parser.chain.limit >= parser.chain.position + 4) {
                            // The 32-bit size is read as unsigned, so values above
                            // Integer.MAX_VALUE stay positive longs.
                            parser.size = Boxes.unsignedInt(parser.chain.readInt());
                            parser.state = Boxes.BoxParser.State.AfterSize;
                            parser.headerSize += 4L;
                            continue;
                        }
                        break parsing;
                    case AfterSize:
                        if (parser.chain.limit >= parser.chain.position + 4) {
                            parser.chain.readFully(parser.type);
                            parser.state = Boxes.BoxParser.State.AfterType;
                            parser.headerSize += 4L;
                            continue;
                        }
                        break parsing;
                    case AfterType:
                        // Size 0 halts parsing here; on the next call, the InBox check finds a
                        // size below headerSize and reports LOAD_NEW_DATA_INVALID_SIZE.
                        if (parser.size == 0L) {
                            parser.state = Boxes.BoxParser.State.AfterExtendedSize;
                            break parsing;
                        }
                        if (parser.size != 1L) {
                            parser.state = Boxes.BoxParser.State.AfterExtendedSize;
                            continue;
                        }
                        // Size 1 means a 64-bit size follows the type, which adds 8 header bytes.
                        if (parser.chain.limit >= parser.chain.position + 8) {
                            parser.size = parser.chain.readLong();
                            parser.state = Boxes.BoxParser.State.AfterExtendedSize;
                            parser.headerSize += 8L;
                            continue;
                        }
                        break parsing;
                    case AfterExtendedSize:
                        // Only uuid boxes carry a 16-byte user type after the type field.
                        if (!Arrays.equals(parser.type, Boxes.BoxTypes.uuidType())) {
                            parser.state = Boxes.BoxParser.State.InBox;
                            continue;
                        }
                        if (parser.chain.limit >= parser.chain.position + parser.userType.length) {
                            parser.chain.readFully(parser.userType);
                            parser.state = Boxes.BoxParser.State.InBox;
                            parser.headerSize += 16L;
                            continue;
                        }
                        break parsing;
                    case InBox:
                        // The position sits just past the header, so a 1000-byte box whose 8-byte
                        // header ends at position 8 gives an end of 8 + 1000 - 8 = 1000.
                        final long boxEndPosition = parser.chain.position + parser.size - parser.headerSize;
                        // Rejects sizes smaller than the header, sums that wrap around, and ends
                        // that do not fit the int cast below.
                        if (parser.size < parser.headerSize || boxEndPosition < parser.chain.position
                                || boxEndPosition > Integer.MAX_VALUE) {
                            reportError(holder, new DetailedError(AdErrorCode.LOAD_NEW_DATA_INVALID_SIZE,
                                    String.format("box size: %d, header size: %d, position: %d",
                                            parser.size, parser.headerSize, (long) parser.chain.position)));
                            return;
                        }
                        final int boxEnd = (int) boxEndPosition;
                        // The movie box is parsed only once it is fully buffered; it gives the formats
                        // and the samples. Parse errors are logged, so the load does not fail on them.
                        if (Arrays.equals(parser.type, Boxes.BoxTypes.typeOf(Boxes.MovieBox.class))) {
                            // An incomplete movie box leaves the state at InBox, so the next call
                            // repeats this check with more data.
                            if (parser.chain.limit >= boxEnd) {
                                try {
                                    final Boxes.MovieBox movie = Boxes.parseBox(parser.chain, parser.size, parser.type, parser.userType, (int) parser.headerSize, parser.logger);
                                    ((MediaFormatHolder) extractionResult).video = movie.video;
                                    ((MediaFormatHolder) extractionResult).audio = movie.audio;
                                    sampleSource.movie = movie;
                                    sampleSource.formatReady = true;
                                } catch (Boxes.BoxParseException exception) {
                                    parser.logger.logWarning(Boxes.logTag,
                                            new StringBuilder("Ad parse error ").append(exception.getMessage()).toString());
                                }
                                // The box is read to its end either way, so the next header follows.
                                parser.state = Boxes.BoxParser.State.BeforeBox;
                            }
                        } else if (parser.chain.limit >= boxEnd) {
                            // Other boxes are skipped only once wholly buffered; until then, the
                            // parser waits in InBox.
                            parser.chain.skipTo(boxEnd);
                            parser.state = Boxes.BoxParser.State.BeforeBox;
                            continue;
                        }
                        break parsing;
                    default:
                        continue;
                }
            }
            // A failed movie parse leaves formatReady false with the state at BeforeBox, so later
            // data resumes at the next box header.
            if (!sampleSource.formatReady) {
                return;
            }
        }

        // Set before the listener call, so later data goes to readSamples and the poll methods
        // start returning samples.
        holder.state = SourceHolder.LoadState.RECEIVED_METADATA;

        final int sampleIndex = sampleSource.sampleIndex;
        final MediaFormat video = ((MediaFormatHolder) extractionResult).video;
        final MediaFormat audio = ((MediaFormatHolder) extractionResult).audio;
        // In readSamples, hasAudio decides whether the primary queue is filled and whether it
        // counts toward stopping the loader.
        holder.hasAudio = audio != null;
        listener.onMetadataPrepared(sampleIndex, audio, video);
        // Samples that came with the metadata are read now, as no later data may follow them.
        readSamples(holder);
    }

    /**
     * Moves every sample now wholly in the chain into the queues and stops the loader once they
     * are full; pollPrimary and pollSecondary restart it.
     */
    public final void readSamples(final SourceHolder holder) {
        final ExtractionResult extractionResult = holder.result;
        final ByteChain chain = holder.chain;

        // A read error sets ERROR and skips all queueing for this call.
        final Result sampleResult = ((SampleSourceBase) extractionResult).readSample(chain);
        if (!sampleResult.success) {
            reportError(holder, sampleResult.error);
            return;
        }
        final ExtractionResult.Output output = (ExtractionResult.Output) sampleResult.value;
        final boolean isFull = enqueueSecondarySamples(output.secondarySamples);
        // Both queues are always filled; the loader stops only when every used queue is full.
        if (holder.hasAudio ? isFull & enqueueSamples(output.primarySamples) : isFull) {
            // With audio, the non-short-circuit & runs enqueueSamples even when the video queue is
            // already full, and the loader stops only when both queues pass the cap. Without
            // audio, primary samples are not queued, and video fullness alone decides.
            holder.loader.stop();
        }
    }

    /**
     * Creates a fresh parse result and starts loading from file offset 0; this must come before
     * any data, which processMetadata parses into that result.
     */
    @SuppressWarnings({"unchecked", "SuspiciousNameCombination"})
    public void onStartLoading() {
        runOnHandler(new PlayerTask() {
            @Override
            public void execute(final Object o) {
                final SourceHolder holder = (SourceHolder) o;
                holder.result = new MediaFormatHolder(logger);
                startLoading(holder, 0);
            }
        });

    }

    /**
     * Posted at the front of the queue, so the error is reported before data tasks that are
     * already waiting; with no handler, the error is dropped.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void onError(final DetailedError error) {
        final PlayerTask errorTask = new PlayerTask() {
            @Override
            public void execute(final Object o) {
                reportError((SourceHolder) o, error);
            }
        };
        if (handler != null) {
            try {
                handler.postAtFrontOfQueue(new HandlerRunnable(this, errorTask));
            } catch (IllegalStateException exception) {
            }
        }
    }

    /**
     * Starts the current loader from a handler task; with no handler nothing happens, and a holder
     * without a loader makes the task throw, which is reported as HANDLER_TASK_FAILED.
     */
    public void release() {
        runOnHandler(new PlayerTask() {
            @Override
            public void execute(final Object o) {
                ((SourceHolder) o).loader.start();
            }
        });
    }

    /**
     * Replaces both the chain and the loader, so data still arriving from the old loader fails the
     * identity check in onLoadNewData. A failed prepare reports the error and leaves the new
     * loader in the holder.
     */
    public final void startLoading(final SourceHolder holder, final int offset) {
        // The chain starts at offset, so the first chunk's offsetInFile must equal it, or an
        // append discontinuity is reported.
        holder.chain = new ByteChain(offset);

        final CacheFileMediator loader = new CacheFileMediator(resource, creative, this, bus);
        holder.loader = loader;
        final Result startResult = loader.prepare(offset);
        if (!startResult.success) {
            reportError(holder, startResult.error);
        }
    }

    /**
     * Only the first error reaches the listener; later ones return at the ERROR check, and ERROR
     * also makes onLoadNewData ignore further data.
     */
    public final void reportError(final SourceHolder holder, final DetailedError error) {
        if (holder.state == SourceHolder.LoadState.ERROR) {
            return;
        }

        holder.state = SourceHolder.LoadState.ERROR;
        listener.onError(error);
    }

    /**
     * Runs the task on the handler with the holder as it is at run time; any Throwable from the
     * task becomes a HANDLER_TASK_FAILED error rather than escaping the handler. Without a
     * handler, the task is dropped.
     */
    public final void runOnHandler(final PlayerTask r) {
        if (handler == null) {
            return;
        }
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.execute(holder);
                    } catch (final Throwable throwable) {
                        reportError(holder, new DetailedError(AdErrorCode.HANDLER_TASK_FAILED, null, throwable));
                    }
                }
            });
        } catch (final IllegalStateException exception) {
        }
    }

    /**
     * Appends audio samples under primaryLock and returns whether the queue now holds more than
     * MAX_QUEUED_SAMPLES; every sample is added, even past the cap. When an empty queue receives
     * at least one sample, onAudioStalled is called after the lock is released.
     */
    public final boolean enqueueSamples(final List<Sample> values) {
        final int previousSize;
        boolean isFull;
        boolean isFirst = false;
        synchronized (holder.primaryLock) {
            previousSize = holder.primaryQueue.size();
            final int total = previousSize + values.size();
            // An empty list never counts as first: 0 queued plus 0 new gives a total of 0.
            isFirst = previousSize < 1 && total >= 1;
            isFull = total > MAX_QUEUED_SAMPLES;

            for (final Sample value : values) {
                holder.primaryQueue.addLast(value);
            }
        }

        if (isFirst) {
            listener.onAudioStalled();
        }

        return isFull;
    }

    /**
     * Works like enqueueSamples, but for the video queue under secondaryLock, and calls
     * onVideoStalled when that queue goes from empty to non-empty.
     */
    public final boolean enqueueSecondarySamples(final List<Sample> values) {
        final int previousSize;
        boolean isFull;
        boolean isFirst = false;
        synchronized (holder.secondaryLock) {
            previousSize = holder.secondaryQueue.size();
            final int total = previousSize + values.size();
            isFirst = previousSize < 1 && total >= 1;
            isFull = total > MAX_QUEUED_SAMPLES;

            for (final Sample value : values) {
                holder.secondaryQueue.addLast(value);
            }
        }

        if (isFirst) {
            listener.onVideoStalled();
        }

        return isFull;
    }

    /**
     * Posts, at the front of the queue, a task that stops the loader, removes all pending
     * callbacks and messages, and clears handler and holder; after that, runOnHandler, onError and
     * this method post nothing.
     */
    public void releaseHandler() {
        if (handler == null) {
            return;
        }
        final PlayerTask releaseTask = new PlayerTask() {
            @Override
            public void execute(final Object o) {
                final Loader loader = ((SourceHolder) o).loader;
                if (loader != null) {
                    loader.stop();
                }
                handler.removeCallbacksAndMessages(null);
                handler = null;
                holder = null;
            }
        };
        if (handler != null) {
            try {
                handler.postAtFrontOfQueue(new HandlerRunnable(this, releaseTask));
            } catch (IllegalStateException exception) {
            }
        }
    }


    /**
     * Returns the next audio sample, or null before metadata or when the queue is empty. When
     * fewer than 3 remain after the poll, for example 3 queued and one taken, the loader is
     * started again outside the lock.
     */
    public Sample pollPrimary() {
        if (holder.state != SourceHolder.LoadState.RECEIVED_METADATA) {
            return null;
        }

        final Sample value;
        boolean lowWatermark;
        synchronized (holder.primaryLock) {
            final ArrayDeque<Sample> queue = holder.primaryQueue;

            if (queue.isEmpty()) {
                value = null;
            } else {
                value = queue.pollFirst();
            }
            lowWatermark = queue.size() < 3;
        }

        if (lowWatermark) {
            holder.loader.start();
        }
        return value;
    }

    /**
     * The video counterpart of pollPrimary, with the same low watermark of 3 before the loader
     * restarts.
     */
    public Sample pollSecondary() {
        if (holder.state != SourceHolder.LoadState.RECEIVED_METADATA) {
            return null;
        }
        final Sample value;
        boolean lowWatermark;
        synchronized (holder.secondaryLock) {
            final ArrayDeque<Sample> queue = holder.secondaryQueue;

            if (queue.isEmpty()) {
                value = null;
            } else {
                value = queue.pollFirst();
            }
            lowWatermark = queue.size() < 3;
        }
        if (lowWatermark) {
            holder.loader.start();
        }
        return value;
    }
}
