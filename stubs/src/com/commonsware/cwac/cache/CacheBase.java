// Stand-in for the cwac cache library's CacheBase (com.commonsware.cwac.cache), which is not served;
// only its disk cache policy is used.
package com.commonsware.cwac.cache;

public class CacheBase {
    /** Decides whether a cached file is to be thrown out. */
    public interface DiskCachePolicy {
        boolean eject(java.io.File cachedFile);
    }
}
