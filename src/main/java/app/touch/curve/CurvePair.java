package app.touch.curve;

/**
 * Control points from TraceExporter.computeControlPoints; first is used as control1, second as
 * control2.
 */
public class CurvePair {
    public TracePoint first;
    public TracePoint second;
    public CurvePair(TracePoint a, TracePoint b) {
        first = a;
        second = b;
    }
}
