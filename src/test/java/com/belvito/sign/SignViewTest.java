/*
 * Tests SignView, a signature pad, by feeding it synthetic touch strokes on a 400 by 200 layout
 * with native graphics. The tests check the cropped bitmap, its rectangle, the vector string, and
 * the PNG, XML and SVG files written by its export handler. The pad must be drawn once before
 * strokes land: the mirror test shows that a view never drawn keeps no bitmap. Export work is
 * queued as messages on exportHandler and runs only when the test idles that handler's looper.
 */
package com.belvito.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import app.touch.curve.CurvePair;
import app.touch.curve.CurveRenderer;
import app.touch.curve.TracePoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignViewTest {
    private SignView pad;

    @Before
    public void layOut() {
        pad = new SignView(RuntimeEnvironment.getApplication());
        pad.measure(400, 200);
        pad.layout(0, 0, 400, 200);
        pad.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
    }

    /** A horizontal stroke at y = 100 from x = 50 to 300, 50 px a step. */
    private void stroke() {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Each event is 10 ms after the last, so the vector records times 0 to 50; this form
            // of obtain gives a pressure of 1.0.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], 50 + 50 * i, 100, 0);
            assertTrue(pad.onTouchEvent(e));
            e.recycle();
        }
    }

    @Test
    public void strokeIsDrawnInTheLineColourWithinItsRect() {
        pad.setLineColor("FF0000");
        stroke();

        Rect rect = pad.getBitmapRect();
        Bitmap sign = pad.getBitmap();
        // The stroke's span from 50 to 300 at y = 100 grows by 5 on each side, so the rectangle is
        // (45, 95, 305, 105) and the bitmap is 260 pixels wide.
        assertEquals(new Rect(45, 95, 305, 105), rect);
        assertEquals(rect.width(), sign.getWidth());
        // Pixels are read relative to the rectangle: the stroke's midpoint x = 175 is red, while 4
        // pixels below it is still transparent.
        assertEquals(Color.RED, sign.getPixel(175 - rect.left, 100 - rect.top));
        assertEquals(0, sign.getPixel(175 - rect.left, 104 - rect.top));

        pad.clear();
        // clear leaves no bitmap, so the pad is drawn again before the next stroke.
        pad.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        pad.setMaxWidth(10);
        stroke();
        rect = pad.getBitmapRect();
        // With a maximum width of 10 the margin becomes 10, giving (40, 90, 310, 110), and y = 104
        // now falls inside the red stroke.
        assertEquals(new Rect(40, 90, 310, 110), rect);
        assertEquals(Color.RED, pad.getBitmap().getPixel(175 - rect.left, 104 - rect.top));
    }

    @Test
    public void clearLeavesNoSignature() {
        stroke();
        pad.clear();

        assertNull(pad.getBitmap());
        assertNull(pad.getVector());
    }

    @Test
    public void exportsAreComputedFromTheDrawnPoints() throws Exception {
        stroke();

        String vector = pad.getVector();
        // The string starts with the view size and 2048, then lists each point as x, y, pressure
        // and milliseconds since the stroke began.
        assertEquals("400,200,2048(50.0,100.0,1.0,0;100.0,100.0,1.0,10;150.0,100.0,1.0,20;"
                + "200.0,100.0,1.0,30;250.0,100.0,1.0,40;300.0,100.0,1.0,50;)", vector);

        List<Integer> saved = new ArrayList<>();
        pad.setOnSaveBitmapListener(new SignView.SaveBitmapListener() {
            @Override public void OnSaveFailed(int type) { saved.add(-1); }
            @Override public void OnSaveSucceeded(int type) { saved.add(type); }
        });
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String[] names = {"sign.png", "sign.xml", "sign.svg"};
        for (int type = 0; type < 3; type++) {
            // The message's what picks the format (0 PNG, 1 XML, 2 SVG), and obj is the target
            // path.
            pad.exportHandler.obtainMessage(type, new File(dir, names[type]).getPath()).sendToTarget();
        }
        // Idling the handler's looper runs the three queued exports in order.
        shadowOf(pad.exportHandler.getLooper()).idle();
        assertEquals(List.of(0, 1, 2), saved);

        byte[] pngBytes = java.nio.file.Files.readAllBytes(new File(dir, "sign.png").toPath());
        Bitmap png = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
        assertEquals(260, png.getWidth());
        String xml = read(new File(dir, "sign.xml"));
        assertTrue(xml, xml.contains("xmlns:xsi=\"306.0,106.0\""));
        assertTrue(xml, xml.contains("<Ps act=\"0\"><parameters><pif x=\"50.0\" y=\"100.0\" p=\"1.0\""));
        String svg = read(new File(dir, "sign.svg"));
        assertTrue(svg, svg.contains("<svg width=\"400\" height=\"200\""));
        // The SVG path starts at the second point (100, 100), not at the touch-down point.
        assertTrue(svg, svg.contains("<path d=\"M100.0,100.0 L"));
        assertTrue(svg, svg.contains("stroke-width=\"5.0\""));
    }

    @Test
    public void controlPointsFollowUnevenSpacing() {
        // Points at x = 0, 1, 2 and 6 leave gaps of 1, 1 and 4; the second control point is
        // expected at x = 1.5.
        CurvePair c = CurveRenderer.computeControlPoints(new TracePoint(0, 0),
                new TracePoint(1, 0), new TracePoint(2, 0), new TracePoint(6, 0));

        assertEquals(1.5f, c.second.positionX, 1e-6f);
    }

    @Test
    public void aMirrorDrawsForwardedStrokesOnlyOnItsCurrentBitmap() {
        SignView mirror = new SignView(RuntimeEnvironment.getApplication());
        mirror.measure(400, 200);
        mirror.layout(0, 0, 400, 200);
        mirror.setLineColor("FF0000");
        // Strokes on pad are now forwarded to mirror.
        pad.setSyncView(mirror, false);
        stroke();
        // mirror was laid out but never drawn, so forwarded strokes leave it without a bitmap.
        assertNull(mirror.getBitmap());

        mirror.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        // clear drops the bitmap the draw just made, so the next stroke again leaves nothing.
        mirror.clear();
        stroke();
        assertNull(mirror.getBitmap());

        mirror.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        stroke();
        Rect rect = mirror.getBitmapRect();
        // After a fresh draw, the forwarded stroke shows in mirror's own line colour.
        assertEquals(Color.RED, mirror.getBitmap().getPixel(175 - rect.left, 100 - rect.top));
    }

    @Test
    public void timeModeWithoutATimeStillDraws() {
        pad.setMarker("x");
        pad.setProf("p", "w", true, 0, 0);
        pad.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        pad.setType(1); // TYPE_FLAG_TOP
        pad.setTime("t", true, 0, 0);
        // The test passes as long as this draw, with time mode on and no time set, throws nothing.
        pad.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theExportThreadEndsWithTheWindowAndStartsAgainWithIt() {
        // Attaching the pad to a real activity window starts its export thread.
        FrameLayout root = Robolectric.buildActivity(Activity.class).setup().get().findViewById(android.R.id.content);
        pad = new SignView(root.getContext());
        root.addView(pad);
        SignView.ExportHandler first = pad.exportHandler;
        root.removeView(pad);
        // sendEmptyMessage returns false once the handler's looper has quit, which removing the
        // view causes.
        assertFalse(first.sendEmptyMessage(9));

        root.addView(pad);
        List<Integer> saved = new ArrayList<>();
        pad.setOnSaveBitmapListener(new SignView.SaveBitmapListener() {
            @Override public void OnSaveFailed(int type) { saved.add(-1); }
            @Override public void OnSaveSucceeded(int type) { saved.add(type); }
        });
        // The re-added view has a working handler again, shown by the XML export reaching the
        // listener.
        pad.exportHandler.obtainMessage(1, new File(root.getContext().getFilesDir(), "sign.xml").getPath()).sendToTarget();
        shadowOf(pad.exportHandler.getLooper()).idle();
        assertEquals(List.of(-1), saved); // handled: nothing drawn, so the XML export fails
    }

    private static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
