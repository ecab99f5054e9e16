package download;

/**
 * What a download hands its readers, so that they can resume it.
 */
public interface ResumeRequest {
}
