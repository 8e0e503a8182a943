/*
 * Four-slot ring of TracePoints: push moves head forward and overwrites the oldest slot, getters
 * read slots relative to head, and isFull holds once four points have been pushed since creation
 * or reset.
 */
package app.touch.curve;

public class PointRing {
  public TracePoint[] points = new TracePoint[4];
  public int head = -1;
  public int count = 0;

  public PointRing() {
  }

  public void reset() {
    head = 0;
    count = 0;
  }

  public void push(TracePoint point) {
    head = head < 3 ? head + 1 : 0;
    count = count < 4 ? count + 1 : 4;
    points[head] = point;
  }

  public TracePoint getOldest() {
    return points[(head + 1) % 4];
  }

  public TracePoint getLatest() {
    return points[head];
  }

  public TracePoint getBeforePrevious() {
    return points[(head + 2) % 4];
  }

  public TracePoint getPrevious() {
    return points[(head + 3) % 4];
  }

  public boolean isFull() {
    return count == 4;
  }
}
