/*
 * Mutable state for one trip. Waiting time is held as banked waitingMs plus an open interval since
 * waitingSince, and total passes the current wait to the rule. adjust and undo work only before
 * editableUntil on an unended, unpaid trip, and undo pops the last recorded delta. swipe maps a
 * drag to an adjustment direction.
 */
package cn.lorvotor.app.core;

import java.util.ArrayList;
import java.util.UUID;

/** 一单行程的内存模型。 */
public final class Trip {

    public enum Direction { ADD_KM, REMOVE_KM, ADD_MINUTE, REMOVE_MINUTE }

    /** 每次手势调整都保存差值，撤销不依赖可能已变化的“当前值”。 */
    public record Adjustment(double meters, long waitingMs) {}

    public String id = UUID.randomUUID().toString();
    public long startedAt;
    public long endedAt;
    public long paidAt;
    public FareRule rule;
    public double meters;
    public long waitingMs;
    /**
     * 0 means no wait is open; otherwise this holds the epoch ms at which the open wait began.
     */
    public long waitingSince;
    public long surchargeCents;
    public String driverID = "";
    public String driverName = "";
    public String note = "";
    public String passengerPhone = "";
    public final ArrayList<double[]> route = new ArrayList<>();
    public final ArrayList<Adjustment> adjustments = new ArrayList<>();
    /** true 表示轨迹记录可能有中断。 */
    public boolean trackingGap;

    public long waitingAt(long now) {
        // Once the trip has ended, the open interval stops at endedAt; for example, waitingMs
        // 120000, waitingSince 1000 and now 61000 give 180000.
        long open = waitingSince == 0 ? 0 : Math.max(0, (endedAt != 0 ? endedAt : now) - waitingSince);
        return waitingMs + open;
    }

    public long total(long now) {
        return rule.total(meters, waitingAt(now), surchargeCents);
    }

    public boolean adjust(Direction direction, long now, long editableUntil) {
        if (now >= editableUntil || endedAt != 0 || paidAt != 0) return false;
        double deltaMeters = 0;
        long deltaWaiting = 0;
        if (direction == Direction.ADD_KM || direction == Direction.REMOVE_KM) {
            // Clamping at zero means removing a km from 400 m records -400, so undo restores
            // exactly 400.
            double next = Math.max(0, meters + (direction == Direction.ADD_KM ? 1000 : -1000));
            deltaMeters = next - meters;
            if (deltaMeters == 0) return false;
            meters = next;
        } else {
            long current = waitingAt(now);
            long next = Math.max(0, current + (direction == Direction.ADD_MINUTE ? 60_000 : -60_000));
            deltaWaiting = next - current;
            if (deltaWaiting == 0) return false;
            waitingMs = next;
            // The open interval was folded into waitingMs, so it restarts at now to avoid counting
            // it twice.
            if (waitingSince != 0) waitingSince = now;
        }
        adjustments.add(new Adjustment(deltaMeters, deltaWaiting));
        return true;
    }

    public boolean undo(long now, long editableUntil) {
        if (now >= editableUntil || endedAt != 0 || paidAt != 0 || adjustments.isEmpty()) return false;
        Adjustment last = adjustments.remove(adjustments.size() - 1);
        meters = Math.max(0, meters - last.meters());
        if (last.waitingMs() != 0) {
            // The wait is folded in the same way as in adjust before the recorded delta is
            // subtracted.
            waitingMs = Math.max(0, waitingAt(now) - last.waitingMs());
            if (waitingSince != 0) waitingSince = now;
        }
        return true;
    }

    /** 横向手势优先判断；主方向须至少为另一方向的 1.3 倍。 */
    public static Direction swipe(double dx, double dy, double thresholdPx) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) return null;
        // With dx 100 and dy 80, neither axis reaches 1.3 times the other, so no direction is
        // returned; a negative dx adds a km.
        if (Math.abs(dx) >= thresholdPx && Math.abs(dx) >= Math.abs(dy) * 1.3) {
            return dx < 0 ? Direction.ADD_KM : Direction.REMOVE_KM;
        }
        if (Math.abs(dy) >= thresholdPx && Math.abs(dy) >= Math.abs(dx) * 1.3) {
            // A positive dy adds a minute and a negative dy removes one.
            return dy > 0 ? Direction.ADD_MINUTE : Direction.REMOVE_MINUTE;
        }
        return null;
    }
}
