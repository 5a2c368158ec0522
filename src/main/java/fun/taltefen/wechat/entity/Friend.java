package fun.taltefen.wechat.entity;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The recipient of the template message. Dates are yyyy-MM-dd strings, and every count is whole
 * days from today, a date's own day counting as 0.
 */
@AllArgsConstructor
public class Friend {
    @Getter
    private String fullName;

    @Getter
    private Integer howOld;

    @Getter
    private String province, city;

    private String birthday, memorialDay;

    public String getHowLongLived() {
        return String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse(birthday), LocalDate.now()));
    }

    public String getNextBirthdayDays() {
        return daysUntilNext(birthday);
    }

    public String getNextMemorialDay() {
        return daysUntilNext(memorialDay);
    }

    // Days until the date's next yearly return, today included.
    private static String daysUntilNext(String date) {
        LocalDate day = LocalDate.parse(date);
        LocalDate today = LocalDate.now();
        LocalDate next = day.withYear(today.getYear());
        if (next.isBefore(today)) {
            next = day.withYear(today.getYear() + 1);
        }
        return String.valueOf(ChronoUnit.DAYS.between(today, next));
    }
}
