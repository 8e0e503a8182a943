package app.sdk.pdf.core.view.config;

public class CacheConfig {

    /**
     * How many rendered parts PageCache keeps: CACHE_SIZE page parts in its two queues and
     * CACHED_PAGES_SIZE whole-page thumbnails.
     */
    public static class Limits {
        public static int CACHE_SIZE = 120;
        public static int CACHED_PAGES_SIZE = 8;
    }
}
