package com.obletor.app.courier.kuriersystem.src;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ApplicationConfig {

    /**
     * Calendar.DAY_OF_WEEK values of the days the location sync runs on.
     */
    public static List<Integer> workdaylist = Arrays.asList(
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY);

    /**
     * Base address of the courier server for the sync and upload calls, set with the system
     * property courier.server.
     */
    public static String serverUrl() {
        return System.getProperty("courier.server", "http://127.0.0.1:8089/");
    }
}
