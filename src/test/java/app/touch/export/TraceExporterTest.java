package app.touch.export;

import static org.junit.Assert.assertTrue;

import app.touch.curve.TracePoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceExporterTest {

    @Test
    public void toXmlWritesEveryPointOfEveryStroke() {
        ArrayList<ArrayList<TracePoint>> traces = new ArrayList<>();
        traces.add(new ArrayList<>(Arrays.asList(
                new TracePoint(10f, 20f, 1f, 0.5f, 100L, 1, 0, 0),
                new TracePoint(30f, 40f, 1f, 0.75f, 110L, 1, 0, 1))));
        TraceExporter.setCanvasSize(800, 600);

        String xml = TraceExporter.toXml(traces);

        assertTrue(xml, xml.contains("xmlns:xsi=\"800.0,600.0\""));
        assertTrue(xml, xml.contains("<Ps act=\"0\"><parameters>"));
        assertTrue(xml, xml.contains("<pif x=\"10.0\" y=\"20.0\" p=\"0.5\" t=\"100\" i=\"0\" />"));
        assertTrue(xml, xml.contains("<pif x=\"30.0\" y=\"40.0\" p=\"0.75\" t=\"110\" i=\"0\" />"));
    }
}
