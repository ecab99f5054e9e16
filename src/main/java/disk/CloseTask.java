/*
 * Defers closing the given DiskFileReader until run, through DiskFileReader.closeReader.
 */
package disk;

public class CloseTask implements Runnable {
    public final DiskFileReader reader;

    public CloseTask(DiskFileReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        DiskFileReader.closeReader(this.reader);
    }
}
