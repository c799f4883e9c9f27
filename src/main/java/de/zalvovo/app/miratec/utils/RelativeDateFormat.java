/*
 * Turns a Date into a label relative to today. Days close to today get a word from a resource
 * array, days up to a week ahead get a weekday name, and anything else gets the absolute
 * DateFormat. format returns one string, while setDateText uses formatAll to fill two text views
 * with the label and the absolute date. The inSentence flag, set through setIsInSentence, switches
 * to sentence-form arrays and wraps non-relative results in a sentence template. Both paths count
 * days with diffDayPeriods, measured from local midnight today.
 */
package de.zalvovo.app.miratec.utils;

import android.content.Context;
import android.widget.TextView;

import de.zalvovo.app.miratec.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class RelativeDateFormat {
    private Context context;
    private DateFormat format;

    private boolean inSentence = false;
    /**
     * Stays null unless the three-argument constructor is used, and only format(Date, boolean)
     * reads it.
     */
    private DateFormat timeFormat = null;

    public RelativeDateFormat(Context context, DateFormat format) {
        this.format = format;
        this.context = context;
    }

    public RelativeDateFormat(Context context, DateFormat dateFormat, DateFormat timeFormat) {
        this.format = dateFormat;
        this.timeFormat = timeFormat;
        this.context = context;
    }

    public String format(Date date) {
        Calendar now = Calendar.getInstance();
        // Moving now to 00:00:00.000 local time makes dayDiff count calendar days rather than
        // 24-hour spans from the current moment.
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0,
                0, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar d = Calendar.getInstance();
        d.setTime(date);

        String[] relativeDayNames;
        if (inSentence) {
            relativeDayNames = context.getResources().getStringArray(R.array.relative_day_in_sentence);
        } else {
            relativeDayNames = context.getResources().getStringArray(R.array.relative_day);
        }

        long dayDiff = diffDayPeriods(now, d);

        String result;
        // Entry i of the array stands for dayDiff i - 1. With a three-entry array, dayDiff -1, 0
        // and 1 map to indices 0, 1 and 2, and dayDiff 2 falls through to the weekday branch.
        if (dayDiff >= -1 && dayDiff < relativeDayNames.length - 1) {
            result = relativeDayNames[(int) dayDiff + 1];
        } else {
            // Days up to a week ahead that have no relative word show a weekday name. Dates
            // further away, or in the past beyond the relative range, use the absolute format.
            if (dayDiff <= 7 && dayDiff >= -1) {
                String[] dayNames = context.getResources().getStringArray(R.array.day_names);
                // day_names starts with Monday, getDay() with Sunday (0)
                result = dayNames[(date.getDay() + 6) % 7];
            } else {
                result = format.format(date);
            }
            // Only weekday and absolute results are wrapped, because the sentence-form relative
            // words are used as they are.
            if (inSentence) {
                result = context.getResources().getString(R.string.non_relative_date_in_sentence,
                        result);
            }
            
        }

        return result;
    }

    /**
     * Returns a pair of label and absolute date. Beyond a week the absolute date goes in slot 0
     * and slot 1 is empty. Unlike format, it never applies the sentence template, even when
     * inSentence is set.
     */
    private String[] formatAll(Date date) {
        Calendar now = Calendar.getInstance();
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0,
                0, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar d = Calendar.getInstance();
        d.setTime(date);

        String[] relativeDayNames;
        if (inSentence) {
            relativeDayNames = context.getResources().getStringArray(R.array.relative_day_in_sentence);
        } else {
            relativeDayNames = context.getResources().getStringArray(R.array.relative_day);
        }

        long dayDiff = diffDayPeriods(now, d);

        String[] texts;
        if (dayDiff >= -1 && dayDiff < relativeDayNames.length - 1) {
            texts = new String[] { relativeDayNames[(int) dayDiff + 1], format.format(date) };
        } else {
            if (dayDiff <= 7 && dayDiff >= -1) {
                String[] dayNames = context.getResources().getStringArray(R.array.day_names);
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (x + 12) % 7 maps Monday 2 to 0
                // and Sunday 1 to 6, matching the Monday-first day_names used in format.
                int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 12) % 7;
                texts = new String[] { dayNames[dayOfWeek], format.format(date) };
            } else {
                texts = new String[] { format.format(date), "" };
            }
        }

        return texts;
    }

    /**
     * Adds each zone offset to get local wall-clock millis, then divides by 86,400,000, rounding
     * down. For example, tomorrow 10:00 from midnight today is 34 h, which gives 1, and yesterday
     * 18:00 is -6 h, which gives -1.
     */
    public static long diffDayPeriods(Calendar cal1, Calendar cal2) {
        final long millis2 = cal2.getTimeInMillis() + cal2.getTimeZone().getOffset(cal2.getTimeInMillis());
        final long millis1 = cal1.getTimeInMillis() + cal1.getTimeZone().getOffset(cal1.getTimeInMillis());
        long diff = millis2 - millis1;

        return Math.floorDiv(diff, 1000 * 60 * 60 * 24);
    }

    public void setDateText(Date date, TextView relativeTextView, TextView absoluteTextView) {
        String[] dates = formatAll(date);
        relativeTextView.setText(dates[0]);
        absoluteTextView.setText(dates[1]);
    }

    /**
     * Affects both format and formatAll from the next call on.
     */
    public void setIsInSentence(boolean inSentence) {
        this.inSentence  = inSentence;
    }

    /**
     * Passing time as true needs the three-argument constructor, because only that one sets
     * timeFormat.
     */
    public String format(Date date, boolean time) {
        String dateString = format(date);
        if (time) {
            dateString += " " + timeFormat.format(date);
        }
        return dateString;
    }

}
