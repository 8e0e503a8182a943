package org.zaldatec.seal.sdk.pdfviewer.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A rendered piece of a page. pageRelativeBounds is the piece's place on the page in fractions of
 * the page size (0,0,1,1 is the whole page). Two parts are equal when page and bounds are.
 */
public class PagePart {
    private final int page;
    private final Bitmap renderedBitmap;
    private final RectF pageRelativeBounds;
    private final boolean thumbnail;
    private int cacheOrder;

    public PagePart(int page, Bitmap renderedBitmap, RectF pageRelativeBounds, boolean thumbnail, int cacheOrder) {
        this.page = page;
        this.renderedBitmap = renderedBitmap;
        this.pageRelativeBounds = pageRelativeBounds;
        this.thumbnail = thumbnail;
        this.cacheOrder = cacheOrder;
    }

    public int getPage() {
        return page;
    }

    public Bitmap getRenderedBitmap() {
        return renderedBitmap;
    }

    public RectF getPageRelativeBounds() {
        return pageRelativeBounds;
    }

    public boolean isThumbnail() {
        return thumbnail;
    }

    public int getCacheOrder() {
        return cacheOrder;
    }

    public void setCacheOrder(int cacheOrder) {
        this.cacheOrder = cacheOrder;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PagePart)) {
            return false;
        }
        PagePart part = (PagePart) obj;
        return part.page == page && part.pageRelativeBounds.equals(pageRelativeBounds);
    }

    @Override
    public int hashCode() {
        return 31 * page + pageRelativeBounds.hashCode();
    }
}
