/*
 * Turns recorded stroke groups into SVG markup or a flat XML point list. toSvg pushes each point
 * into a four-point PointRing. Once the ring is full, writeCurve derives the middle segment with
 * CurveRenderer.computeControlPoints and samples it like the on-screen renderer. It joins
 * consecutive samples of equal width into polyline paths that endPath writes as path elements. The
 * working state lives in static fields shared between these methods and across calls, so
 * overlapping toSvg calls would mix their paths. toXml reads none of that state except canvasSize.
 */
package app.touch.export;

import app.touch.curve.CurvePair;
import app.touch.curve.CurveRenderer;
import app.touch.curve.PointRing;
import app.touch.curve.TracePoint;

import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * description:笔迹导出工具
 */
public class TraceExporter {
    /**
     * Static state shared by every call. toSvg sets pendingDown, updateControlPoints writes the
     * four curve points, and writeCurve reads them and keeps lastPoint and lastWidth from one
     * segment to the next.
     */
    public static boolean pendingDown=false;

    /**
     * Width of the open path; a sample of any other width closes it, and the 0 set after a down
     * lets the next nonzero width open a path.
     */
    public static float lastWidth = 0;

    /**
     * "x,y" of the previous sample, used as the M start of the next path so consecutive paths join
     * without a gap.
     */
    public static String lastPoint=null;

    /** Points of the path being written: "M x,y L x,y …"; null when none is open. */
    public static StringBuilder svgPath;

    /**
     * Written by toXml as the value of the xmlns:xsi attribute.
     */
    public static String canvasSize="1227,574";

    public static TracePoint startPoint;
    public static TracePoint control1;
    public static TracePoint control2;
    public static TracePoint endPoint;

    /**
     * Ten-chord length estimate of the static segment, computed as in CurveRenderer.curveLength;
     * updateControlPoints must have run first.
     */
    public static float curveLength() {
        float length = 0.0f;
        double segments = 10;
        double ax = 0.0;
        double ay = 0.0;
        double bx, by;
        for (int i = 0; i <= segments; i++) {
            float t = i / (float) segments;
            bx = CurveRenderer.bezier(t, startPoint.positionX, control1.positionX, control2.positionX, endPoint.positionX);
            by = CurveRenderer.bezier(t, startPoint.positionY, control1.positionY, control2.positionY, endPoint.positionY);

            if (i > 0) {
                double xDiff = bx - ax;
                double yDiff = by - ay;
                length = (float) (length + Math.sqrt((xDiff * xDiff + yDiff * yDiff)));
            }
            ax = bx;
            ay = by;
        }
        return length;
    }

    /**
     * The segment spans the ring's second-oldest to second-newest point; the newest point only
     * steers control2.
     */
    public static void updateControlPoints(PointRing points) {
        CurvePair controlPoints = CurveRenderer.computeControlPoints(points.getOldest(), points.getBeforePrevious(),
                points.getPrevious(), points.getLatest());

        startPoint = points.getBeforePrevious();
        control1 = controlPoints.first;
        control2 = controlPoints.second;
        endPoint = points.getPrevious();
    }

    public static void setCanvasSize(float width,float height){
        // Floats print with a decimal part, e.g. 1227 by 574 becomes "1227.0,574.0".
        canvasSize=width+","+height;
    }

    /**
     * ACTION_DOWN restarts the ring, so a new stroke is not curved onto the previous stroke's points.
     * Any exception is printed and null is returned.
     */
    public static String toSvg(int viewWidth,int viewHeight,ArrayList<ArrayList<TracePoint>> traces){
        XmlSerializer serializer=Xml.newSerializer();
        StringWriter writer=new StringWriter();
        try{
            serializer.setOutput(writer);
            serializer.startDocument(null,false);
            serializer.startTag(null,"svg");
            serializer.attribute(null,"width",String.valueOf(viewWidth));
            serializer.attribute(null,"height",String.valueOf(viewHeight));
            serializer.attribute(null,"version","1.1");
            serializer.attribute(null,"xmlns","http://www.w3.org/2000/svg");
            // Each call gets a fresh ring and svgPath is cleared, but pendingDown, lastPoint and
            // lastWidth keep whatever the previous call left.
            PointRing ring=new PointRing();
            svgPath=null;
            for (ArrayList<TracePoint> tracePoints:traces){
                for(TracePoint tracePoint:tracePoints){
                    // pendingDown stays set through writeCurve's early returns until the ring
                    // holds four points.
                    if(tracePoint.action==MotionEvent.ACTION_DOWN){
                        // Because the ring restarts, a stroke needs four points before anything is
                        // written. Its first and last segments are never sampled, and a stroke of
                        // three points or fewer yields no path.
                        ring.reset();
                        Log.e("Orin", "ACTION_DOWN");
                        pendingDown=true;
                    }
                    ring.push(tracePoint);
                    writeCurve(ring,serializer);
                }
            }
            // Writes the path still open after the last sample.
            endPath(serializer);
            serializer.endTag(null,"svg");
            serializer.flush();
            writer.flush();
            return writer.toString();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                writer.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // Reached only when an exception was caught; the writer is closed either way.
        return null;
    }

    /**
     * Writes one Ps element per group, with act taken from the group's first point; an empty group
     * makes get(0) throw, which is caught and gives null.
     */
    public static String toXml(ArrayList<ArrayList<TracePoint>> traces){
        XmlSerializer serializer=Xml.newSerializer();
        StringWriter writer=new StringWriter();
        try{
            serializer.setOutput(writer);
            serializer.startDocument("utf-8",true);
            serializer.startTag(null,"ArrayOfPS");
            serializer.attribute(null,"xmlns:xsi",canvasSize);
            serializer.attribute(null,"xmlns:xsd","http://www.w3.org/2001/XMLSchema");
            for(ArrayList<TracePoint> tracePoints : traces){
                serializer.startTag(null,"Ps");
                serializer.attribute(null,"act",String.valueOf(tracePoints.get(0).action));
                serializer.startTag(null,"parameters");
                for(TracePoint tracePoint:tracePoints){
                    serializer.startTag(null,"pif");
                    serializer.attribute(null,"x",String.valueOf(tracePoint.positionX));
                    serializer.attribute(null,"y",String.valueOf(tracePoint.positionY));
                    serializer.attribute(null,"p",String.valueOf(tracePoint.pressure));
                    serializer.attribute(null,"t",String.valueOf(tracePoint.time));
                    serializer.attribute(null,"i",String.valueOf(tracePoint.pointerId));
                    serializer.endTag(null,"pif");
                }
                serializer.endTag(null,"parameters");
                serializer.endTag(null,"Ps");
            }
            serializer.endTag(null,"ArrayOfPS");
            serializer.flush();
            writer.flush();
            return writer.toString();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }finally {
            try{
                writer.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Samples the static segment the same way CurveRenderer.draw does, but the width it reads is
     * not scaled by strokeScale.
     */
    public static void writeCurve(PointRing ring,XmlSerializer serializer) throws IOException {
        // Does nothing until the ring holds four points.
        if(!ring.isFull())return;
        updateControlPoints(ring);
        double length = curveLength();
        float startPressure = startPoint.pressure;
        float pressureDelta = startPressure - endPoint.pressure;
        // One sample per whole unit of length, at least one; t=1 is skipped and becomes the next
        // segment's first sample.
        float segments = (float) Math.floor(length);
        if (segments == 0) segments = 1;
        for (int i = 0; i < segments; i++) {
            float normal = i / segments;
            float normal2 = normal * normal;
            float normal3 = normal * normal * normal;
            float invert = 1 - normal;
            float invert2 = invert * invert;
            float invert3 = invert * invert * invert;
            float x = invert3 * startPoint.positionX
                    + 3 * invert2 * normal * control1.positionX
                    + 3 * invert * normal2 * control2.positionX
                    + normal3 * endPoint.positionX;
            float y = invert3 * startPoint.positionY
                    + 3 * invert2 * normal * control1.positionY
                    + 3 * invert * normal2 * control2.positionY
                    + normal3 * endPoint.positionY;
            float pressure = startPressure - normal * pressureDelta;
            // The first sample after a down is only remembered. Any path from the previous stroke
            // is written, and lastWidth is zeroed so the next sample starts a fresh path from this
            // point.
            if(pendingDown){
                /*起笔阶段单独迹点*/
                lastPoint=x+ "," + y;
                Log.e("Orin", "Down============================ [ "+lastPoint+" p:"+pressure+" ]");
                pendingDown=false;
                endPath(serializer);
                lastWidth=0f;
            }else {
                /*记录直线点*/
                float width=pressure*5;
                String thePoint=x+ "," + y;

                // A width change writes the current path and opens a new one at lastPoint. With
                // pressure falling from 0.8 to 0.4 over four samples, the widths 4.0, 3.5, 3.0 and
                // 2.5 all differ, so each sample yields a two-point path "M prev L this".
                if (lastWidth != width) {
                    Log.e("Orin", "path ============================> start");
                    Log.e("Orin", "================ [ " + lastPoint + " p:" + width + " ]");
                    endPath(serializer);
                    lastWidth=width;
                    svgPath=new StringBuilder("M").append(lastPoint);
                }

                Log.e("Orin", "================ [ " + thePoint + " p:" + width + " ]");
                // svgPath is null when no path has opened yet, such as zero pressure right after a
                // down, where width equals the reset lastWidth; such samples only move lastPoint.
                if (svgPath != null) svgPath.append(" L").append(thePoint);
                lastPoint=thePoint;

                // Logging only; when widths match, the path stays open into the next segment.
                if(i==segments-1){
                    Log.e("Orin", "path ============================> end");
                }
            }
        }

        Log.e("Orin", "xy ============================> ");
    }

    /** Writes the open path, if any, as one black line of its width. */
    public static void endPath(XmlSerializer serializer) throws IOException {
        if (svgPath == null) return;
        serializer.startTag(null, "path");
        serializer.attribute(null, "d", svgPath.toString());
        serializer.attribute(null, "fill", "none");
        serializer.attribute(null, "stroke", "#000000");
        serializer.attribute(null, "stroke-width", String.valueOf(lastWidth));
        serializer.attribute(null, "stroke-linecap", "round");
        serializer.endTag(null, "path");
        // Cleared so the same path is never written twice, e.g. again by toSvg's closing endPath.
        svgPath = null;
    }
}
