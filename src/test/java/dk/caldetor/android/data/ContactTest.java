/*
 * Checks that Contact.isBirthday compares only the month and day of mBirthday with today's date.
 * The dates are built from the current calendar, so the test holds on any day it runs.
 */
package dk.caldetor.android.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class ContactTest {

    private static boolean birthday(String date) {
        Contact contact = new Contact();
        contact.mBirthday = date;
        return contact.isBirthday();
    }

    @Test
    public void birthdayIsTodaysDayAndMonthInAnyYear() {
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Locale.ROOT keeps the digits ASCII, so the string is in year-month-day form whatever the
        // default locale.
        assertTrue(birthday(String.format(Locale.ROOT, "1980-%02d-%02d", month, day)));
        // month % 12 + 1 is always another month and wraps December: month 12 gives 1, month 5
        // gives 6.
        assertFalse(birthday(String.format(Locale.ROOT, "1980-%02d-%02d", month % 12 + 1, day)));
        // day % 28 + 1 always differs from day and never exceeds 28, so it is valid in any month:
        // day 28 gives 1, day 31 gives 4, day 10 gives 11.
        assertFalse(birthday(String.format(Locale.ROOT, "1980-%02d-%02d", month, day % 28 + 1)));
        // An empty birthday must yield false rather than throw.
        assertFalse(birthday(""));
    }
}
