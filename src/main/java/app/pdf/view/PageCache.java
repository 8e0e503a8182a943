/*
 * Holds rendered PDF page parts so their bitmaps can be reused instead of redrawn. activePages and
 * inactivePages are heaps ordered by cacheOrder and guarded by lock; cachedPages is a separate
 * list in insertion order, guarded by its own monitor. deactivatePages moves every active part to
 * inactive. From there reusePage can pull a matching part back, and the trimming done by
 * addActivePage evicts inactive parts first. Each part dropped by trimming, eviction or clearAll
 * has its bitmap recycled, so it must not be drawn afterwards.
 */
package app.pdf.view;

import android.graphics.RectF;

import app.sdk.pdf.core.view.config.CacheConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.zaldatec.seal.sdk.pdfviewer.model.PagePart;

public class PageCache {
    public final Object lock = new Object();
    public final CacheOrderComparator comparator = new CacheOrderComparator();
    public final PriorityQueue<PagePart> activePages = new PriorityQueue<>(CacheConfig.Limits.CACHE_SIZE, comparator);
    public final PriorityQueue<PagePart> inactivePages = new PriorityQueue<>(CacheConfig.Limits.CACHE_SIZE, comparator);
    public final List<PagePart> cachedPages = new ArrayList<>();

    /**
     * Linear scan using PagePart.equals that returns the first match, or null if there is none.
     */
    public static PagePart findEqualPage(PriorityQueue<PagePart> pagesQueue, PagePart newPage) {
        for (PagePart page : pagesQueue) {
            if (page.equals(newPage)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Returns a fresh copy with inactive parts first. Within each group the order follows the
     * heap's iteration, not sorted cacheOrder.
     */
    public List<PagePart> getAllPages() {
        synchronized (lock) {
            List<PagePart> result = new ArrayList<>(inactivePages);
            result.addAll(activePages);
            return result;
        }
    }

    /**
     * When an equal part is already present, the new part's bitmap is recycled and the collection
     * is left unchanged, so duplicates never pile up.
     */
    public final void addOrRecycle(Collection<PagePart> pagesQueue, PagePart newPage) {
        for (PagePart part : pagesQueue) {
            if (part.equals(newPage)) {
                newPage.getRenderedBitmap().recycle();
                return;
            }
        }

        pagesQueue.add(newPage);
    }

    public void addActivePage(PagePart part) {
        synchronized (lock) {
            // Trimming first leaves room for the part about to be offered.
            trimCache();
            activePages.offer(part);
        }
    }

    public boolean isCached(int pageNum, RectF pageRect) {
        PagePart part = new PagePart(pageNum, null, pageRect, true, 0);

        synchronized (cachedPages) {
            for (PagePart pagePart : cachedPages) {
                if (pagePart.equals(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if a matching part is now active. An inactive match moves to activePages with
     * the new order; an active match is left as it is.
     */
    public boolean reusePage(int pageNum, RectF pageRect, int cacheOrder) {
        PagePart part = new PagePart(pageNum, null, pageRect, false, 0);

        synchronized (lock) {
            PagePart inactivePart = findEqualPage(inactivePages, part);

            if (inactivePart != null) {
                // The part is taken out before its cacheOrder changes, because changing the key
                // while it sits in a PriorityQueue would break the heap order.
                inactivePages.remove(inactivePart);
                inactivePart.setCacheOrder(cacheOrder);
                activePages.offer(inactivePart); // reuse Bitmap
                return true;
            }

            return findEqualPage(activePages, part) != null;
        }
    }

    public List<PagePart> getCachedPages() {
        synchronized (cachedPages) {
            return cachedPages;
        }
    }

    public void addCachedPage(PagePart part) {
        synchronized (cachedPages) {
            // Evicts from index 0, the oldest entry added, until there is room. This runs even
            // when the new part turns out to be a duplicate.
            while (cachedPages.size() >= CacheConfig.Limits.CACHED_PAGES_SIZE) {
                PagePart oldPart = cachedPages.remove(0);
                oldPart.getRenderedBitmap().recycle();
            }
            addOrRecycle(cachedPages, part);
        }
    }


    /**
     * Evicts the lowest cacheOrder first, inactive parts before active ones, until the total is
     * below CACHE_SIZE. With a limit of 8, 3 active and 5 inactive parts total 8, so one inactive
     * part is polled and recycled, leaving 7 and room for one more.
     */
    public final void trimCache() {
        synchronized (lock) {
            while (activePages.size() + inactivePages.size() >= CacheConfig.Limits.CACHE_SIZE && !inactivePages.isEmpty()) {
                PagePart p = inactivePages.poll();
                p.getRenderedBitmap().recycle();
            }

            while (activePages.size() + inactivePages.size() >= CacheConfig.Limits.CACHE_SIZE && !activePages.isEmpty()) {
                PagePart part = activePages.poll();
                part.getRenderedBitmap().recycle();
            }
        }
    }

    public void deactivatePages() {
        synchronized (lock) {
            inactivePages.addAll(activePages);
            activePages.clear();
        }
    }

    public void clearAll() {
        synchronized (lock) {
            for (PagePart pagePart : inactivePages) {
                pagePart.getRenderedBitmap().recycle();
            }
            inactivePages.clear();

            for (PagePart part : activePages) {
                part.getRenderedBitmap().recycle();
            }
            activePages.clear();
        }

        synchronized (cachedPages) {
            for (PagePart cachedPage : cachedPages) {
                cachedPage.getRenderedBitmap().recycle();
            }
            cachedPages.clear();
        }
    }

    public class CacheOrderComparator implements Comparator<PagePart> {

        @Override
        public int compare(PagePart part1, PagePart part2) {
            if (part1.getCacheOrder() == part2.getCacheOrder()) {
                return 0;
            }
            return part1.getCacheOrder() > part2.getCacheOrder() ? 1 : -1;
        }

    }

}
