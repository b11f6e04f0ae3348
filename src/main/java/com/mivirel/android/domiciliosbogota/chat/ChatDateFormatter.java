package com.mivirel.android.domiciliosbogota.chat;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChatDateFormatter {

    /**
     * The server sends the hour on the 24-hour clock (HH), so 12 is noon and 15 is 3 pm.
     */
    public static Date parseDate(String dateString) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
    }

    public static String formatTime(Date date) {
        // Example: 3:05 PM becomes 3:05pm after dropping the space and lowercasing.
        String formatTime = new SimpleDateFormat("h:mm a").format(date).replace(" ", "").toLowerCase();
        // Whole local days between the message and today, so Saturday to Sunday gives 1 and the
        // same weekday a week earlier gives 7.
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        long diffDays = (now + zone.getOffset(now)) / DateUtils.DAY_IN_MILLIS - (date.getTime() + zone.getOffset(date.getTime())) / DateUtils.DAY_IN_MILLIS;
        if (diffDays == 1) {
            formatTime = "ayer " + formatTime;
        } else if (diffDays > 1) {
            formatTime = new SimpleDateFormat("dd-MM-yy h:mm a").format(date);
        }
        return formatTime;
    }
}
