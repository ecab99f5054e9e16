/*
 * Runs on the InFeedBus thread: asks the bus for the movie's download, which starts one if the
 * file is neither complete nor downloading. When one runs, the mediator joins its readers and
 * hears the bytes written so far with a ResumeHolder for it; otherwise the cache's own progress is
 * reported, with completion taken from the file.
 */
package download;

import ad.cache.ActiveCreative;

import app.cache.media.io.CacheFileMediator;

import infeed.InFeedBus;

import resource.ResourceFile;

import util.Result;

/**
 * Attaches a reader to the download of the creative's movie, starting it if it is not running,
 * and tells the reader what is on disk.
 */
public class OpenTask implements Runnable {
    public final InFeedBus bus;
    public final ActiveCreative creative;
    public final CacheFileMediator mediator;

    public OpenTask(InFeedBus bus, ActiveCreative creative, CacheFileMediator mediator) {
        this.bus = bus;
        this.creative = creative;
        this.mediator = mediator;
    }

    @Override
    public void run() {
        ResourceDownload download = bus.download(creative.creative.primaryValue);
        if (download != null) {
            download.readers.add(mediator);
            mediator.updateDownloadState(download.downloadedLength, false, new ResumeHolder(download), false);
        } else {
            ResourceFile event = bus.cache.getFile(creative.creative.primaryValue);
            Result length = event.getProgress();
            // A failed progress lookup reports 0 bytes.
            mediator.updateDownloadState(length.success ? (Integer) length.value : 0, event.isCompleted(), null, false);
        }
    }
}
