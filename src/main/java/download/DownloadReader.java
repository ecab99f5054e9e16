/*
 * Callbacks that ResourceDownload and OpenTask use to give a reader the state of a resource file
 * and each chunk once it is written to disk.
 */
package download;

/**
 * A reader of a resource while it downloads, told on the download bus's thread what is on disk and
 * what arrives.
 */
public interface DownloadReader {
    /**
     * The download is complete.
     */
    void markSeekable();

    void onDownloadData(byte[] data, int offsetInData, int size, int offsetInFile);

    /**
     * The download stopped; the reader resumes it through its ResumeRequest when it next starts.
     */
    void requestResume();

    /**
     * request is null when OpenTask finds no running download.
     */
    void updateDownloadState(int downloadedLength, boolean complete, ResumeRequest request, boolean resumeRequested);
}
