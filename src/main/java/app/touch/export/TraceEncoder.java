/*
 * Flattens stroke groups into one text line: a header "width,height,axis", then for each stroke a
 * parenthesised run of "x,y,pressure,time;" entries. Times are offsets from the first point of the
 * first group. A stroke opens at a group whose first point is ACTION_DOWN and closes after a group
 * whose first point is ACTION_UP, so groups between strokes are dropped. Null or empty input gives
 * an empty string.
 */
package app.touch.export;

import android.view.MotionEvent;

import app.touch.curve.TracePoint;

import java.util.ArrayList;

public class TraceEncoder {
    public static String encode(int width,int height,String axis,ArrayList<ArrayList<TracePoint>> totalTraces){
        if(totalTraces==null||totalTraces.size()==0||totalTraces.get(0).size()==0){
            return "";
        }
        StringBuilder builder=new StringBuilder();
        builder.append(width).append(",")
                .append(height).append(",")
                .append(axis);
        long baseTime=totalTraces.get(0).get(0).time;
        /*从按下的一组开始记录，直到抬起的一组结束*/
        boolean hasDown=false;
        for(ArrayList<TracePoint> traces:totalTraces){
            // Only a group's first point is checked, and groups before the first down are skipped.
            if(traces.get(0).action==MotionEvent.ACTION_DOWN&&!hasDown){
                builder.append("(");
                hasDown=true;
            }
            if(hasDown){
                for(TracePoint tracePoint:traces){
                    builder.append(tracePoint.positionX).append(",")
                            .append(tracePoint.positionY).append(",")
                            .append(tracePoint.pressure).append(",")
                            .append(tracePoint.time-baseTime).append(";");
                }

                // The up group's points are written before the ")", so the lift point belongs to
                // the stroke.
                if(traces.get(0).action==MotionEvent.ACTION_UP&&hasDown){
                    builder.append(")");
                    hasDown=false;
                }
            }

        }
        return builder.toString();
    }

    public static String encode(int width,int height,ArrayList<ArrayList<TracePoint>> totalTraces){
        return encode(width,height,"2048",totalTraces);
    }
}
