/*
 * Wraps a Date as a UTC timestamp with text forms, treating the epoch instant as empty. parse
 * reads the fixed-position layout that toString writes, so stored strings round-trip to the
 * millisecond. An empty or null string maps to epoch zero, which both formatters turn back into an
 * empty string.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Timestamp {
    private Date date;

    /**
     * Produces the epoch-zero value that prints as an empty string.
     */
    public static Timestamp empty() {
        Timestamp emptyTimestamp = new Timestamp();
        emptyTimestamp.parse("");
        return emptyTimestamp;
    }

    /**
     * Starts at the current time.
     */
    public Timestamp() {
        date = new Date();
    }

    /**
     * Prefixes zeros until the length is reached; for example, "7" with length 2 becomes "07".
     * Longer input is returned unchanged.
     */
    private String padLeft(String value, int len) {
        while (value.length() < len) {
            value = '0' + value;
        }
        return value;
    }

    public void setMillis(long ms) {
        date.setTime(ms);
    }

    /**
     * Reads each field at a fixed offset of the YYYY-MM-DDTHH:MM:SS.mmm layout and uses 0 for any
     * field the text is too short to hold. For a 19-character string, the millisecond part needs
     * length 23, so it becomes 0. Every field from year to millisecond is set, so the current time
     * that Calendar.getInstance starts with does not carry over. Non-digits at those offsets throw
     * NumberFormatException.
     */
    public void parse(String text) {
        if (text == null || text.length() == 0) {
            date.setTime(0);
        } else {
            Calendar cal = java.util.Calendar.getInstance();
            cal.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            cal.set(java.util.Calendar.YEAR, (text.length() < 4 ? 0 : Integer.parseInt(text.substring(0, 4), 10)));
            cal.set(java.util.Calendar.MONTH, (text.length() < 7 ? 0 : Integer.parseInt(text.substring(5, 7), 10) - 1));
            cal.set(java.util.Calendar.DAY_OF_MONTH, (text.length() < 10 ? 0 : Integer.parseInt(text.substring(8, 10), 10)));
            cal.set(java.util.Calendar.HOUR_OF_DAY, (text.length() < 13 ? 0 : Integer.parseInt(text.substring(11, 13), 10)));
            cal.set(java.util.Calendar.MINUTE, (text.length() < 16 ? 0 : Integer.parseInt(text.substring(14, 16), 10)));
            cal.set(java.util.Calendar.SECOND, (text.length() < 19 ? 0 : Integer.parseInt(text.substring(17, 19), 10)));
            cal.set(java.util.Calendar.MILLISECOND, (text.length() < 23 ? 0 : Integer.parseInt(text.substring(20, 23), 10)));
            date = cal.getTime();
        }
    }

    public boolean isSameAs(Timestamp other) {
        return (date.equals(other.date));
    }

    /**
     * Uses the same fields as toString with no separators and no milliseconds, giving 14 digits
     * for four-digit years.
     */
    public String toCompactString() {
        String result = "";
        if (date.equals(new Date(0))) {
            result = "";
        } else {
            Calendar cal = java.util.Calendar.getInstance();
            cal.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            cal.setTime(date);
            result = padLeft(String.valueOf(cal.get(java.util.Calendar.YEAR)), 4) +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.MONTH) + 1), 2) +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.DAY_OF_MONTH)), 2) +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.HOUR_OF_DAY)), 2) +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.MINUTE)), 2) +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.SECOND)), 2);
        }
        return result;
    }

    @Override
    public String toString() {
        String result = "";
        // A real instant at exactly epoch zero also prints as empty.
        if (date.equals(new Date(0))) {
            result = "";
        } else {
            Calendar cal = java.util.Calendar.getInstance();
            cal.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            cal.setTime(date);
            result = padLeft(String.valueOf(cal.get(java.util.Calendar.YEAR)), 4) + '-' +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.MONTH) + 1), 2) + '-' +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.DAY_OF_MONTH)), 2) + 'T' +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.HOUR_OF_DAY)), 2) + ':' +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.MINUTE)), 2) + ':' +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.SECOND)), 2) + '.' +
                    padLeft(String.valueOf(cal.get(java.util.Calendar.MILLISECOND)), 3);
        }
        return result;
    }
}
