/*
 * MeterFilter's refusals, anchors and drift threshold. 0.0005° of latitude is about 55.6 m.
 */
package cn.lorvotor.app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeterFilterTest {
    @Test
    public void theFirstFixAnchorsAndTheNextCountsItsDistance() {
        MeterFilter filter = new MeterFilter();
        // The first fix returns 0 because it only anchors. The next, 0.0005° north and 2 s later,
        // counts about 55.6 m.
        assertEquals(0, filter.accept(31.2, 121.4, 5, 1000, 1000), 0);
        assertEquals(55.6, filter.accept(31.2005, 121.4, 5, 3000, 3000), 0.1);
    }

    @Test
    public void poorStaleFutureAndOutOfOrderFixesAreRefused() {
        MeterFilter filter = new MeterFilter();
        // The last two arguments are the fix time and the current time. A fix 10,001 ms old or
        // 1,001 ms ahead is refused, as are 66 in the third argument and latitude 91.
        assertEquals(-1, filter.accept(31.2, 121.4, 66, 1000, 1000), 0);
        assertEquals(-1, filter.accept(31.2, 121.4, 5, 1000, 11_001), 0);
        assertEquals(-1, filter.accept(31.2, 121.4, 5, 2001, 1000), 0);
        assertEquals(-1, filter.accept(91, 121.4, 5, 1000, 1000), 0);
        // This fix anchors at 5000, so later fixes with the same or an earlier time are refused.
        assertEquals(0, filter.accept(31.2, 121.4, 5, 5000, 5000), 0);
        assertEquals(-1, filter.accept(31.2005, 121.4, 5, 5000, 6000), 0);
        assertEquals(-1, filter.accept(31.2005, 121.4, 5, 4000, 6000), 0);
    }

    @Test
    public void aJumpAbove60MetersASecondDropsTheAnchor() {
        MeterFilter filter = new MeterFilter();
        filter.accept(31.2, 121.4, 5, 1000, 1000);
        // 55.6 m in 0.9 s is about 62 m/s. The fix is refused and the anchor dropped, so the next
        // fix returns 0 instead of a distance.
        assertEquals(-1, filter.accept(31.2005, 121.4, 5, 1900, 1900), 0);
        assertEquals(0, filter.accept(31.201, 121.4, 5, 2900, 2900), 0);
    }

    @Test
    public void driftBelowTheThresholdIsIgnoredAndTheAnchorKept() {
        MeterFilter filter = new MeterFilter();
        filter.accept(31.2, 121.4, 5, 1000, 1000);
        // About 2.2 m, and about 11 m with 60 as the third argument, are both refused. The anchor
        // is kept, so the fix at 4000 counts from 31.2.
        assertEquals(-1, filter.accept(31.20002, 121.4, 5, 2000, 2000), 0);
        assertEquals(-1, filter.accept(31.2001, 121.4, 60, 3000, 3000), 0);
        assertEquals(55.6, filter.accept(31.2005, 121.4, 5, 4000, 4000), 0.1);
    }

    @Test
    public void aGapOver20SecondsReanchorsWithoutCounting() {
        MeterFilter filter = new MeterFilter();
        filter.accept(31.2, 121.4, 5, 1000, 1000);
        // After 20,001 ms the fix re-anchors and counts 0; the fix 2 s later counts from it.
        assertEquals(0, filter.accept(31.2005, 121.4, 5, 21_001, 21_001), 0);
        assertEquals(55.6, filter.accept(31.201, 121.4, 5, 23_000, 23_000), 0.1);
    }
}
