/*
 * Carries a reader's download so that it can be resumed later.
 */
package download;

public class ResumeHolder implements ResumeRequest {
    public final ResourceDownload source;

    public ResumeHolder(ResourceDownload source) {
        this.source = source;
    }
}
