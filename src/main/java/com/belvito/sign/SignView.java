/*
 * Records a handwritten signature: touch events become TracePoint lists that a CurveRenderer draws
 * into an offscreen bitmap, which onDraw paints over optional label text. onTouchEvent filters
 * input, forwards each raw event to weakly held mirror views, and then handleTouch turns DOWN,
 * MOVE and UP/CANCEL into traces, grows a dirty bounding box and invalidates only the touched
 * area. The bitmap is created lazily in onDraw, so touches are ignored until the first draw, and
 * reset drops it so the next draw builds a fresh one. Each view owns a background HandlerThread
 * whose ExportHandler writes the cropped PNG, the XML or the SVG to a file and reports the outcome
 * to SaveBitmapListener.
 */
package com.belvito.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.touch.TouchListener;
import app.touch.curve.CurveRenderer;
import app.touch.curve.TracePoint;
import app.touch.export.TraceEncoder;
import app.touch.export.TraceExporter;

/**
 * Also a TouchListener, so another SignView can feed it events through onTouch.
 */
public class SignView extends View implements TouchListener {
    private static final String TAG = "SignView";
    /**
     * Values for drawType, chosen in onDraw; the default of -1 matches none of them, so no label
     * text is drawn until setType or setMarker is called.
     */
    private static final int TYPE_LEFT = 0;
    private static final int TYPE_FLAG_TOP = 1;
    private static final int TYPE_FLAG_BOTTOM = 2;

    public static boolean isCloseStylus;
    /**
     * Shift of the marker text in TYPE_LEFT placement: X is subtracted from the centre and Y is
     * added.
     */
    public int markerOffsetX;
    public int markerOffsetY;
    /**
     * Offsets for the TYPE_LEFT time text, where X is added and Y subtracted; both setProf and
     * setTime write them, so the last call wins.
     */
    public int profOffsetX;
    public int profOffsetY;
    public SignListener signListener;
    public SaveBitmapListener saveBitmapListener;
    /** Takes the export messages: what 0 PNG, 1 XML or 2 SVG, obj the file path. */
    public ExportHandler exportHandler;
    public Bitmap bitmap;
    public Canvas canvas;
    public CurveRenderer strokeTracker;
    public String markerText;
    public String timeText = "";
    public String profText = "";
    public String workspaceText = "";
    public boolean isSpecialDisplay = false; // 启用铅笔的平板型号
    /**
     * Mirror views fed by onTouchEvent. Weak references let a mirror be collected, and cleared
     * entries are pruned during dispatch.
     */
    public ArrayList<WeakReference<TouchListener>> pointListeners = new ArrayList<>();
    /**
     * True on a view registered as a mirror with inside set; drawPoint then rescales incoming
     * coordinates to this bitmap.
     */
    public boolean syncInside = false;
    /**
     * Cleared by setSyncInside and never set back here, so a mirror only draws what its source
     * forwards.
     */
    public boolean touchEnabled = true;
    public Paint strokePaint = new Paint();
    public Paint textPaint = new Paint();
    /**
     * Dirty box in bitmap pixels covering every drawn point plus the stroke scale. ensureBitmap
     * and reset start it inverted (min at the view size, max at 0), so the first point sets all
     * four edges.
     */
    public int minX = 0;
    public int minY = 0;
    public int maxX = 0;
    public int maxY = 0;
    /**
     * Size captured when the bitmap is created; a later view size change takes effect only after
     * reset drops the bitmap.
     */
    public int bitmapWidth = 0;
    public int bitmapHeight = 0;
    public int backgroundColor = 0;
    public String lineColor = "";
    /**
     * Each entry holds the points of one handled event, not of a whole stroke: a MOVE adds its
     * historical and current points as one list, and a pen-up adds two single-point lists.
     */
    public ArrayList<ArrayList<TracePoint>> traces = new ArrayList<>();
    public boolean locked = false;
    /**
     * Chooses between markerText and the timeText, profText and workspaceText labels in onDraw.
     */
    public boolean timeMode = false;
    public int drawType = -1;
    /**
     * True between strokes and after the point has left the bitmap area. A MOVE while it is true
     * only looks for re-entry, and an UP while it is true is ignored.
     */
    public boolean penUp = true;
    /** Set when the export thread has been quit because the view left its window. */
    public boolean exportQuit = false;

    public SignView(Context context) {
        super(context);
        init();
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static void setIsCloseStylus(boolean isClose) {
        isCloseStylus = isClose;
    }

    /**
     * Duplicates are not checked, so registering a view twice delivers each event to it twice.
     */
    private void addPointListener(TouchListener listener) {
        WeakReference<TouchListener> wr = new WeakReference<>(listener);
        pointListeners.add(wr);
    }

    /**
     * Disables the view's own touch handling whatever the flag, so it draws only forwarded events.
     */
    private void setSyncInside(boolean state) {
        syncInside = state;
        touchEnabled = false;
    }

    /**
     * Reads only the pointer at the given index and stamps it with the event time and the unmasked
     * action, so an UP point carries ACTION_UP.
     */
    public final TracePoint toTracePoint(MotionEvent event, int index) {
        int pointerId = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);
        float size = event.getSize(index);
        float pressure = event.getPressure(index);
        long time = event.getEventTime();
        int toolType = event.getToolType(index);
        int action = event.getAction();

        return new TracePoint(x, y, size, pressure, time,toolType,pointerId,action);
    }

    /**
     * Position, size, pressure and time come from history sample pos, while tool type and action
     * are those of the current event.
     */
    public final TracePoint toHistoricalTracePoint(MotionEvent event, int index, int pos) {
        int pointerId = event.getPointerId(index);
        float x = event.getHistoricalX(index, pos);
        float y = event.getHistoricalY(index, pos);
        float size = event.getHistoricalSize(index, pos);
        float pressure = event.getHistoricalPressure(index, pos);
        long time = event.getHistoricalEventTime(pos);
        int toolType = event.getToolType(index);
        int action = event.getAction();

        return new TracePoint(x, y, size, pressure, time,toolType,pointerId,action);
    }

    /**
     * Returns null when there are no traces. Otherwise it returns a bitmap of either the whole
     * area or the dirty box, whose width and height are maxX - minX and maxY - minY.
     */
    public Bitmap createBitmap(boolean full) {
        if (traces.size()==0) {
            return null;
        }
        if (full) {
           return  Bitmap.createBitmap(bitmap,0,0,bitmapWidth,bitmapHeight);
        } else {
            return Bitmap.createBitmap(bitmap, minX, minY, (maxX - minX), (maxY - minY));
        }
    }

    /**
     * reset also clears the renderer and traces and drops the bitmap, so the next draw starts
     * blank.
     */
    public void clear() {
        strokeTracker.clear();
        traces.clear();
        reset();
    }

    /**
     * With syncInside set, coordinates are scaled from the source view size to this bitmap: a
     * 1000x500 source and a 500x250 bitmap give a scale of 0.5, so (400, 200) becomes (200, 100).
     * p is changed in place, so the stored trace keeps the scaled values. The renderer then draws
     * onto the bitmap canvas, which must already exist.
     */
    public final void drawPoint(int width, int height, TracePoint p) {
        if (syncInside){
            float scaleX=(float) (bitmapWidth)/width;
            float scaleY=(float) (bitmapHeight)/height;
            p.positionX=p.positionX*scaleX;
            p.positionY=p.positionY*scaleY;
        }
        strokeTracker.addPoint(p);
        strokeTracker.draw(canvas, strokePaint);

    }

    @Override
    public void onTouch(int width, int height, MotionEvent event) {
        // Like onTouchEvent, a mirror takes no points until its bitmap exists.
        if (bitmap == null) {
            return;
        }
        // width and height are the source bitmap size; drawPoint uses them only when syncInside is
        // set.
        handleTouch(width, height, event);
    }

    /**
     * Grows the box by the stroke scale around p, clamped to the view. With a scale of 5, a point
     * at (3, 100) gives left -2, so minX drops to 0; the comparisons use the unclamped edge.
     */
    public final void updateBounds(TracePoint p) {
        int left = (int) (p.positionX - strokeTracker.getStrokeScale());
        int top = (int) (p.positionY - strokeTracker.getStrokeScale());
        int right = (int) (p.positionX + strokeTracker.getStrokeScale());
        int bottom = (int) (p.positionY + strokeTracker.getStrokeScale());
        if (minX > left)
            minX = left <= 0 ? 0 : left;
        if (minY > top)
            minY = top <= 0 ? 0 : top;
        if (maxX < right)
            maxX = right >= getWidth() ? getWidth() : right;
        if (maxY < bottom)
            maxY = bottom >= getHeight() ? getHeight() : bottom;
    }

    /**
     * invalidate leads to onDraw, where ensureBitmap builds a new bitmap. The box is reset to
     * inverted from the current view size, so the next point defines it afresh.
     */
    public final void reset() {
        bitmap=null;
        strokeTracker.clear();
        traces.clear();
        invalidate();
        minX = getWidth();
        minY = getHeight();
        maxX = 0;
        maxY = 0;
    }

    /**
     * Redraws only a square reaching the stroke scale out from p on each side, instead of the
     * whole view.
     */
    public final void invalidatePoint(TracePoint p) {
        float scale = strokeTracker.getStrokeScale();
        invalidate(
                (int) (p.positionX - scale),
                (int) (p.positionY - scale),
                (int) (p.positionX + scale),
                (int) (p.positionY + scale));
    }

    /**
     * Only pointer index 0 is read. Returns true for every handled action, and for any other
     * action unless it equals ACTION_POINTER_DOWN.
     */
    public final boolean handleTouch(int width, int height, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each DOWN starts a fresh stroke in the renderer and a new trace list, and fires
            // onSignStart.
            penUp = false;
            if (signListener != null){
                signListener.onSignStart();
            }
            strokeTracker.clear();
            TracePoint p = toTracePoint(event, 0);
            drawPoint(width, height, p);
            updateBounds(p);
            invalidatePoint(p);
            ArrayList<TracePoint> trace = new ArrayList<>();
            trace.add(p);
            traces.add(trace);
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The pen left the bitmap earlier, so nothing is drawn until a point falls inside it
            // again. That point is marked ACTION_DOWN to open a new stroke without calling
            // onSignStart.
            if (penUp) {
                TracePoint p = toTracePoint(event, 0);
                Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                if (rect.contains((int) p.positionX, (int) p.positionY)) {
                    penUp = false;
                    strokeTracker.clear();
                    p = toTracePoint(event, 0);
                    p.action = MotionEvent.ACTION_DOWN;
                    drawPoint(width, height, p);
                    updateBounds(p);
                    invalidatePoint(p);
                    ArrayList<TracePoint> trace = new ArrayList<>();
                    trace.add(p);
                    traces.add(trace);
                }
                return true;
            }
            // Batched history samples are drawn in order before the current point, so fast moves
            // keep every sample; all of them go into one trace list.
            ArrayList<TracePoint> trace = new ArrayList<>();
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                TracePoint p = toHistoricalTracePoint(event, 0, i);
                drawPoint(width, height, p);
                updateBounds(p);
                invalidatePoint(p);
                trace.add(p);
            }
            TracePoint p = toTracePoint(event, 0);
            drawPoint(width, height, p);
            updateBounds(p);
            invalidatePoint(p);
            trace.add(p);

            traces.add(trace);

            // The check uses the point after drawPoint, so on a mirror with syncInside it is in
            // this bitmap's scale.
            Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
            if (!rect.contains((int) p.positionX, (int) p.positionY)) {
                // 超出记录范围
                // 重置所有点为记录范围边的最后一个有效点
                // 然后抬笔, 软件可在笔锋上发挥想象空间
                // 以区别超限后的抬笔
                trace = new ArrayList<>();
                // Two single-point traces marked ACTION_UP close the stroke, the same closing pair
                // that a real UP adds.
                p = toTracePoint(event, 0);
                p.action = MotionEvent.ACTION_UP;
                smoothPoint(p);
                drawPoint(width, height, p);
                updateBounds(p);
                trace.add(p);
                traces.add(trace);
                invalidatePoint(p);

                trace = new ArrayList<>();
                p = toTracePoint(event, 0);
                p.action = MotionEvent.ACTION_UP;

                smoothPoint(p);
                drawPoint(width, height, p);
                updateBounds(p);
                trace.add(p);
                traces.add(trace);
                // With penUp set, the later UP is ignored, so onSignEnd is not called for a stroke
                // that ended by leaving the area.
                penUp = true;
            }

            return true;
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            // The stroke already ended by leaving the area, or no stroke was started.
            if (penUp) {
                return true;
            }
            penUp = true;

            // The lift point is stored as two single-point traces, each passed through smoothPoint
            // against the trace before it.
            ArrayList<TracePoint> trace = new ArrayList<>();
            TracePoint p = toTracePoint(event, 0);
            smoothPoint(p);
            drawPoint(width, height, p);
            updateBounds(p);
            trace.add(p);

            traces.add(trace);
            invalidatePoint(p);

            trace = new ArrayList<>();
            p = toTracePoint(event, 0);
            smoothPoint(p);
            drawPoint(width, height, p);
            updateBounds(p);
            trace.add(p);
            traces.add(trace);
            if (signListener!=null){
                signListener.onSignEnd();
            }
            return true;
        }
        return action != MotionEvent.ACTION_POINTER_DOWN;
    }

    /**
     * Called from onDraw, so the bitmap exists only after the first draw and takes the view size
     * at that moment; it is filled with backgroundColor and the box starts inverted.
     */
    public final void ensureBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);
            minX = getWidth();
            minY = getHeight();
            maxX = 0;
            maxY = 0;
            bitmapWidth = getWidth();
            bitmapHeight = getHeight();
        }
    }

    /**
     * 间隔超过100ms，且与上一点横向相同、纵向相差64像素时，将该点拉回上一点
     */
    public final void smoothPoint(TracePoint p) {
        // With no traces there is no earlier point to compare.
        if (traces.size() == 0) {
            return;
        }
        ArrayList<TracePoint> last = traces.get(traces.size() - 1);
        TracePoint lp = last.get(last.size() - 1);
        // Offsets are truncated to int. A last point at (120.4, 200.7) at 1000 ms and a new one at
        // (120.9, 264.9) at 1150 ms give offX 0, offY 64 and a gap of 150 ms, so the new point
        // takes y 200.7, time 1000 and the last pressure, and keeps its x.
        int offX = (int) (p.positionX - lp.positionX);
        int offY = (int) (p.positionY - lp.positionY);
        if (offX == 0 && offY == 64) {
            if (p.time - lp.time > 100) {
                p.positionY = lp.positionY;
                p.time = lp.time;
                p.pressure = lp.pressure;
            }
        }
    }

    /**
     * Every constructor runs this, so each view starts its own export thread at construction.
     */
    public final void init() {
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextSize(30);

        strokeTracker = new CurveRenderer(getContext());
        // lineColor still holds its initial empty string here; setLineColor passes later colors to
        // the renderer.
        strokeTracker.setColor(lineColor);

        startExportThread();
        // Turns on the stylus-only check in onTouchEvent when the build's display id starts with
        // this prefix.
        isSpecialDisplay = Build.DISPLAY.startsWith("YGTMKAND");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view reattached after a detach gets a new thread because the old looper was quit; the
        // first attach keeps the thread from init.
        if (exportQuit) {
            exportQuit = false;
            startExportThread();
        }
    }

    /**
     * ExportHandler runs on this thread's looper, so exports and their listener callbacks run off
     * the UI thread; the handler holds the view weakly.
     */
    private void startExportThread() {
        HandlerThread t = new HandlerThread(TAG);
        t.start();
        exportHandler = new ExportHandler(t.getLooper(), this);
    }

    /** Ends the export thread once queued exports are done; attaching again starts a new one. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        exportHandler.getLooper().quitSafely();
        exportQuit = true;
    }

    /**
     * Cropped to the dirty box; this is what the PNG export writes.
     */
    public Bitmap getBitmap() {
        return createBitmap(false);
    }

    public int getBitmapBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Inverted, with min beyond max, until a point is drawn after reset or after the bitmap is
     * created.
     */
    public Rect getBitmapRect() {
        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * Uses the full view size as the canvas, unlike getXML.
     */
    public String getSVG() {
        return traces.isEmpty() ? null : TraceExporter.toSvg(getWidth(), getHeight(), traces);
    }

    /**
     * Returns the live list, so a caller's changes affect later drawing state and exports.
     */
    public ArrayList<ArrayList<TracePoint>> getTraces() {
        return traces;
    }

    /**
     * Encodes against the full view size; returns null when nothing is drawn.
     */
    public String getVector() {
        if (traces.isEmpty()) {
            return null;
        }
        return TraceEncoder.encode(getWidth(), getHeight(), traces);
    }

    public String getXML() {
        if (traces.isEmpty()) {
            return null;
        }
        // The XML canvas size comes from the far edges of the dirty box plus one, not from the
        // view size, and it is set before toXml is called.
        TraceExporter.setCanvasSize(maxX + 1, maxY + 1);
        return TraceExporter.toXml(traces);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

            //文字显示
        if (drawType == TYPE_LEFT) {
            // Integer division happens before the conversion to float: a width of 401 gives cx
            // 200.
            float cx = getWidth() / 2;
            float cy = getHeight() / 2;
                if (!timeMode) {
                    canvas.drawText(markerText, cx-markerOffsetX, cy + markerOffsetY, textPaint);

                } else {
                    // The time text sits 100 pixels left of centre before profOffsetX is added.
                    canvas.drawText(timeText, cx+profOffsetX-100, cy-profOffsetY, textPaint);
                }

        } else if (drawType == TYPE_FLAG_TOP || drawType == TYPE_FLAG_BOTTOM) {
            int height = getHeight();
            int cy = height / 2;

                if (!timeMode) {
                    // textPaint centres text, so these labels are centred on x = 50.
                    canvas.drawText(markerText, 50, cy + 50, textPaint);

                } else {
                    canvas.drawText(profText, 50, cy + 50, textPaint);
                    canvas.drawText(workspaceText, 50, cy + 35, textPaint);
                }

        }

        // Creating the bitmap here is what enables touch input, because onTouchEvent refuses
        // events while bitmap is null.
        ensureBitmap();

        canvas.drawBitmap(bitmap,0,0,strokePaint);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the tool type of pointer 0 is checked.
        int toolType=event.getToolType(0);

        // On matching displays, non-stylus input is refused unless isCloseStylus, which is shared
        // by all instances, is set.
        if(isSpecialDisplay&&toolType!=MotionEvent.TOOL_TYPE_STYLUS&&!isCloseStylus){
            return false;
        }
        if (locked) {
            return false;
        }
        if (bitmap == null) {
            return  false;
        }
        if (!touchEnabled){
            return false;
        }

        if (!pointListeners.isEmpty()) {
            // Walks backwards so that removing a cleared reference does not skip the next entry.
            // Mirrors get the raw event and this bitmap's size before this view handles it.
            for (int i = pointListeners.size() - 1; i >= 0; i--) {
                TouchListener l = pointListeners.get(i).get();
                if (l != null) {
                    l.onTouch(bitmapWidth, bitmapHeight, event);
                } else {
                    pointListeners.remove(i);
                }
            }
        }
        // The 0,0 size is read only when syncInside is set, and setSyncInside also clears
        // touchEnabled, so a view reaching this line never scales.
        return handleTouch(0,0,event);
    }

    public void setBitmapBackgroundColor(int color) {
        // drawColor paints over the existing canvas, so an opaque color covers strokes already
        // drawn. Before the bitmap exists only the field is set, and ensureBitmap uses it later.
        this.backgroundColor = color;
        Canvas c = this.canvas;
        if (c != null) {
            c.drawColor(color);
        }
    }

    public void setLineColor(String color) {
        // A null or empty color is ignored, and the previous color stays.
        if (TextUtils.isEmpty(color)) {
            return;
        }
        this.lineColor = color;
        CurveRenderer tracker = this.strokeTracker;
        if (tracker != null) {
            tracker.setColor(color);
        }
    }

    public void setMarker(String marker) {
        // Switches to marker text in TYPE_LEFT placement with no offset.
        timeMode = false;
        setType(TYPE_LEFT);
        setMarker(marker, 0, 0);
    }

    public void setMarker(String marker, int offsetX, int offsetY) {
        this.markerText = marker;
        markerOffsetX = offsetX;
        markerOffsetY = offsetY;
    }

    /**
     * The stroke scale also pads the dirty box and each invalidated square.
     */
    public void setMaxWidth(float maxWidth) {
        strokeTracker.setStrokeScale(maxWidth);
    }

    public void  setOnRecoveryListener(RecoveryListener listener){

    }

    /**
     * Callbacks arrive on the export thread with type 0, 1 or 2.
     */
    public void setOnSaveBitmapListener(SaveBitmapListener listener) {
        saveBitmapListener = listener;
    }

    public void  setOnSignListener(SignListener listener){
        this.signListener=listener;
    }

    /**
     * The offsets go into profOffsetX and profOffsetY, which onDraw uses only for the TYPE_LEFT
     * time text; setTime writes the same fields.
     */
    public void setProf(String prof, String workspace, boolean timeMode, int offsetX, int offsetY) {
        this.profText = prof;
        this.workspaceText = workspace;
        this.timeMode = timeMode;
        Log.i(TAG, "setProf: " + this.profText);
        profOffsetX = offsetX;
        profOffsetY = offsetY;
    }

    /**
     * Makes view a mirror of this one: every event this view accepts is forwarded to it. With
     * inside true, its points are scaled from this bitmap's size to its own.
     */
    public void setSyncView(SignView view, boolean inside) {
        addPointListener(view);
        view.setSyncInside(inside);
    }

    public void setTime(String time, boolean timeMode, int offsetX, int offsetY) {
        this.timeText = time;
        this.timeMode = timeMode;
        profOffsetX = offsetX;
        profOffsetY = offsetY;
    }

    /**
     * 0 places labels around the centre, and 1 or 2 place them at x = 50 below the vertical
     * middle; any other value draws no label.
     */
    public void setType(int type) {
        drawType = type;
    }

    public void setWorkspace(String workspace, boolean timeMode, int offsetX, int offsetY) {
        this.workspaceText = workspace;
        this.timeMode = timeMode;
        Log.i(TAG, "setWorkspace: " + this.workspaceText);
    }

    /** 在后台线程中将签名导出为 PNG、XML 或 SVG 文件 */
    public static class ExportHandler extends Handler {
        /**
         * Held weakly, so a queued message does not keep a detached view alive; once the view is
         * collected, handleMessage returns without reporting.
         */
        public WeakReference<SignView> viewRef;

        public ExportHandler(Looper looper, SignView view) {
            super(looper);
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SignView v = viewRef.get();
            if (v == null) {
                return;
            }
            // msg.what picks the format and msg.obj must be a String path. Any exception,
            // including a wrong obj type, is caught and reported as OnSaveFailed with the same
            // code.
            switch (msg.what) {
                case 0:
                    FileOutputStream out = null;
                    ByteArrayOutputStream imagebyte = null;
                    Bitmap b = null;
                    try {
                        b = v.getBitmap();
                        // null means there are no traces, so the failure is reported before any
                        // file is opened.
                        if (b == null) {
                            if (v.saveBitmapListener != null) {
                                v.saveBitmapListener.OnSaveFailed(0);
                            }
                            return;
                        }
                        out = new FileOutputStream(new File((String) msg.obj));
                        imagebyte = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 is ignored.
                        b.compress(Bitmap.CompressFormat.PNG, 100, imagebyte);
                        byte[] buf = imagebyte.toByteArray();
                        if (buf != null) {
                            out.write(buf);
                        }
                        if (v.saveBitmapListener != null) {
                            v.saveBitmapListener.OnSaveSucceeded(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (v.saveBitmapListener != null) {
                            v.saveBitmapListener.OnSaveFailed(0);
                        }
                    } finally {
                        // Each stream closes in its own try, so a failure on one still lets the
                        // other close.
                        try {
                            if (null != imagebyte) {
                                imagebyte.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (null != out) {
                                out.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    out = null;
                    try {
                        String xml = v.getXML();
                        // null means there are no traces, so the failure is reported before any
                        // file is created.
                        if (xml == null) {
                            if (v.saveBitmapListener != null) {
                                v.saveBitmapListener.OnSaveFailed(1);
                            }
                            return;
                        }
                        out = new FileOutputStream(new File((String) msg.obj));
                        // getBytes encodes with the platform default charset.
                        out.write(xml.getBytes());
                        if (v.saveBitmapListener != null) {
                            v.saveBitmapListener.OnSaveSucceeded(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (v.saveBitmapListener != null) {
                            v.saveBitmapListener.OnSaveFailed(1);
                        }
                    } finally {
                        try {
                            if (null != out) {
                                out.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    out = null;
                    try {
                        String svg = v.getSVG();
                        // As with XML, having no traces fails before any file is created.
                        if (svg == null) {
                            if (v.saveBitmapListener != null) {
                                v.saveBitmapListener.OnSaveFailed(2);
                            }
                            return;
                        }
                        out = new FileOutputStream(new File((String) msg.obj));
                        out.write(svg.getBytes());
                        if (v.saveBitmapListener != null) {
                            v.saveBitmapListener.OnSaveSucceeded(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (v.saveBitmapListener != null) {
                            v.saveBitmapListener.OnSaveFailed(2);
                        }
                    } finally {
                        try {
                            if (null != out) {
                                out.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * type is the export code, 0 for PNG, 1 for XML and 2 for SVG; both methods are called on the
     * export thread.
     */
    public interface SaveBitmapListener {
        void OnSaveFailed(int type);
        void OnSaveSucceeded(int type);
    }

    /**
     * onSignStart fires on each DOWN, and onSignEnd on an UP or CANCEL while a stroke is in
     * progress. Leaving the area or re-entering it fires neither.
     */
    public interface SignListener {
        void onSignStart();
        void onSignEnd();
    }

    public interface RecoveryListener {}
}
