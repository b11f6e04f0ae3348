package com.mivirel.android.domiciliosbogota.chat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatDateFormatter {

    /**
     * The pattern uses hh, a 12-hour field with no AM/PM marker, so afternoon times such as 15
     * cannot be read as 3 pm.
     */
    public static Date parseDate(String dateString) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return simpleDateFormat.parse(dateString);
    }

    public static String formatTime(Date date) {
        // Example: 3:05 PM becomes 3:05pm after dropping the space and lowercasing.
        String formatTime = new SimpleDateFormat("h:mm a").format(date).replace(" ", "").toLowerCase();
        // getDay returns the day of the week, so the difference wraps at week boundaries: Monday
        // minus Sunday gives 1, but Sunday minus Saturday gives -6 and keeps the bare time.
        int diffDays = new Date().getDay() - date.getDay();
        if (diffDays == 1) {
            formatTime = "ayer " + formatTime;
        } else if (diffDays > 1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yy h:mm a");
            formatTime = simpleDateFormat.format(date);
        }
        return formatTime;
    }
}
