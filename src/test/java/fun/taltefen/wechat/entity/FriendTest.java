/*
 * Checks Friend's day counts against dates built from today, so the expected values hold whatever
 * the run date.
 */
package fun.taltefen.wechat.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

class FriendTest {
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    void daysCountFromTodayToTheNextYearlyReturn() {
        // A birthday exactly 20 years back gives 0, meaning today. A memorial day on tomorrow's
        // date three years back gives 1.
        Friend friend = new Friend("n", 20, "p", "c", TODAY.minusYears(20).toString(), TODAY.plusDays(1).minusYears(3).toString());
        assertEquals("0", friend.getNextBirthdayDays());
        assertEquals("1", friend.getNextMemorialDay());
        friend = new Friend("n", 20, "p", "c", TODAY.minusDays(100).toString(), TODAY.minusDays(1).minusYears(2).toString());
        assertEquals("100", friend.getHowLongLived());
        // The memorial day fell yesterday, so the count runs to the same date next year: 364 or
        // 365 days, depending on a leap day.
        assertEquals(String.valueOf(ChronoUnit.DAYS.between(TODAY, TODAY.minusDays(1).plusYears(1))), friend.getNextMemorialDay());
    }
}
