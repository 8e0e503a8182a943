package app.pdf.view;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

/**
 * An open document laid out for a view: every page scaled to the view in px (zoom 1) and placed
 * one after the other along the swipe axis with spacingPx between pages, centred on the other
 * axis. Offsets and sizes at another zoom are these values times the zoom.
 */
public class PdfFile {
    private final PdfiumCore pdfiumCore;
    private final PdfDocument pdfDocument;
    private final FitPolicy pageFitPolicy;
    /** Document page of each shown page; null shows all pages in order. */
    private final int[] originalUserPages;
    private final boolean isVertical;
    private final int spacingPx;
    private final boolean autoSpacing;
    private final boolean fitEachPage;
    private final Size[] originalPageSizes;
    private SizeF[] pageSizes;
    private float[] pageOffsets;
    private float maxPageWidth;
    private float maxPageHeight;
    private float documentLength;

    public PdfFile(PdfiumCore pdfiumCore, PdfDocument pdfDocument, FitPolicy pageFitPolicy, Size viewSize, int[] pageNumbers,
                   boolean isVertical, int spacingPx, boolean autoSpacing, boolean fitEachPage) {
        this.pdfiumCore = pdfiumCore;
        this.pdfDocument = pdfDocument;
        this.pageFitPolicy = pageFitPolicy;
        this.originalUserPages = pageNumbers;
        this.isVertical = isVertical;
        this.spacingPx = spacingPx;
        this.autoSpacing = autoSpacing;
        this.fitEachPage = fitEachPage;
        int count = pageNumbers != null ? pageNumbers.length : pdfiumCore.getPageCount(pdfDocument);
        originalPageSizes = new Size[count];
        for (int i = 0; i < count; i++) {
            originalPageSizes[i] = pdfiumCore.getPageSize(pdfDocument, documentPage(i));
        }
        recalculatePageSizes(viewSize);
    }

    /** Lays the pages out again for a new view size. */
    public void recalculatePageSizes(Size viewSize) {
        float maxWidth = 0, maxHeight = 0;
        for (Size size : originalPageSizes) {
            maxWidth = Math.max(maxWidth, size.getWidth());
            maxHeight = Math.max(maxHeight, size.getHeight());
        }
        int count = originalPageSizes.length;
        pageSizes = new SizeF[count];
        pageOffsets = new float[count];
        maxPageWidth = 0;
        maxPageHeight = 0;
        float offset = 0;
        for (int i = 0; i < count; i++) {
            Size size = originalPageSizes[i];
            float scale = fitEachPage ? fitScale(viewSize, size.getWidth(), size.getHeight())
                    : fitScale(viewSize, maxWidth, maxHeight);
            SizeF scaled = new SizeF(size.getWidth() * scale, size.getHeight() * scale);
            pageSizes[i] = scaled;
            maxPageWidth = Math.max(maxPageWidth, scaled.getWidth());
            maxPageHeight = Math.max(maxPageHeight, scaled.getHeight());
            float length = isVertical ? scaled.getHeight() : scaled.getWidth();
            float viewLength = isVertical ? viewSize.getHeight() : viewSize.getWidth();
            // With auto spacing each page takes at least the whole view length.
            float spacing = autoSpacing ? Math.max(spacingPx, viewLength - length) : spacingPx;
            pageOffsets[i] = offset;
            offset += length + (i < count - 1 ? spacing : 0);
        }
        documentLength = offset;
    }

    private float fitScale(Size viewSize, float width, float height) {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        float byWidth = viewSize.getWidth() / width;
        float byHeight = viewSize.getHeight() / height;
        switch (pageFitPolicy) {
            case HEIGHT:
                return byHeight;
            case BOTH:
                return Math.min(byWidth, byHeight);
            default:
                return byWidth;
        }
    }

    public int getPagesCount() {
        return pageSizes.length;
    }

    /** In view px at zoom 1. */
    public SizeF getPageSize(int pageIndex) {
        return pageSizes[pageIndex];
    }

    public SizeF getScaledPageSize(int pageIndex, float zoom) {
        SizeF size = pageSizes[pageIndex];
        return new SizeF(size.getWidth() * zoom, size.getHeight() * zoom);
    }

    public float getMaxPageWidth() {
        return maxPageWidth;
    }

    public float getMaxPageHeight() {
        return maxPageHeight;
    }

    /** Length of all pages and spacing along the swipe axis. */
    public float getDocLen(float zoom) {
        return documentLength * zoom;
    }

    /** Start of the page along the swipe axis. */
    public float getPageOffset(int pageIndex, float zoom) {
        return pageOffsets[pageIndex] * zoom;
    }

    /** Start of the page on the other axis, where narrower pages are centred. */
    public float getSecondaryPageOffset(int pageIndex, float zoom) {
        SizeF size = pageSizes[pageIndex];
        return isVertical ? (maxPageWidth - size.getWidth()) * zoom / 2 : (maxPageHeight - size.getHeight()) * zoom / 2;
    }

    /** The last page that starts at or before offset along the swipe axis. */
    public int getPageAtOffset(float offset, float zoom) {
        int page = 0;
        while (page < pageOffsets.length - 1 && pageOffsets[page + 1] * zoom <= offset) {
            page++;
        }
        return page;
    }

    /**
     * Renders the page, scaled to pageBounds' size and moved to its origin, into bitmap. A part
     * passes bounds that start left of and above the bitmap.
     */
    public void renderPageBitmap(Bitmap bitmap, int pageIndex, Rect pageBounds, boolean annotationRendering) {
        int docPage = documentPage(pageIndex);
        pdfiumCore.openPage(pdfDocument, docPage);
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, docPage, pageBounds.left, pageBounds.top,
                pageBounds.width(), pageBounds.height(), annotationRendering);
    }

    public void dispose() {
        pdfiumCore.closeDocument(pdfDocument);
    }

    private int documentPage(int userPage) {
        return originalUserPages != null ? originalUserPages[userPage] : userPage;
    }
}
