package app.touch.curve;

/**
 * Two Bezier control points for the segment between the two middle points of the ring, from
 * CurveRenderer.computeControlPoints, which the renderer and TraceExporter both use; first is used
 * as control1, second as control2.
 */
public class CurvePair {
    public TracePoint first;
    public TracePoint second;
    public CurvePair(TracePoint a, TracePoint b) {
        first = a;
        second = b;
    }
}
