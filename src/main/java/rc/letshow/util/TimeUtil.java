/*
 * Formats a time in seconds as month-day through one shared SimpleDateFormat; zero or negative
 * input gives an empty string.
 */
package rc.letshow.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    private static SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
    
    public static String formatTime(long time) {
        String formatTime = "";
        if (time > 0) {
            // Multiplied by 1000 because Date takes milliseconds.
            formatTime = formatter.format(new Date(time * 1000));
        }
        
        return formatTime;
    }
}
