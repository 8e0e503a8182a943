/*
 * Renders a pen stroke as cubic Bezier segments drawn as dots. Points are pushed into a four-slot
 * PointRing. Once it is full, draw derives the segment between the two middle points with
 * computeControlPoints and samples it about once per pixel of estimated length. Each sample is
 * drawn with a width interpolated from start to end pressure, times strokeScale. The color is
 * taken once from ColorState.pendingColor at construction, else black, and strokeScale starts at 5
 * dp in pixels. TraceExporter reuses bezier and computeControlPoints, so exported strokes follow
 * the same curve.
 */
package app.touch.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import app.touch.ColorState;

/*待渲染的曲线缓存，管理起点~终点，控制点2个，四个点定义一个贝塞尔曲线，
* 一条完整笔迹可以通过多个曲线函数连接而成，分别渲染*/
public class CurveRenderer {
  public Context context;
  public PointRing points = new PointRing();
  public TracePoint startPoint;
  public TracePoint control1;
  public TracePoint control2;
  public TracePoint endPoint;
  /**
   * Pixels per unit of pressure: a sample's width is its interpolated pressure times this value.
   */
  public float strokeScale;
  public int color;
  public CurveRenderer(Context context) {
    super();
    this.context = context;
    strokeScale = dpToPx(5f);
    String newColor = "000000";
    if (!TextUtils.isEmpty(ColorState.pendingColor)) {
        newColor = ColorState.pendingColor;
        ColorState.pendingColor = "";
    }

    // Color.parseColor throws IllegalArgumentException for text it cannot parse as a color, so a
    // malformed pending value makes the constructor throw.
    color = Color.parseColor("#" + newColor);
  }
  /* B(t) = (1-t)^3 * P0
         + 3*(1-t)^2 * t * P1
         + 3*(1-t) * t^2 * P2
         + t^3 * P3 */
  public static double bezier(float normal, float p0, float p1, float p2, float p3) {
    double t = normal;
    double invert = 1.0 - t;
    // At t=0 this returns p0 and at t=1 it returns p3; at t=0.5 the four weights are 1/8, 3/8, 3/8
    // and 1/8.
    return p0 * invert * invert * invert
                + p1 * 3.0 * invert * invert * t
                + p2 * 3.0 * invert * t * t
                + p3 * normal * normal * normal;
  }

  /**
   * Multiplies by the screen density and rounds to the nearest pixel, e.g. 5 dp at density 2.0
   * gives 10.
   */
  public final int dpToPx(float dp) {
    float scale = context.getResources().getDisplayMetrics().density;
    return Math.round(dp * scale);
  }
  /**
   * trace1 and trace2 bound the segment, while trace0 and trace3 only steer its tangents. Each
   * control point is a segment end shifted by the offset from a length-weighted point to the
   * middle chord's midpoint. Example with (0,0),(1,0),(2,0),(3,0): the midpoints are 0.5, 1.5 and
   * 2.5, and k1=k2=0.5. That gives m1=1 and m2=2, so both control points land at (1.5,0).
   */
  public static CurvePair computeControlPoints(TracePoint trace0, TracePoint trace1,
                                             TracePoint trace2, TracePoint trace3) {
    float x1 = trace0.positionX;
    float y1 = trace0.positionY;
    float x2 = trace1.positionX;
    float y2 = trace1.positionY;
    float x3 = trace2.positionX;
    float y3 = trace2.positionY;
    float x4 = trace3.positionX;
    float y4 = trace3.positionY;
    float a = 1.0f;

    float midPoint1X = (x1 + x2) / 2.0f;
    float midPoint1Y = (y1 + y2) / 2.0f;
    float midPoint2X = (x2 + x3) / 2.0f;
    float midPoint2Y = (y2 + y3) / 2.0f;
    float midPoint3X = (x3 + x4) / 2.0f;
    float midPoint3Y = (y3 + y4) / 2.0f;
    float len1 = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    float len2 = (float) Math.sqrt((x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2));
    float len3 = (float) Math.sqrt((x4 - x3) * (x4 - x3) + (y4 - y3) * (y4 - y3));
    float k1 = len1 / (len1 + len2);
    float k2 = len2 / (len2 + len3);

    // k is NaN when two neighbouring chords both have zero length (0/0), as with three equal
    // points; 0 then places m at the earlier midpoint.
    if (Float.isNaN(k1)) {
      k1 = 0.0f;
    }

    if (Float.isNaN(k2)) {
      k2 = 0.0f;
    }

    float m1X = midPoint1X + (midPoint2X - midPoint1X) * k1;
    float m1Y = midPoint1Y + (midPoint2Y - midPoint1Y) * k1;
    float m2X = midPoint2X + (midPoint3X - midPoint2X) * k2;
    float m2Y = midPoint2Y + (midPoint3Y - midPoint2Y) * k2;
    // With a=1 this reduces to midPoint2 plus the segment end minus m.
    float ctrl1X = m1X + (midPoint2X - m1X) * a + x2 - m1X;
    float ctrl1Y = m1Y + (midPoint2Y - m1Y) * a + y2 - m1Y;
    float ctrl2X = m2X + (midPoint2X - m2X) * a + x3 - m2X;
    float ctrl2Y = m2Y + (midPoint2Y - m2Y) * a + y3 - m2Y;
    return new CurvePair(new TracePoint(ctrl1X, ctrl1Y),
      new TracePoint(ctrl2X, ctrl2Y));

  }

  public void clear() {
    points.reset();
  }

  public void addPoint(TracePoint point) {
    points.push(point);
  }

  public final boolean isFull() {
    return points.isFull();
  }

  public void draw(Canvas canvas, Paint paint) {
    // Fewer than four points since construction or clear draw nothing, so a stroke's first segment
    // appears only after its fourth point.
    if (!isFull()) {
      return;
    }
    updateSegment();
    float originalStrokeWidth = paint.getStrokeWidth();
    int originalColor = paint.getColor();
    paint.setColor(color);
    double length = curveLength();
    float startPressure = startPoint.pressure;
    float pressureDelta = startPressure - endPoint.pressure;
    // One dot per whole pixel of estimated length, at least one. The loop stops before t=1, so the
    // end point is drawn as the next segment's start. A length of 12.7 gives 12 dots at t=0, 1/12
    // … 11/12.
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
      // Width falls linearly from start to end pressure: start 0.8, end 0.4 and scale 10 give 8 at
      // t=0 and 6 at t=0.5.
      float width = (startPressure - normal * pressureDelta) * strokeScale;
      paint.setStrokeWidth(width);
      canvas.drawPoint(x, y, paint);
    }
    // The caller's paint width and color are restored, so a shared Paint is left as it was.
    paint.setStrokeWidth(originalStrokeWidth);
    paint.setColor(originalColor);
  }

  public void setColor(String color) {
    // Null or empty keeps the current color; any other value is read as hex without '#'.
    if(TextUtils.isEmpty(color))return;
    this.color = Color.parseColor("#" + color);
  }

  /**
   * The drawn segment runs from the second-oldest to the second-newest point; the newest point
   * only shapes control2, so drawing trails input by one point.
   */
  public final void updateSegment() {
    CurvePair controlPoints = computeControlPoints(points.getOldest(), points.getBeforePrevious(),
            points.getPrevious(), points.getLatest());

    startPoint = points.getBeforePrevious();
    control1 = controlPoints.first;
    control2 = controlPoints.second;
    endPoint = points.getPrevious();
  }
  /*半径缩放因子*/
  public void setStrokeScale(float dp) {
    strokeScale = dpToPx(dp);
  }
  /*返回半径缩放因子*/
  public float getStrokeScale() {
    return strokeScale;
  }

  /**
   * Estimates arc length with 10 chords between 11 samples; the first sample only seeds ax/ay. It
   * reads the segment fields, so updateSegment must run first.
   */
  public final float curveLength() {
    float length = 0.0f;
    double segments = 10;
    double ax = 0.0;
    double ay = 0.0;
    double bx, by;
    for (int i = 0; i <= segments; i++) {
      float t = i / (float) segments;
      bx = bezier(t, startPoint.positionX, control1.positionX, control2.positionX, endPoint.positionX);
      by = bezier(t, startPoint.positionY, control1.positionY, control2.positionY, endPoint.positionY);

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
}
