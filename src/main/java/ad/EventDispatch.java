/*
 * Stamps an error code on a resource file, then asks the cache manager to remove entries matching
 * that file.
 */
package ad;

import ad.cache.AdErrorCode;
import resource.ResourceFile;

public class EventDispatch
{

    public final AdCacheManager sink;

    public EventDispatch(final AdCacheManager sink)
    {
        this.sink = sink;
    }

    public void dispatchEvent(final ResourceFile recorder, final AdErrorCode errorCode)
    {
        recorder.setErrorCode(errorCode);
        this.sink.removeMatching(recorder);
    }

}
