/*
 * FareRule's pricing rules: the night tier, the locked base, distance, waiting, surcharge, yuan
 * input and the span labels.
 */
package cn.lorvotor.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class FareRuleTest {
    /** ¥30 for 3 km, ¥5 a further km, 5 free minutes and ¥1 a minute after them, ¥40 at night. */
    private static FareRule rule() {
        FareRule rule = new FareRule();
        rule.baseCents = 3000;
        rule.includedMeters = 3000;
        rule.extraCents = 500;
        rule.freeWaitingMinutes = 5;
        rule.waitingCents = 100;
        rule.nightBaseCents = 4000;
        return rule;
    }

    @Test
    public void nightTierAlsoWithADayWindowThatWrapsPastMidnight() {
        FareRule rule = rule();
        // By default the day is minutes 420 to 1199, so 1200 (20:00) and 300 (05:00) are both
        // night.
        assertFalse(rule.isNightMinute(420));
        assertFalse(rule.isNightMinute(1199));
        assertTrue(rule.isNightMinute(1200));
        assertTrue(rule.isNightMinute(300));
        // The day now runs from 22:00 to 06:00 the next day, so 600 (10:00) is night, while 1400
        // (23:20) and 100 (01:40) are day.
        rule.dayStartMinute = 1320;
        rule.nightStartMinute = 360;
        assertTrue(rule.isNightMinute(600));
        assertFalse(rule.isNightMinute(1400));
        assertFalse(rule.isNightMinute(100));
        // A night start of 2760 lies past a day's 1440 minutes; the rule then has no time tier and
        // no minute counts as night.
        rule.nightStartMinute = 1320 + 1440;
        assertFalse(rule.hasTimeTier());
        assertFalse(rule.isNightMinute(600));
    }

    @Test
    public void resolvedForStartLocksTheBaseOfTheStartTime() {
        Calendar at = Calendar.getInstance();
        // 21:00 falls in the default night window and 10:00 in the day window.
        at.set(2026, Calendar.DECEMBER, 24, 21, 0);
        FareRule night = rule().resolvedForStart(at.getTimeInMillis());
        at.set(Calendar.HOUR_OF_DAY, 10);
        FareRule day = rule().resolvedForStart(at.getTimeInMillis());
        assertEquals(4000, night.baseCents);
        assertEquals(3000, day.baseCents);
        // The resolved rule has no tier, so its base stays at 4000 even when asked at 10:00.
        assertFalse(night.hasTimeTier());
        assertEquals(4000, night.effectiveBaseCents(at.getTimeInMillis()));
    }

    @Test
    public void extraKilometersRoundUpAndNonFiniteMetersAreRefused() {
        FareRule rule = rule();
        // 3001 m is 1 m over the 3000 included, which rounds up to 1 km; 4200 m is 1200 m over,
        // which rounds up to 2 km.
        assertEquals(0, rule.extraKilometers(3000));
        assertEquals(1, rule.extraKilometers(3001));
        assertEquals(2, rule.extraKilometers(4200));
        assertThrows(IllegalArgumentException.class, () -> rule.extraKilometers(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> rule.extraKilometers(Double.POSITIVE_INFINITY));
    }

    @Test
    public void waitingMinutesRoundUpAfterTheFreeMinutesAndANegativeSurchargeCountsAsZero() {
        FareRule rule = rule();
        // The 5 free minutes are 300,000 ms. One millisecond more starts a ¥1 minute, and 361,000
        // is 61 s over, so it is charged as 2 minutes (200).
        assertEquals(0, rule.waitingCents(300_000));
        assertEquals(100, rule.waitingCents(300_001));
        assertEquals(200, rule.waitingCents(361_000));
        // 3000 base + 2 extra km × 500 + 200 waiting + 150 surcharge = 4350.
        assertEquals(3000 + 1000 + 200 + 150, rule.total(4200, 361_000, 150));
        assertEquals(3000, rule.total(0, 0, -500));
    }

    @Test
    public void parseCentsAcceptsYuanWithUpToTwoDecimals() {
        // The input is trimmed and read as yuan: 12.5 gives 1250 cents, and 999999.99 gives
        // 99999999.
        assertEquals(Long.valueOf(1250), FareRule.parseCents("12.5"));
        assertEquals(Long.valueOf(800), FareRule.parseCents(" 8 "));
        assertEquals(Long.valueOf(99999999), FareRule.parseCents("999999.99"));
        // Each of these returns null: null, empty, three decimals, a minus sign, seven whole
        // digits, an exponent and a trailing dot.
        for (String refused : new String[]{null, "", "1.234", "-1", "1234567", "1e3", "1."})
            assertNull(refused, FareRule.parseCents(refused));
    }

    @Test
    public void spanLabelsMarkTheNextDayOnTheSpanThatCrossesMidnight() {
        FareRule rule = rule();
        // Only the span that crosses midnight marks its end as the next day.
        assertEquals("07:00～20:00", rule.daySpanLabel());
        assertEquals("20:00～次日07:00", rule.nightSpanLabel());
        rule.dayStartMinute = 1320;
        rule.nightStartMinute = 360;
        assertEquals("22:00～次日06:00", rule.daySpanLabel());
        assertEquals("06:00～22:00", rule.nightSpanLabel());
    }
}
