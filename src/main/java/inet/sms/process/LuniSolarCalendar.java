package inet.sms.process;

/**
 * The Vietnamese lunisolar calendar (time zone +7), computed from the astronomical new moons and
 * the sun's longitude: month 11 holds the winter solstice, and a year with 13 months repeats the
 * first month that holds no major solar term (the leap month).
 */
public class LuniSolarCalendar {
    /**
     * Hours east of UTC; every day boundary below is local midnight at +7.
     */
    private static final double TZ = 7.0;
    private static final String[] CAN = {"Giap", "At", "Binh", "Dinh", "Mau", "Ky", "Canh", "Tan", "Nham", "Quy"};
    /**
     * The first and sixth names are both spelled "Ty" here.
     */
    private static final String[] CHI = {"Ty", "Suu", "Dan", "Mao", "Thin", "Ty", "Ngo", "Mui", "Than", "Dau", "Tuat", "Hoi"};

    /**
     * Julian day number of a date, using the Gregorian calendar from 15 Oct 1582 and the Julian
     * calendar before it. For example, 1 Jan 2000 gives 2451545.
     */
    private static int jdFromDate(int dd, int mm, int yy) {
        // a is 1 for January and February, which count as months 10 and 11 of the year before so
        // that the leap day ends the year.
        int a = (14 - mm) / 12;
        int y = yy + 4800 - a;
        int m = mm + 12 * a - 3;
        int jd = dd + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
        // A result below 2299161 (15 Oct 1582) is recomputed with the Julian calendar's leap rule.
        if (jd < 2299161) jd = dd + (153 * m + 2) / 5 + 365 * y + y / 4 - 32083;
        return jd;
    }

    /**
     * Inverse of jdFromDate, giving {day, month, year}; day numbers of 2299160 and below use the
     * Julian calendar.
     */
    private static int[] jdToDate(int jd) {
        int b, c;
        if (jd > 2299160) {
            int a = jd + 32044;
            b = (4 * a + 3) / 146097;
            c = a - b * 146097 / 4;
        } else {
            b = 0;
            c = jd + 32082;
        }
        int d = (4 * c + 3) / 1461;
        int e = c - 1461 * d / 4;
        int m = (5 * e + 2) / 153;
        return new int[] {e - (153 * m + 2) / 5 + 1, m + 3 - 12 * (m / 10), b * 100 + d - 4800 + m / 10};
    }

    /** The day number (local midnight) of the k-th new moon after 1 Jan 1900. */
    private static int newMoonDay(int k) {
        // t is in centuries of 1236.85 lunations. deltat below corrects from dynamical to
        // universal time.
        double t = k / 1236.85, t2 = t * t, t3 = t2 * t, dr = Math.PI / 180;
        double jd1 = 2415020.75933 + 29.53058868 * k + 0.0001178 * t2 - 0.000000155 * t3
                + 0.00033 * Math.sin((166.56 + 132.87 * t - 0.009173 * t2) * dr);
        double m = 359.2242 + 29.10535608 * k - 0.0000333 * t2 - 0.00000347 * t3;
        double mpr = 306.0253 + 385.81691806 * k + 0.0107306 * t2 + 0.00001236 * t3;
        double f = 21.2964 + 390.67050646 * k - 0.0016528 * t2 - 0.00000239 * t3;
        double c1 = (0.1734 - 0.000393 * t) * Math.sin(m * dr) + 0.0021 * Math.sin(2 * dr * m)
                - 0.4068 * Math.sin(mpr * dr) + 0.0161 * Math.sin(dr * 2 * mpr) - 0.0004 * Math.sin(dr * 3 * mpr)
                + 0.0104 * Math.sin(dr * 2 * f) - 0.0051 * Math.sin(dr * (m + mpr)) - 0.0074 * Math.sin(dr * (m - mpr))
                + 0.0004 * Math.sin(dr * (2 * f + m)) - 0.0004 * Math.sin(dr * (2 * f - m))
                - 0.0006 * Math.sin(dr * (2 * f + mpr)) + 0.0010 * Math.sin(dr * (2 * f - mpr))
                + 0.0005 * Math.sin(dr * (2 * mpr + m));
        double deltat = t < -11 ? 0.001 + 0.000839 * t + 0.0002261 * t2 - 0.00000845 * t3 - 0.000000081 * t * t3
                : -0.000278 + 0.000265 * t + 0.000262 * t2;
        // Adding 0.5 turns the noon-based Julian date into a midnight-based day, and TZ / 24 moves
        // it to local time.
        return (int) Math.floor(jd1 + c1 - deltat + 0.5 + TZ / 24);
    }

    /** The sun's longitude at the start of the day, as the index (0-11) of its 30-degree sector. */
    private static int sunLongitude(int dayNumber) {
        // Taken at local midnight: minus 0.5 for the noon-based scale and minus TZ / 24 back to
        // UTC, counted in centuries from 2451545.
        double t = (dayNumber - 0.5 - TZ / 24 - 2451545.0) / 36525, t2 = t * t, dr = Math.PI / 180;
        double m = 357.52910 + 35999.05030 * t - 0.0001559 * t2 - 0.00000048 * t * t2;
        double l0 = 280.46645 + 36000.76983 * t + 0.0003032 * t2;
        double dl = (1.914600 - 0.004817 * t - 0.000014 * t2) * Math.sin(dr * m)
                + (0.019993 - 0.000101 * t) * Math.sin(dr * 2 * m) + 0.000290 * Math.sin(dr * 3 * m);
        double l = (l0 + dl) * dr;
        l = l - Math.PI * 2 * Math.floor(l / (Math.PI * 2));
        // The longitude is first reduced to 0..2π. Each sector is 30 degrees, so a longitude of
        // 275 degrees gives 9.
        return (int) Math.floor(l / Math.PI * 6);
    }

    /** The day number on which lunar month 11 (the one holding the winter solstice) of year yy begins. */
    private static int lunarMonth11(int yy) {
        // k counts the new moons from 1900 up to 31 Dec of yy.
        int k = (int) Math.floor((jdFromDate(31, 12, yy) - 2415021) / 29.530588853);
        int nm = newMoonDay(k);
        // Sector 9 or more means the sun is already past 270 degrees (the solstice) at that new
        // moon, so month 11 began one new moon earlier.
        if (sunLongitude(nm) >= 9) nm = newMoonDay(k - 1);
        return nm;
    }

    /** Counted from month 11 starting on a11, the offset of the leap month (the first without a major term). */
    private static int leapMonthOffset(int a11) {
        int k = (int) Math.floor((a11 - 2415021.076998695) / 29.530588853 + 0.5);
        int i = 1, last;
        // Walks month by month until two months in a row start in the same sector; the first of
        // the pair holds no major term. The walk stops at i = 14 at the latest.
        int arc = sunLongitude(newMoonDay(k + i));
        do {
            last = arc;
            i++;
            arc = sunLongitude(newMoonDay(k + i));
        } while (arc != last && i < 14);
        return i - 1;
    }

    /** The lunar date of a solar date: {day, month, year, leap} with leap 1 in a leap month. */
    public static int[] Solar2Lunar(int dd, int mm, int yy) {
        int dayNumber = jdFromDate(dd, mm, yy);
        int k = (int) Math.floor((dayNumber - 2415021.076998695) / 29.530588853);
        int monthStart = newMoonDay(k + 1);
        // When new moon k + 1 falls after the day, the month began at new moon k.
        if (monthStart > dayNumber) monthStart = newMoonDay(k);
        int a11 = lunarMonth11(yy), b11 = a11, lunarYear;
        // If this month starts no later than month 11 of yy, the date lies between month 11 of yy
        // - 1 and that of yy. Otherwise it lies between those of yy and yy + 1.
        if (a11 >= monthStart) {
            lunarYear = yy;
            a11 = lunarMonth11(yy - 1);
        } else {
            lunarYear = yy + 1;
            b11 = lunarMonth11(yy + 1);
        }
        // Whole months since month 11. Months last 29 or 30 days, so dividing by 29 gives the
        // exact count up to 28 months.
        int diff = (monthStart - a11) / 29;
        int lunarMonth = diff + 11, leap = 0;
        // More than 365 days between the two months 11 means 13 lunations, a leap year.
        if (b11 - a11 > 365) {
            int leapDiff = leapMonthOffset(a11);
            if (diff >= leapDiff) {
                // From the leap month on, the month numbers lag one behind the count.
                lunarMonth = diff + 10;
                if (diff == leapDiff) leap = 1;
            }
        }
        if (lunarMonth > 12) lunarMonth -= 12;
        // Months 11 and 12 just after a11 still belong to the previous lunar year.
        if (lunarMonth >= 11 && diff < 4) lunarYear -= 1;
        // Day 1 is the day of the new moon.
        return new int[] {dayNumber - monthStart + 1, lunarMonth, lunarYear, leap};
    }

    /** The solar date {day, month, year} of a lunar date; {0, 0, 0} when that year has no such leap month. */
    public static int[] Lunar2Solar(int lunarDay, int lunarMonth, int lunarYear, int lunarLeap) {
        int a11, b11;
        // Months 11 and 12 follow lunarYear's own month 11, while months 1 to 10 follow month 11
        // of the year before.
        if (lunarMonth < 11) {
            a11 = lunarMonth11(lunarYear - 1);
            b11 = lunarMonth11(lunarYear);
        } else {
            a11 = lunarMonth11(lunarYear);
            b11 = lunarMonth11(lunarYear + 1);
        }
        // Adding 0.5 rounds to the nearest lunation, so k is the new moon that starts a11.
        int k = (int) Math.floor(0.5 + (a11 - 2415021.076998695) / 29.530588853);
        // Offset from month 11: month 1 is 2, month 10 is 11.
        int off = lunarMonth - 11;
        if (off < 0) off += 12;
        if (b11 - a11 > 365) {
            int leapOff = leapMonthOffset(a11);
            // The leap month repeats the month before it; for example, offset 3 gives a leap month
            // 1.
            int leapMonth = leapOff - 2;
            if (leapMonth < 0) leapMonth += 12;
            if (lunarLeap != 0 && lunarMonth != leapMonth) return new int[] {0, 0, 0};
            // The leap month and every month after it start one lunation later.
            if (lunarLeap != 0 || off >= leapOff) off += 1;
        }
        return jdToDate(newMoonDay(k + off) + lunarDay - 1);
    }

    /** The Can Chi names of a lunar date's day, month and year, e.g. "Ngay Giap Ty, thang Giap Ty, nam Quy Mao". */
    public static String CanChi(int lunarDay, int lunarMonth, int lunarYear, int lunarLeap) {
        int[] solar = Lunar2Solar(lunarDay, lunarMonth, lunarYear, lunarLeap);
        int jd = jdFromDate(solar[0], solar[1], solar[2]);
        // The day names follow the day number's 10- and 12-day cycles. The year names follow the
        // year: 2023 gives CAN index 9 (Quy) and CHI index 3 (Mao).
        return "Ngay " + CAN[(jd + 9) % 10] + " " + CHI[(jd + 1) % 12]
                + ", thang " + CAN[(lunarYear * 12 + lunarMonth + 3) % 10] + " " + CHI[(lunarMonth + 1) % 12]
                + ", nam " + CAN[(lunarYear + 6) % 10] + " " + CHI[(lunarYear + 8) % 12];
    }
}
