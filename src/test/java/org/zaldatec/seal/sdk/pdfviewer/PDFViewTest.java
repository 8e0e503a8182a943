/*
 * Exercises PDFView under Robolectric with a three-page PDF written by iText. It covers loading
 * and page layout, a load error, scrolling with page-cache eviction, zooming and long presses.
 * setUp lays the view out at 1000 by 1500 px, and load() records every callback into events, which
 * the tests compare as an ordered list. Rendering finishes asynchronously, so waitFor alternates
 * sleeping with draining the main looper. The touch helpers stamp MotionEvents with the field
 * time, which they advance themselves, so gesture timing never depends on the real clock.
 */
package org.zaldatec.seal.sdk.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.pdf.view.PageCache;
import app.sdk.pdf.core.view.config.CacheConfig;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.zaldatec.seal.sdk.pdfviewer.model.PagePart;
import org.zaldatec.seal.sdk.pdfviewer.scroll.DefaultScrollHandle;

@RunWith(RobolectricTestRunner.class)
public class PDFViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Saves the static limit so tearDown can restore it; one test lowers it, and the static would
     * otherwise carry into later tests.
     */
    private final int cacheSize = CacheConfig.Limits.CACHE_SIZE;
    private Activity activity;
    private PDFView pdfView;
    private final List<String> events = new ArrayList<>();
    private final List<MotionEvent> longPresses = new ArrayList<>();
    private Throwable error;
    private long time;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pdfView = new PDFView(activity, null);
        activity.setContentView(pdfView, new ViewGroup.LayoutParams(1000, 1500));
        // Runs the pending layout so the view has its 1000 px width before loading; the page sizes
        // below are scaled to that width.
        shadowOf(Looper.getMainLooper()).idle();
        time = SystemClock.uptimeMillis();
    }

    @After
    public void tearDown() {
        CacheConfig.Limits.CACHE_SIZE = cacheSize;
        pdfView.recycle();
    }

    /** A4, A5 and A4 pages: at 1000 px wide they are 1415, 1000 and 1415 px tall. */
    private File pdf() throws Exception {
        File file = tmp.newFile("doc.pdf");
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (Rectangle size : new Rectangle[]{PageSize.A4, PageSize.A5, PageSize.A4}) {
            document.setPageSize(size);
            document.newPage();
            document.add(new Paragraph("page"));
        }
        document.close();
        return file;
    }

    /** Configured as the signing screen does. */
    private void load(File file) {
        pdfView.fromFile(file)
                .defaultPage(0)
                .scrollHandle(new DefaultScrollHandle(activity))
                .enableAnnotationRendering(true)
                .swipeHorizontal(false)
                .enableAntialiasing(true)
                .spacing(10)
                .onLongPress(longPresses::add)
                .onPageChange((page, count) -> events.add("page " + page + "/" + count))
                .onRender(count -> events.add("render " + count))
                .onLoad(count -> events.add("load " + count))
                .onPageError((page, t) -> events.add("page error " + page))
                .onError(t -> error = t)
                .load();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 rounds of 10 ms, about 5 seconds; sleeping lets background rendering
        // progress, and idling delivers what it posts to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void loadAndRender() throws Exception {
        load(pdf());
        // The render callback reports the page count, so this waits for the render of all three
        // pages.
        waitFor(() -> events.contains("render 3"));
    }

    private PageCache cache() {
        // Reads the private cacheManager field by reflection, so renaming that field breaks these
        // tests.
        return ReflectionHelpers.getField(pdfView, "cacheManager");
    }

    private void touch(int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        pdfView.dispatchTouchEvent(event);
        // Events come from the MotionEvent pool, so each one is recycled once it has been
        // dispatched.
        event.recycle();
    }

    /** Drags slowly from y0 to y1 and holds still before lifting, so that it does not fling. */
    private void drag(float y0, float y1) {
        long down = time;
        touch(MotionEvent.ACTION_DOWN, 500, y0, down);
        for (int i = 1; i <= 10; i++) {
            time += 20;
            touch(MotionEvent.ACTION_MOVE, 500, y0 + (y1 - y0) * i / 10, down);
        }
        // The last move repeats y1 300 ms after the previous one, so the velocity measured at lift
        // is near zero.
        time += 300;
        touch(MotionEvent.ACTION_MOVE, 500, y1, down);
        touch(MotionEvent.ACTION_UP, 500, y1, down);
    }

    private void doubleTap(float x, float y) {
        for (int i = 0; i < 2; i++) {
            long down = time;
            touch(MotionEvent.ACTION_DOWN, x, y, down);
            // Each tap is held for 50 ms, and the second starts 100 ms after the first ends, which
            // keeps them within the double-tap timing.
            time += 50;
            touch(MotionEvent.ACTION_UP, x, y, down);
            time += 100;
        }
    }

    @Test
    public void loadsAndLaysOutPagesInViewPixels() throws Exception {
        loadAndRender();

        assertEquals(List.of("page 0/3", "load 3", "render 3"), events);
        assertEquals(3, pdfView.getPageCount());
        assertEquals(0, pdfView.getCurrentPage());
        assertEquals(1000, pdfView.getPageSize(0).getWidth(), 0.01);
        // A4 is 595 by 842 pt, so at 1000 px wide its height is 842 × 1000 / 595 ≈ 1415.13 px.
        assertEquals(842 * 1000f / 595, pdfView.getPageSize(0).getHeight(), 0.01);
        // The A5 page (420 by 595 pt) keeps the same 1000/595 scale rather than filling the width:
        // it is about 705.9 by 1000 px.
        assertEquals(420 * 1000f / 595, pdfView.getPageSize(1).getWidth(), 0.01);
        assertEquals(1000, pdfView.getPageSize(1).getHeight(), 0.01);
        assertFalse(pdfView.isRecycled());
        assertFalse(cache().getAllPages().isEmpty());
    }

    @Test
    public void fileThatIsNotPdfIsAnError() throws Exception {
        File file = tmp.newFile("doc.pdf");
        Files.write(file.toPath(), "not a pdf".getBytes());
        load(file);
        waitFor(() -> error != null);

        // A file that cannot be opened fires only onError: there are no page, load or render
        // events, and the view ends recycled with no pages.
        assertTrue(events.isEmpty());
        assertTrue(pdfView.isRecycled());
        assertEquals(0, pdfView.getPageCount());
    }

    @Test
    public void scrollingChangesPageAndCacheDropsLeastRecentParts() throws Exception {
        // Lowers the limit to 30 parts so that showing the last page must evict other parts.
        CacheConfig.Limits.CACHE_SIZE = 30;
        loadAndRender();
        waitFor(() -> cache().getAllPages().size() == 27);
        List<Bitmap> firstPage = new ArrayList<>();
        for (PagePart part : cache().getAllPages()) {
            if (part.getPage() == 0) {
                firstPage.add(part.getRenderedBitmap());
            }
        }

        // Two upward drags of 1400 px each pass page 1 on the way to page 2, which gives two
        // page-change events.
        drag(1400, 0);
        drag(1400, 0);

        assertEquals(2, pdfView.getCurrentPage());
        assertEquals(List.of("page 0/3", "load 3", "render 3", "page 1/3", "page 2/3"), events);
        // Scrolling stops at the document's end. The content height is 1415.13 + 1000 + 1415.13 +
        // 2 gaps of 10 = 3850.25 px, so the lowest offset is 1500 − 3850.25 = −2350.25, which is
        // short of the 2800 px dragged.
        assertEquals(1500 - pdfView.getPageSize(0).getHeight() * 2 - 1000 - 20, pdfView.getCurrentYOffset(), 0.1);
        // Once 24 parts of page 2 are cached, the cache is full at 30 and holds no part of page 0,
        // and the page-0 bitmaps saved earlier must all have been recycled.
        waitFor(() -> cache().getAllPages().stream().filter(p -> p.getPage() == 2).count() == 24);
        assertEquals(30, cache().getAllPages().size());
        assertTrue(cache().getAllPages().stream().noneMatch(p -> p.getPage() == 0));
        assertTrue(firstPage.stream().allMatch(Bitmap::isRecycled));
    }

    @Test
    public void zoomsByCallAndDoubleTapButNotWhileDisabled() throws Exception {
        loadAndRender();

        doubleTap(500, 750);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(PDFView.MID_ZOOM, pdfView.getZoom(), 0.001);
        // Zooming about the tapped point keeps that point fixed. From x = o + x·zoom, the offset
        // is o = 500·(1 − MID_ZOOM), and y works the same way with 750.
        assertEquals(500 * (1 - PDFView.MID_ZOOM), pdfView.getCurrentXOffset(), 0.1);
        assertEquals(750 * (1 - PDFView.MID_ZOOM), pdfView.getCurrentYOffset(), 0.1);

        // Centring on (0, 0) scales the existing offsets by the zoom ratio, 3 / MID_ZOOM.
        pdfView.zoomCenteredTo(3f, new PointF(0, 0));
        assertEquals(3f, pdfView.getZoom(), 0.001);
        assertEquals(750 * (1 - PDFView.MID_ZOOM) * 3 / PDFView.MID_ZOOM, pdfView.getCurrentYOffset(), 0.1);

        // While the view is disabled, drags and double taps must leave the zoom and both offsets
        // unchanged.
        pdfView.setEnabled(false);
        float x = pdfView.getCurrentXOffset();
        float y = pdfView.getCurrentYOffset();
        drag(1400, 0);
        doubleTap(500, 750);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(3f, pdfView.getZoom(), 0.001);
        assertEquals(x, pdfView.getCurrentXOffset(), 0.001);
        assertEquals(y, pdfView.getCurrentYOffset(), 0.001);
    }

    @Test
    public void longPressCallsTheSignTouchListener() throws Exception {
        loadAndRender();

        touch(MotionEvent.ACTION_DOWN, 300, 400, time);
        // Holding down for a second with no up lets the long press fire; the listener receives the
        // event in the view's own coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, longPresses.size());
        MotionEvent event = longPresses.get(0);
        assertNotNull(event);
        assertEquals(300, event.getX(), 0.001);
        assertEquals(400, event.getY(), 0.001);
    }
}
