/*
 * Configurator.load recycles the previous document, copies its options into the view and starts
 * PageLoadTask; loadComplete then starts a per-document rendering thread and jumps to the default
 * page. Each scroll, zoom or page change ends in loadPages, which queues RenderTask snapshots to
 * that thread; render draws a bitmap there and posts it back, and onPartRendered adds it to
 * PageCache only if the document and load generation still match, so onDraw paints current parts.
 * View state is changed on the UI thread only; the rendering thread reads nothing but its task.
 * recycle undoes all of this and can run at any time.
 */
package org.zaldatec.seal.sdk.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import app.pdf.view.FitPolicy;
import app.pdf.view.PageCache;
import app.pdf.view.PageLoadTask;
import app.pdf.view.PdfFile;
import app.pdf.view.ScrollAnimator;
import app.sdk.pdf.core.view.source.DocumentSource;
import app.sdk.pdf.core.view.source.FileSource;

import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import java.io.File;

import org.zaldatec.seal.sdk.pdfviewer.model.PagePart;
import org.zaldatec.seal.sdk.pdfviewer.scroll.ScrollHandle;

import seal.core.kit.base.view.listener.OnLoadCompleteListener;
import seal.core.kit.base.view.listener.OnLoadErrorListener;
import seal.core.kit.base.view.listener.OnPageChangeListener;
import seal.core.kit.base.view.listener.OnPageErrorListener;
import seal.core.kit.base.view.listener.OnPageRenderListener;
import seal.core.kit.base.view.listener.OnSignTouchListener;

/**
 * Shows a PDF as pages one after the other, fitted to the view width. PageLoadTask opens the
 * document, a background thread renders the visible pages in parts into PageCache, and drag,
 * fling, pinch and double tap scroll and zoom through ScrollAnimator. Offsets are where the
 * document's top left lies in the view, so they are 0 or negative once it is larger than the view.
 * While the view is disabled, touch neither scrolls nor zooms.
 */
public class PDFView extends RelativeLayout {
    private static final String TAG = PDFView.class.getSimpleName();

    /**
     * Pinch zoom is clamped to MIN_ZOOM..MAX_ZOOM, and a double tap switches between MID_ZOOM and
     * MIN_ZOOM.
     */
    public static final float MIN_ZOOM = 1f;
    public static final float MID_ZOOM = 1.75f;
    public static final float MAX_ZOOM = 3f;
    /** Longest side in px of a rendered part. */
    private static final float PART_SIZE = 256;
    /** Thumbnail size against the page at zoom 1. */
    private static final float THUMBNAIL_RATIO = 0.3f;
    /**
     * The only message the rendering handler receives, so removeMessages(MSG_RENDER) drops every
     * queued part.
     */
    private static final int MSG_RENDER = 1;

    /**
     * Thumbnails go in through addCachedPage and full-resolution parts through addActivePage;
     * onDraw paints the former under the latter.
     */
    private final PageCache cacheManager = new PageCache();
    /**
     * Drives fling, page snap and double-tap zoom; computeScroll advances it on every frame.
     */
    private final ScrollAnimator animationManager;
    private final PdfiumCore pdfiumCore;
    /**
     * render posts its results here so that the cache, listeners and invalidate run on the main
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final Paint paint = new Paint();

    /**
     * Null before loadComplete and after recycle, and most methods return early then; its identity
     * also tells a current render result from one for a closed document.
     */
    private PdfFile pdfFile;
    private PageLoadTask decodingTask;
    /**
     * Created per document in loadComplete and quit in recycle; loadPages does nothing while it is
     * null.
     */
    private HandlerThread renderingThread;
    private Handler renderingHandler;

    /**
     * True before the first load and after recycle; load clears it before the document is opened.
     */
    private boolean recycled = true;
    /**
     * Zero-based; the scroll handle is given page + 1.
     */
    private int currentPage;
    private float currentXOffset;
    private float currentYOffset;
    /**
     * Multiplier over the page sizes PdfFile gives at zoom 1.
     */
    private float zoom = MIN_ZOOM;
    /**
     * Increasing counter that gives each queued or reused part its place in PageCache's ordering;
     * thumbnails and parts draw from the same sequence.
     */
    private int cacheOrder;
    /** Counts loadPages calls; a part queued by an earlier call is dropped when it arrives. */
    private int loadGeneration;
    /**
     * Set by onScroll and cleared on ACTION_UP or ACTION_CANCEL, so that parts are loaded once
     * when a drag ends rather than on every move.
     */
    private boolean scrolling;
    /**
     * Makes onInitiallyRendered fire only for the first part a load delivers.
     */
    private boolean renderedOnce;

    private int defaultPage;
    /**
     * The inverse of Configurator.swipeHorizontal; it chooses which axis carries the pages one
     * after another.
     */
    private boolean swipeVertical = true;
    private boolean annotationRendering;
    private int spacingPx;
    private ScrollHandle scrollHandle;
    /**
     * True from setupLayout in loadComplete until destroyLayout in recycle; each call on
     * scrollHandle is guarded by it, not by scrollHandle alone.
     */
    private boolean scrollHandleInLayout;
    private OnSignTouchListener onSignTouchListener;
    private OnPageChangeListener onPageChangeListener;
    private OnPageRenderListener onPageRenderListener;
    private OnLoadCompleteListener onLoadCompleteListener;
    private OnPageErrorListener onPageErrorListener;
    private OnLoadErrorListener onLoadErrorListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        animationManager = new ScrollAnimator(this);
        pdfiumCore = new PdfiumCore(context);
        // One handler serves both detectors, so onScroll can ask the scale detector whether a
        // pinch is running.
        TouchHandler touchHandler = new TouchHandler();
        gestureDetector = new GestureDetector(context, touchHandler);
        scaleGestureDetector = new ScaleGestureDetector(context, touchHandler);
        setBackgroundColor(Color.LTGRAY);
        // A RelativeLayout skips onDraw by default; this turns drawing back on so pages are
        // painted.
        setWillNotDraw(false);
    }

    /**
     * Nothing is opened until load() is called on the returned Configurator.
     */
    public Configurator fromFile(File file) {
        return new Configurator(new FileSource(file));
    }

    private void load(DocumentSource documentSource, String password) {
        recycled = false;
        renderedOnce = false;
        decodingTask = new PageLoadTask(documentSource, password, null, this, pdfiumCore);
        // The thread pool executor lets the open run beside other AsyncTasks instead of waiting
        // behind them on the serial default.
        decodingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Called by PageLoadTask on the UI thread once the document is open. */
    public void loadComplete(PdfFile pdfFile) {
        this.pdfFile = pdfFile;
        // A new thread per document; recycle quits it, so a recycled view never reuses an old one.
        renderingThread = new HandlerThread("PDF renderer");
        renderingThread.start();
        renderingHandler = new Handler(renderingThread.getLooper(), this::render);
        // The handle is laid out before jumpTo so that moveTo and showPage already update it.
        if (scrollHandle != null) {
            scrollHandle.setupLayout(this);
            scrollHandleInLayout = true;
        }
        // jumpTo clamps the page: a defaultPage of 10 on a 4-page document opens page 3.
        jumpTo(defaultPage);
        if (onLoadCompleteListener != null) {
            onLoadCompleteListener.loadComplete(pdfFile.getPagesCount());
        }
    }

    /** Called by PageLoadTask on the UI thread when the document cannot be opened. */
    public void loadError(Throwable t) {
        // State is reset before the listener hears of the failure, so the listener may start a new
        // load at once.
        recycle();
        if (onLoadErrorListener != null) {
            onLoadErrorListener.onError(t);
        } else {
            Log.e(TAG, "load pdf error", t);
        }
    }

    public boolean isRecycled() {
        return recycled;
    }

    /** Stops loading and rendering, frees the bitmaps and closes the document. */
    public void recycle() {
        animationManager.stopAnimation();
        if (decodingTask != null) {
            decodingTask.cancel(true);
            decodingTask = null;
        }
        // pdfFile is cleared before the rendering thread stops, so any part that still arrives
        // fails the identity check in onPartRendered and its bitmap is freed.
        PdfFile file = pdfFile;
        pdfFile = null;
        if (renderingThread != null) {
            // The document is closed on the rendering thread, after any part it is rendering.
            renderingHandler.removeCallbacksAndMessages(null);
            if (file != null) {
                renderingHandler.post(file::dispose);
            }
            // quitSafely lets the messages already queued, including the dispose above, run before
            // the looper ends.
            renderingThread.quitSafely();
            renderingThread = null;
            renderingHandler = null;
        } else if (file != null) {
            // With no rendering thread, nothing can be drawing from the document, so it is closed
            // here.
            file.dispose();
        }
        cacheManager.clearAll();
        if (scrollHandle != null && scrollHandleInLayout) {
            scrollHandle.destroyLayout();
        }
        scrollHandleInLayout = false;
        recycled = true;
        // Position and zoom return to their starting values so the next document opens at page 0
        // and zoom 1.
        currentPage = 0;
        currentXOffset = 0;
        currentYOffset = 0;
        zoom = MIN_ZOOM;
        invalidate();
    }

    public ScrollHandle getScrollHandle() {
        return scrollHandle;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pdfFile == null ? 0 : pdfFile.getPagesCount();
    }

    public float getZoom() {
        return zoom;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    /** The page's size in view px at zoom 1. */
    public SizeF getPageSize(int pageIndex) {
        return pdfFile == null ? new SizeF(0, 0) : pdfFile.getPageSize(pageIndex);
    }

    public boolean isSwipeVertical() {
        return swipeVertical;
    }

    /**
     * These layout answers are fixed in this view rather than set through Configurator.
     */
    public FitPolicy getPageFitPolicy() {
        return FitPolicy.WIDTH;
    }

    public int getSpacingPx() {
        return spacingPx;
    }

    public boolean isAutoSpacingEnabled() {
        return false;
    }

    public boolean isFitEachPage() {
        return false;
    }

    /**
     * Places the document's top left at (offsetX, offsetY), kept so that the document covers the
     * view where it is large enough and is centred where it is smaller. The current page is not
     * changed; loadPageByOffset does that.
     */
    public void moveTo(float offsetX, float offsetY) {
        // Without a document the offsets are stored unclamped.
        if (pdfFile != null) {
            offsetX = clampOffset(offsetX, documentWidth(), getWidth());
            offsetY = clampOffset(offsetY, documentHeight(), getHeight());
        }
        currentXOffset = offsetX;
        currentYOffset = offsetY;
        if (scrollHandleInLayout) {
            scrollHandle.setScroll(getPositionOffset());
        }
        invalidate();
    }

    /**
     * Example: a 1500 px document in a 1000 px view gives offsets from -500 to 0, so 100 becomes 0
     * and -700 becomes -500; a 600 px document gives 200 whatever offset is asked.
     */
    private static float clampOffset(float offset, float documentLength, int viewLength) {
        if (documentLength < viewLength) {
            return (viewLength - documentLength) / 2;
        }
        return Math.max(viewLength - documentLength, Math.min(0, offset));
    }

    private float documentWidth() {
        // Vertical: the widest page times zoom across, the full document length down; horizontal
        // swaps them.
        return swipeVertical ? pdfFile.getMaxPageWidth() * zoom : pdfFile.getDocLen(zoom);
    }

    private float documentHeight() {
        return swipeVertical ? pdfFile.getDocLen(zoom) : pdfFile.getMaxPageHeight() * zoom;
    }

    /** From 0 at the document start to 1 at its end, on the swipe axis. */
    private float getPositionOffset() {
        // Example: document height 3000, view 1000 gives range 2000, so a Y offset of -500 reports
        // 0.25.
        float range = swipeVertical ? documentHeight() - getHeight() : documentWidth() - getWidth();
        if (range <= 0) {
            return 0;
        }
        float offset = swipeVertical ? currentYOffset : currentXOffset;
        return Math.max(0, Math.min(1, -offset / range));
    }

    /**
     * Zooms to zoom, keeping the document point under pivot (view px) where it is.
     */
    public void zoomCenteredTo(float zoom, PointF pivot) {
        // Example: zoom 1 to 2 with pivot x 300 and offset 0 gives offset -300; the document point
        // under the pivot, 300 at zoom 1 and 600 at zoom 2, stays at view x 300. zoom is set first
        // because moveTo clamps against the new document size. Parts are not reloaded here;
        // onScaleEnd does that.
        float dzoom = zoom / this.zoom;
        this.zoom = zoom;
        moveTo(currentXOffset * dzoom + pivot.x * (1 - dzoom), currentYOffset * dzoom + pivot.y * (1 - dzoom));
    }

    /**
     * Makes the page in the middle of the view the current one; the last page once the document
     * is scrolled to its end, and the first at its start.
     */
    public void loadPageByOffset() {
        if (pdfFile == null || pdfFile.getPagesCount() == 0) {
            return;
        }
        float offset = swipeVertical ? currentYOffset : currentXOffset;
        int viewLength = swipeVertical ? getHeight() : getWidth();
        int page;
        // The 1 px margin makes an offset a fraction short of the end still count as the end, so
        // the last page can become current even when shorter than half the view.
        if (offset <= viewLength - pdfFile.getDocLen(zoom) + 1) {
            page = pdfFile.getPagesCount() - 1;
        } else if (offset >= 0) {
            page = 0;
        } else {
            // The view's middle in document coordinates: a 1000 px view at offset -2500 looks up
            // the page at 3000.
            page = pdfFile.getPageAtOffset(viewLength / 2f - offset, zoom);
        }
        // Only a real change runs showPage, so a scroll within one page neither reloads parts nor
        // calls the listener.
        if (page != currentPage) {
            showPage(page);
        }
    }

    /**
     * Called when a fling or zoom settles. Pages swiped horizontally settle centred, one at a
     * time, unless zoomed wider than the view; vertical pages scroll freely.
     */
    public void performPageSnap() {
        loadPageByOffset();
        if (pdfFile == null || swipeVertical || pdfFile.getPagesCount() == 0) {
            return;
        }
        // A page zoomed wider than the view is left where the user put it.
        float pageWidth = pdfFile.getScaledPageSize(currentPage, zoom).getWidth();
        if (pageWidth > getWidth()) {
            return;
        }
        // Example: view 1080, page 900 wide, page starting at 2000 gives target 90 - 2000 = -1910,
        // centring it.
        float target = (getWidth() - pageWidth) / 2 - pdfFile.getPageOffset(currentPage, zoom);
        // Less than 1 px away, no animation is started.
        if (Math.abs(target - currentXOffset) >= 1) {
            animationManager.animateTo(target);
        }
    }

    /**
     * Callers check that pdfFile is set before calling this.
     */
    private void jumpTo(int page) {
        if (pdfFile.getPagesCount() == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pdfFile.getPagesCount() - 1));
        float offset = -pdfFile.getPageOffset(page, zoom);
        if (swipeVertical) {
            // Only the swipe axis moves; moveTo's clamp means a page near the end lands where the
            // document end allows, not at the top.
            moveTo(currentXOffset, offset);
        } else {
            moveTo(offset, currentYOffset);
        }
        // showPage runs even for the current page, so the listener and loadPages fire after a
        // resize too.
        showPage(page);
    }

    private void showPage(int page) {
        currentPage = page;
        loadPages();
        if (scrollHandleInLayout) {
            scrollHandle.setPageNum(page + 1);
        }
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(page, pdfFile.getPagesCount());
        }
    }

    private float pageLeft(int page) {
        // The view position of the page's left edge: its place along the document on the swipe
        // axis, or PdfFile's cross-axis offset when pages run vertically; pageTop is the mirror
        // image.
        return currentXOffset + (swipeVertical ? pdfFile.getSecondaryPageOffset(page, zoom) : pdfFile.getPageOffset(page, zoom));
    }

    private float pageTop(int page) {
        return currentYOffset + (swipeVertical ? pdfFile.getPageOffset(page, zoom) : pdfFile.getSecondaryPageOffset(page, zoom));
    }

    /**
     * Queues the visible parts of the visible pages, and their thumbnails, that PageCache does not
     * hold yet; what it holds becomes active again. Parts queued by earlier calls are dropped, so
     * that parts no longer visible do not push visible ones out of the cache.
     */
    public void loadPages() {
        if (pdfFile == null || renderingHandler == null) {
            return;
        }
        // Parts still queued from earlier calls may no longer be visible and would crowd visible
        // ones out of the cache.
        renderingHandler.removeMessages(MSG_RENDER);
        // A part already being rendered carries the old generation and is dropped when it arrives.
        loadGeneration++;
        // Every active part is deactivated first; reusePage reactivates the ones still needed.
        cacheManager.deactivatePages();
        // Document coordinate of the view's leading edge; the loop covers every page from the one
        // there to the one at the trailing edge.
        float start = -(swipeVertical ? currentYOffset : currentXOffset);
        int viewLength = swipeVertical ? getHeight() : getWidth();
        int last = pdfFile.getPageAtOffset(start + viewLength, zoom);
        for (int page = pdfFile.getPageAtOffset(start, zoom); page <= last; page++) {
            loadPage(page);
        }
        invalidate();
    }

    private void loadPage(int page) {
        SizeF size = pdfFile.getScaledPageSize(page, zoom);
        // A page under 1 px on either side is skipped, since no bitmap can be made for it.
        if (size.getWidth() < 1 || size.getHeight() < 1) {
            return;
        }
        // Whole-page bounds both mark the thumbnail and are the key PageCache looks it up by.
        RectF whole = new RectF(0, 0, 1, 1);
        if (!cacheManager.isCached(page, whole)) {
            SizeF thumbnail = pdfFile.getPageSize(page);
            // From the size at zoom 1, at least 1 px: a 1080 x 1527 page gives a 324 x 458
            // thumbnail, the same at every zoom.
            int width = Math.max(1, Math.round(thumbnail.getWidth() * THUMBNAIL_RATIO));
            int height = Math.max(1, Math.round(thumbnail.getHeight() * THUMBNAIL_RATIO));
            queueRender(page, whole, true, width, height, new Rect(0, 0, width, height), ++cacheOrder);
        }
        // Example: a page 1080 wide gives 5 columns of 216 px, so no part exceeds PART_SIZE.
        int cols = (int) Math.ceil(size.getWidth() / PART_SIZE);
        int rows = (int) Math.ceil(size.getHeight() / PART_SIZE);
        float partWidth = size.getWidth() / cols;
        float partHeight = size.getHeight() / rows;
        float left = pageLeft(page);
        float top = pageTop(page);
        // Example: page left at -500, view 1080, parts 216 wide: 500 / 216 floors to column 2,
        // 1580 / 216 floors to 7 and clamps to 4.
        int firstCol = clampIndex((-left) / partWidth, cols);
        int lastCol = clampIndex((getWidth() - left) / partWidth, cols);
        int firstRow = clampIndex((-top) / partHeight, rows);
        int lastRow = clampIndex((getHeight() - top) / partHeight, rows);
        int pageWidth = Math.round(size.getWidth());
        int pageHeight = Math.round(size.getHeight());
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                RectF bounds = new RectF(col / (float) cols, row / (float) rows,
                        (col + 1) / (float) cols, (row + 1) / (float) rows);
                // The order is taken even for a reused part, so it ranks as freshly needed.
                int order = ++cacheOrder;
                if (!cacheManager.reusePage(page, bounds, order)) {
                    int x = Math.round(bounds.left * size.getWidth());
                    int y = Math.round(bounds.top * size.getHeight());
                    // The whole page is drawn shifted by -x, -y into a part-sized bitmap, so only
                    // this part lands in it: column 2 of a 1080 wide page starts at x 432, giving
                    // left -432 and right 648.
                    queueRender(page, bounds, false, (int) Math.ceil(partWidth), (int) Math.ceil(partHeight),
                            new Rect(-x, -y, pageWidth - x, pageHeight - y), order);
                }
            }
        }
    }

    private static int clampIndex(float index, int count) {
        // Negative indices, for a page edge past the view's start, become 0; indices past the end
        // become count - 1.
        return Math.max(0, Math.min(count - 1, (int) Math.floor(index)));
    }

    private void queueRender(int page, RectF bounds, boolean thumbnail, int width, int height, Rect pageBounds, int order) {
        // pdfFile and loadGeneration are captured now and compared again when the result comes
        // back.
        RenderTask task = new RenderTask(pdfFile, loadGeneration, page, bounds, thumbnail, width, height, pageBounds, order,
                annotationRendering);
        renderingHandler.sendMessage(renderingHandler.obtainMessage(MSG_RENDER, task));
    }

    /** Runs on the rendering thread. */
    private boolean render(Message msg) {
        RenderTask task = (RenderTask) msg.obj;
        try {
            // One new bitmap per part; it is recycled in onPartRendered if the part is stale.
            Bitmap bitmap = Bitmap.createBitmap(task.width, task.height, Bitmap.Config.ARGB_8888);
            task.file.renderPageBitmap(bitmap, task.page, task.pageBounds, task.annotationRendering);
            PagePart part = new PagePart(task.page, bitmap, task.bounds, task.thumbnail, task.cacheOrder);
            // The cache is touched only on the UI thread, never here.
            uiHandler.post(() -> onPartRendered(task, part));
        } catch (Exception e) {
            // The file travels with the error so an error for a closed document can be ignored.
            uiHandler.post(() -> onPartError(task.file, task.page, e));
        }
        // True marks the message as handled.
        return true;
    }

    private void onPartRendered(RenderTask task, PagePart part) {
        // Stale when the document was closed or replaced, or loadPages ran again since the part
        // was queued.
        if (task.file != pdfFile || task.generation != loadGeneration) {
            part.getRenderedBitmap().recycle();
            return;
        }
        // Thumbnails go to the cached list and parts to the active list, matching the two lists
        // onDraw paints.
        if (part.isThumbnail()) {
            cacheManager.addCachedPage(part);
        } else {
            cacheManager.addActivePage(part);
        }
        if (!renderedOnce) {
            renderedOnce = true;
            if (onPageRenderListener != null) {
                onPageRenderListener.onInitiallyRendered(pdfFile.getPagesCount());
            }
        }
        invalidate();
    }

    private void onPartError(PdfFile file, int page, Throwable t) {
        // Errors from a closed or replaced document are ignored.
        if (file != pdfFile) {
            return;
        }
        if (onPageErrorListener != null) {
            onPageErrorListener.onPageError(page, t);
        } else {
            Log.e(TAG, "Cannot open page " + page, t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pdfFile == null) {
            return;
        }
        // The cached list itself serves as the lock while it is iterated.
        synchronized (cacheManager.getCachedPages()) {
            for (PagePart part : cacheManager.getCachedPages()) {
                drawPart(canvas, part);
            }
        }
        // Painted after the thumbnails so sharp parts cover the blurry ones beneath.
        for (PagePart part : cacheManager.getAllPages()) {
            drawPart(canvas, part);
        }
    }

    private void drawPart(Canvas canvas, PagePart part) {
        SizeF size = pdfFile.getScaledPageSize(part.getPage(), zoom);
        RectF bounds = part.getPageRelativeBounds();
        float left = pageLeft(part.getPage());
        float top = pageTop(part.getPage());
        // Bounds are fractions of the page, so a part rendered at another zoom is stretched to the
        // current page size until a new one replaces it.
        RectF target = new RectF(left + bounds.left * size.getWidth(), top + bounds.top * size.getHeight(),
                left + bounds.right * size.getWidth(), top + bounds.bottom * size.getHeight());
        // Parts wholly outside the view are not drawn.
        if (RectF.intersects(target, new RectF(0, 0, getWidth(), getHeight()))) {
            canvas.drawBitmap(part.getRenderedBitmap(), null, target, paint);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // The layout editor preview does not run the animator.
        if (!isInEditMode()) {
            animationManager.computeScroll();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode() || pdfFile == null) {
            return;
        }
        animationManager.stopAnimation();
        // Page sizes are fitted to the new view size, and jumpTo puts the current page back at the
        // start of the view.
        pdfFile.recalculatePageSizes(new Size(w, h));
        jumpTo(currentPage);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || pdfFile == null) {
            // Returning false leaves the touch to views beneath while disabled or empty.
            return false;
        }
        // The scale detector goes first so isInProgress is current when onScroll asks it.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling) {
            scrolling = false;
            // Skipped while ScrollAnimator is busy, for instance when this same UP just started a
            // fling through gestureDetector above.
            if (!animationManager.isBusy()) {
                loadPages();
                hideHandle();
            }
        }
        return true;
    }

    private void hideHandle() {
        if (scrollHandleInLayout) {
            scrollHandle.hideDelayed();
        }
    }

    private class TouchHandler extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling so the finger catches the moving document.
            animationManager.stopFling();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // During a pinch, zoomCenteredTo moves the document, so drag steps are ignored.
            if (scaleGestureDetector.isInProgress()) {
                return false;
            }
            scrolling = true;
            // The distances are the previous position minus the current one, hence the
            // subtraction.
            moveTo(currentXOffset - distanceX, currentYOffset - distanceY);
            // The current page follows the drag live; parts load only when the finger lifts.
            loadPageByOffset();
            if (scrollHandleInLayout) {
                scrollHandle.show();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Limits run from view minus document to 0; Math.min keeps them at 0 when the document
            // is smaller, e.g. 600 px in a 1000 px view pins that axis.
            animationManager.fling((int) currentXOffset, (int) currentYOffset, (int) velocityX, (int) velocityY,
                    (int) Math.min(0, getWidth() - documentWidth()), 0,
                    (int) Math.min(0, getHeight() - documentHeight()), 0);
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (onSignTouchListener != null) {
                onSignTouchListener.onLongPress(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Example: zoom 1.2 goes to 1.75, zoom 2.5 goes back to 1.
            animationManager.animateXY(e.getX(), e.getY(), zoom, zoom < MID_ZOOM ? MID_ZOOM : MIN_ZOOM);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            animationManager.stopAnimation();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: zoom 2.8 with scale factor 1.2 wants 3.36 and is clamped to 3.
            float wanted = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            zoomCenteredTo(wanted, new PointF(detector.getFocusX(), detector.getFocusY()));
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The page at the new zoom is found first, then its parts are loaded at that zoom.
            loadPageByOffset();
            loadPages();
            hideHandle();
        }
    }

    /**
     * Immutable snapshot of a render request, handed from the UI thread to the rendering thread as
     * the message object, so rendering reads no field of the view.
     */
    private static class RenderTask {
        final PdfFile file;
        /**
         * The loadGeneration at queue time; onPartRendered drops the part if it differs.
         */
        final int generation;
        final int page;
        /**
         * The part's place in the page as fractions from 0 to 1.
         */
        final RectF bounds;
        final boolean thumbnail;
        final int width;
        final int height;
        /**
         * Where the whole page falls relative to the bitmap, in px.
         */
        final Rect pageBounds;
        final int cacheOrder;
        final boolean annotationRendering;

        RenderTask(PdfFile file, int generation, int page, RectF bounds, boolean thumbnail, int width, int height,
                   Rect pageBounds, int cacheOrder, boolean annotationRendering) {
            this.file = file;
            this.generation = generation;
            this.page = page;
            this.bounds = bounds;
            this.thumbnail = thumbnail;
            this.width = width;
            this.height = height;
            this.pageBounds = pageBounds;
            this.cacheOrder = cacheOrder;
            this.annotationRendering = annotationRendering;
        }
    }

    /** Options for the next document; load() applies them and opens it. */
    public class Configurator {
        private final DocumentSource documentSource;
        /**
         * Page 0, vertical swipe, antialiasing on, no spacing and no annotations unless set.
         */
        private int defaultPage = 0;
        private ScrollHandle scrollHandle;
        private boolean annotationRendering = false;
        private boolean swipeHorizontal = false;
        private boolean antialiasing = true;
        private int spacing = 0;
        private OnSignTouchListener onSignTouchListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageRenderListener onPageRenderListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageErrorListener onPageErrorListener;
        private OnLoadErrorListener onLoadErrorListener;

        /**
         * Only fromFile creates it, so every Configurator holds a document source.
         */
        private Configurator(DocumentSource documentSource) {
            this.documentSource = documentSource;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        /** Space between pages in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onLongPress(OnSignTouchListener onSignTouchListener) {
            this.onSignTouchListener = onSignTouchListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onRender(OnPageRenderListener onPageRenderListener) {
            this.onPageRenderListener = onPageRenderListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator onError(OnLoadErrorListener onLoadErrorListener) {
            this.onLoadErrorListener = onLoadErrorListener;
            return this;
        }

        /** Recycles the document shown so far and opens this one. */
        public void load() {
            // Recycling first quits the old rendering thread, closes the old document and resets
            // position and zoom before the new options apply.
            recycle();
            PDFView.this.defaultPage = defaultPage;
            PDFView.this.scrollHandle = scrollHandle;
            PDFView.this.annotationRendering = annotationRendering;
            PDFView.this.swipeVertical = !swipeHorizontal;
            paint.setAntiAlias(antialiasing);
            paint.setFilterBitmap(antialiasing);
            // dp to px: 8 dp at density 2.75 gives 22 px.
            PDFView.this.spacingPx = Math.round(spacing * getResources().getDisplayMetrics().density);
            PDFView.this.onSignTouchListener = onSignTouchListener;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            PDFView.this.onPageRenderListener = onPageRenderListener;
            PDFView.this.onLoadCompleteListener = onLoadCompleteListener;
            PDFView.this.onPageErrorListener = onPageErrorListener;
            PDFView.this.onLoadErrorListener = onLoadErrorListener;
            // No password is passed, so only documents that open without one load.
            PDFView.this.load(documentSource, null);
        }
    }
}
