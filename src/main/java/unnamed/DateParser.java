/*
 * Turns a free-form date string into a Date by trying a fixed list of US-locale patterns in order
 * and keeping the first that parses. Input made only of digits is then reread as epoch
 * milliseconds. Null input, or input no pattern accepts, gives null.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DateParser {

    /**
     * The list order is the order of attempts, so an earlier pattern wins whenever two could read
     * the same input; the list is static and shared by every call.
     */
    private static List<SimpleDateFormat> dateFormats = new ArrayList<SimpleDateFormat>() {
        {
            add(new SimpleDateFormat("M/dd/yy", Locale.US));
            add(new SimpleDateFormat("M/dd/yyyy", Locale.US));
            add(new SimpleDateFormat("M/yy", Locale.US));
            add(new SimpleDateFormat("M/yyyy", Locale.US));
            add(new SimpleDateFormat("dd.M.yyyy", Locale.US));
            add(new SimpleDateFormat("dd.MMM.yyyy", Locale.US));
            add(new SimpleDateFormat("dd-M-yyyy", Locale.US));
            add(new SimpleDateFormat("dd-MMM-yyyy", Locale.US));
            add(new SimpleDateFormat("dd M yyyy", Locale.US));
            add(new SimpleDateFormat("dd MMM yyyy", Locale.US));
            add(new SimpleDateFormat("MMM dd, yyyy", Locale.US));
            add(new SimpleDateFormat("MMMM, yy", Locale.US));
            add(new SimpleDateFormat("MMMM, yyyy", Locale.US));
            add(new SimpleDateFormat("MMM yy", Locale.US));
            add(new SimpleDateFormat("MMM yyyy", Locale.US));
            add(new SimpleDateFormat("M yy", Locale.US));
            add(new SimpleDateFormat("M yyyy", Locale.US));
            add(new SimpleDateFormat("yyyy", Locale.US));
        }
    };

    public static Date parseDate(String input)  {

        Date date = null;

        if(null == input) {
            return null;
        }
        for (SimpleDateFormat format : dateFormats)  {

            try {

                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over; a ParseException just moves on to the next pattern.
                format.setLenient(false);
                date = format.parse(input);

            } catch (ParseException pe) {
 
            }

            if (date != null) {
                break;
            }
        }

		// All-digit input is taken as epoch milliseconds.
		if(Pattern.matches("\\d+", input)) {
			// This runs after the loop and replaces its result, so "2020", which the yyyy pattern
			// accepts, ends as 2020 ms after the epoch; a digit run too long for a long throws
			// here and keeps the loop's result.
			try {
				date = new Date(Long.parseLong(input));
			} catch (Exception e){

			}
		}

        return date;
    }
}
