package app.net.client;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class ApiClientTest {

    @Test
    public void datesAreWrittenOnThe24HourClock() {
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2024, Calendar.MARCH, 5, 15, 4, 5);
        assertEquals("\"2024-03-05 15:04:05\"", ApiClient.gson.toJson(afternoon.getTime()));
    }
}
