/*
 * Checks how RelativeDateFormat labels dates. Yesterday, today and tomorrow get words, three days
 * ahead gets a weekday, and ten days ahead or two back get the absolute pattern. Inside a sentence
 * the label is lower case or prefixed with "on". setDateText splits the label and the absolute
 * date across two views.
 */
package de.zalvovo.app.miratec.utils;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RelativeDateFormatTest {

    /**
     * Sets the time to noon before shifting by whole days, so the date stays well inside its day
     * whatever time the test runs.
     */
    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTime();
    }

    /**
     * Indexed by DAY_OF_WEEK minus 1, since Calendar numbers Sunday as 1.
     */
    private static final String[] WEEKDAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    @Test
    public void nearDaysWeekdaysAndAbsoluteDates() {
        SimpleDateFormat absolute = new SimpleDateFormat("d.M.yyyy");
        RelativeDateFormat format = new RelativeDateFormat(RuntimeEnvironment.getApplication(), absolute);
        assertEquals("Yesterday", format.format(day(-1)));
        assertEquals("Today", format.format(day(0)));
        assertEquals("Tomorrow", format.format(day(1)));
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.setTime(day(3));
        assertEquals(WEEKDAYS[inThreeDays.get(Calendar.DAY_OF_WEEK) - 1], format.format(day(3)));
        assertEquals(absolute.format(day(10)), format.format(day(10)));
        assertEquals(absolute.format(day(-2)), format.format(day(-2)));

        format.setIsInSentence(true);
        assertEquals("tomorrow", format.format(day(1)));
        assertEquals("on " + absolute.format(day(10)), format.format(day(10)));

        TextView relative = new TextView(RuntimeEnvironment.getApplication());
        TextView date = new TextView(RuntimeEnvironment.getApplication());
        format.setIsInSentence(false);
        format.setDateText(day(0), relative, date);
        assertEquals("Today", relative.getText().toString());
        assertEquals(absolute.format(day(0)), date.getText().toString());
        // When the label is already the absolute date, the second view is left empty rather than
        // repeating it.
        format.setDateText(day(10), relative, date);
        assertEquals(absolute.format(day(10)), relative.getText().toString());
        assertEquals("", date.getText().toString());
    }
}
