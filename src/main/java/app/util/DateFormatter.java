package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes and reads the dates kept in the settings, in one fixed pattern.
 */
public class DateFormatter
{
    public static final String PATTERN = "dd.MM.yyyy HH:mm:ss";

    /**
     * The date as text, or "" for null.
     */
    public static String format(Date date)
    {
        return date == null ? "" : new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /**
     * The date written by format, or null for null or other text.
     */
    public static Date toDate(String text)
    {
        if (text == null)
            return null;
        try
        {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
