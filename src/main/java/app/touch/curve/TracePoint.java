/*
 * One touch sample with position, contact size, pressure, time, tool type, pointer id and action,
 * all public and mutable. The two-argument constructor leaves the rest at zero, as for computed
 * control points. Samples order by time alone.
 */
package app.touch.curve;

public class TracePoint implements Comparable{
  /*点的绝对位置。*/
  public float positionX;
  public float positionY;
  /*表示手指、笔、橡皮擦等与屏幕接触面的大小*/
  public float size;
  /*手指、笔、鼠标、橡皮擦等在触摸时的压力。*/
  public float pressure;
  /*设置的时间。*/
  public long time;
  /*手指、笔、鼠标、橡皮擦等触摸的类型。*/
  public int toolType;
  /*点ID*/
  public int pointerId;
  /*此次动作 Down/Move/Up/Cancel*/
  public int action;

  public TracePoint() {

  }

  public TracePoint(float x, float y) {
    positionX = x;
    positionY = y;
  }

  public TracePoint(float x, float y, float size, float pressure,
                    long time, int type, int pointerId, int action) {
    positionX = x;
    positionY = y;
    this.size = size;
    this.pressure = pressure;
    this.time = time;
    this.toolType = type;
    this.pointerId = pointerId;
    this.action = action;
  }

  @Override
  public int compareTo(Object otherPoint) {
    // The argument is cast without a check, so any other type throws ClassCastException;
    // Long.compare avoids the overflow that subtracting times could cause.
    long otherTime = ((TracePoint) otherPoint).time;
    return Long.compare(time, otherTime);
  }

  @Override
  public String toString() {
    return "[TracePoint x=" + positionX + " y=" + positionY + " size=" + size
                + " pressure=" + pressure + " time=" + time + " toolType="
                + toolType + " id=" + pointerId
                + " action=" + action + "]";
  }
}
