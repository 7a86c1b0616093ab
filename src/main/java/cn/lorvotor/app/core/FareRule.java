/*
 * Holds a fare schedule in cents and prices a trip from metered distance, waiting time and a
 * surcharge. An optional night base fare applies outside the day window that runs from
 * dayStartMinute up to nightStartMinute, and that window may wrap past midnight. resolvedForStart
 * locks the base fare for a trip's start time by copying the rule and switching its night tier
 * off. Yuan strings become cents through parseCents.
 */
package cn.lorvotor.app.core;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;

/** 计费规则：所有金额都按“分”存为 long。 */
public final class FareRule {

    public static final int DEFAULT_DAY_START = 7 * 60;
    public static final int DEFAULT_NIGHT_START = 20 * 60;

    public long baseCents;
    public double includedMeters;
    public long extraCents;
    public int freeWaitingMinutes;
    public long waitingCents;

    // 分时计费：baseCents 是白天起步价，这里存夜间起步价；-1 表示未启用。
    public long nightBaseCents = -1;
    public int dayStartMinute = DEFAULT_DAY_START;
    public int nightStartMinute = DEFAULT_NIGHT_START;

    public boolean hasTimeTier() {
        // The tier is off when the night price is negative or both boundaries fall on the same
        // minute of day, since one of the spans would then be empty.
        return nightBaseCents >= 0 && cleanMinute(dayStartMinute) != cleanMinute(nightStartMinute);
    }

    public static int cleanMinute(int value) {
        // The double modulo maps any int, negatives included, into 0..1439; for example -60
        // becomes 1380 and 1500 becomes 60.
        return ((value % 1440) + 1440) % 1440;
    }

    public static String formatClock(int minute) {
        int clean = cleanMinute(minute);
        return String.format(Locale.CHINA, "%02d:%02d", clean / 60, clean % 60);
    }

    public String daySpanLabel() {
        int start = cleanMinute(dayStartMinute);
        int end = cleanMinute(nightStartMinute);
        // When start is not before end, the day span crosses midnight, so the "next day" marker
        // moves to the other label; for 07:00 and 20:00 the day label is "07:00～20:00" and the
        // night label is "20:00～次日07:00".
        return start < end
                ? formatClock(start) + "～" + formatClock(end)
                : formatClock(start) + "～次日" + formatClock(end);
    }

    public String nightSpanLabel() {
        int start = cleanMinute(dayStartMinute);
        int end = cleanMinute(nightStartMinute);
        return start < end
                ? formatClock(end) + "～次日" + formatClock(start)
                : formatClock(end) + "～" + formatClock(start);
    }

    /** 某个一天中的分钟是否是夜间价；没有独立分时价时一律按单一价格处理。 */
    public boolean isNightMinute(int minuteOfDay) {
        if (!hasTimeTier()) return false;
        int minute = cleanMinute(minuteOfDay);
        int start = cleanMinute(dayStartMinute);
        int end = cleanMinute(nightStartMinute);
        // With day 420 and night 1200, minute 1300 and minute 300 are night and minute 600 is day;
        // with start 1320 and end 360, night is minute 360 up to 1319.
        return start < end
                ? minute < start || minute >= end
                : minute >= end && minute < start;
    }

    public boolean isNightAt(long epochMs) {
        if (!hasTimeTier()) return false;
        // The minute of day comes from the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMs);
        return isNightMinute(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }

    public long effectiveBaseCents(long epochMs) {
        return isNightAt(epochMs) ? nightBaseCents : baseCents;
    }

    /** 按行程开始时刻锁定起步价，之后不再随时段切换。 */
    public FareRule resolvedForStart(long startedAtEpochMs) {
        FareRule resolved = copy();
        resolved.baseCents = effectiveBaseCents(startedAtEpochMs);
        // Setting -1 disables the tier on the copy, so later calls on it always return the locked
        // base.
        resolved.nightBaseCents = -1;
        return resolved;
    }

    /** 超出包含里程的部分不足 1 公里按 1 公里计。 */
    public long extraKilometers(double meters) {
        if (!Double.isFinite(meters) || !Double.isFinite(includedMeters)) throw new IllegalArgumentException("无效里程");
        double extra = Math.max(0d, meters - includedMeters);
        // With 3000 m included and 4200 m driven, the extra 1200 m gives 1.2, which ceils to 2 km.
        return (long) Math.ceil(extra / 1000d);
    }

    public long distanceCents(double meters) {
        return extraKilometers(meters) * extraCents;
    }

    /** 等待超过免费分钟后按不足 1 分钟进一单位计费。 */
    public long waitingCents(long waitingMs) {
        // With 5 free minutes and a wait of 361000 ms, 61000 ms is chargeable, and (61000 + 59999)
        // / 60000 gives 2 billed minutes.
        long chargeableMs = Math.max(0L, waitingMs - freeWaitingMinutes * 60_000L);
        long minutes = (chargeableMs + 59_999L) / 60_000L;
        return minutes * waitingCents;
    }

    public long total(double meters, long waitingMs, long surchargeCents) {
        // baseCents is used directly, so night pricing only shows up on a rule from
        // resolvedForStart; a negative surcharge counts as zero.
        return baseCents + distanceCents(meters) + waitingCents(waitingMs) + Math.max(0L, surchargeCents);
    }

    public FareRule copy() {
        FareRule copy = new FareRule();
        copy.baseCents = baseCents;
        copy.extraCents = extraCents;
        copy.waitingCents = waitingCents;
        copy.includedMeters = includedMeters;
        copy.freeWaitingMinutes = freeWaitingMinutes;
        copy.nightBaseCents = nightBaseCents;
        copy.dayStartMinute = dayStartMinute;
        copy.nightStartMinute = nightStartMinute;
        return copy;
    }

    public static Long parseCents(String yuan) {
        // After trimming, the input must have 1 to 6 integer digits and at most two decimals,
        // otherwise null; "12.5" gives 1250, and the largest input fits a long.
        if (yuan == null || !yuan.trim().matches("[0-9]{1,6}(\\.[0-9]{1,2})?")) return null;
        return new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
    }
}
