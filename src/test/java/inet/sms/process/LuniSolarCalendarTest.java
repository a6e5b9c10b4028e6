package inet.sms.process;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The lunar calendar on known dates: new year, leap months, year boundaries. */
public class LuniSolarCalendarTest {

    @Test
    public void solarToLunarAcrossLeapMonthsAndNewYears() {
        // 2023 repeats its second month (20/2), from 22/3; its new year was 22/1
        assertArrayEquals(new int[] {1, 2, 2023, 1}, LuniSolarCalendar.Solar2Lunar(22, 3, 2023));
        assertArrayEquals(new int[] {1, 2, 2023, 0}, LuniSolarCalendar.Solar2Lunar(20, 2, 2023));
        assertArrayEquals(new int[] {30, 12, 2022, 0}, LuniSolarCalendar.Solar2Lunar(21, 1, 2023));
        assertArrayEquals(new int[] {1, 1, 2023, 0}, LuniSolarCalendar.Solar2Lunar(22, 1, 2023));
        // 2020 repeats its fourth month, from 23/5
        assertArrayEquals(new int[] {1, 4, 2020, 1}, LuniSolarCalendar.Solar2Lunar(23, 5, 2020));
    }

    @Test
    public void lunarToSolarAndMissingLeapMonths() {
        assertArrayEquals(new int[] {22, 3, 2023}, LuniSolarCalendar.Lunar2Solar(1, 2, 2023, 1));
        assertArrayEquals(new int[] {20, 4, 2023}, LuniSolarCalendar.Lunar2Solar(1, 3, 2023, 0));
        // 2023 repeats only its second month, so a leap third month gives {0, 0, 0}.
        assertArrayEquals(new int[] {0, 0, 0}, LuniSolarCalendar.Lunar2Solar(1, 3, 2023, 1));
        assertArrayEquals(new int[] {29, 1, 2025}, LuniSolarCalendar.Lunar2Solar(1, 1, 2025, 0));
    }
}
