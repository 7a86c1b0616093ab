/*
 * Turns GPS fixes into distance increments in meters, keeping the last accepted point and its time
 * as the anchor; stamp 0 means there is no anchor. accept returns -1 for a rejected fix, 0 when a
 * fix only sets a new anchor, and a positive distance otherwise.
 */
package cn.lorvotor.app.core;

/** GPS 防骗和降噪：拒绝瞬移/过期点，也拒绝很小的静止漂移。 */
public final class MeterFilter {

    private double lat;
    private double lon;
    private long stamp;

    public void reset() {
        // Only stamp is cleared; the next valid fix sees stamp 0 and overwrites lat and lon as a
        // fresh anchor.
        stamp = 0L;
    }

    public double accept(double nextLat, double nextLon, float accuracyMeters, long fixTime, long now) {
        // Rejects out-of-range coordinates, accuracy above 65 m, fixes more than 1 s ahead of now,
        // and fixes older than 10 s.
        if (!Double.isFinite(nextLat) || !Double.isFinite(nextLon)
                || Math.abs(nextLat) > 90d || Math.abs(nextLon) > 180d
                || !Float.isFinite(accuracyMeters)
                || accuracyMeters < 0f || accuracyMeters > 65f
                || fixTime > now + 1_000L || now - fixTime > 10_000L) {
            return -1d;
        }
        // A duplicate or out-of-order timestamp is dropped.
        if (fixTime <= stamp) return -1d;
        // A gap of more than 20 s re-anchors without counting the distance covered.
        if (stamp == 0L || fixTime - stamp > 20_000L) {
            lat = nextLat;
            lon = nextLon;
            stamp = fixTime;
            return 0d;
        }
        // 球面距离（haversine），1.2742E07 为地球直径（米）。
        double dLat = Math.toRadians(nextLat - lat);
        double dLon = Math.toRadians(nextLon - lon);
        double a = Math.sin(dLat / 2d) * Math.sin(dLat / 2d)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(nextLat))
                * Math.sin(dLon / 2d) * Math.sin(dLon / 2d);
        // atan2(√a, √(1−a)) is half the central angle, so multiplying by the diameter gives the
        // arc length.
        double distance = Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0d, 1d - a))) * 1.2742E07;
        double elapsed = (fixTime - stamp) / 1000d;
        // Above 60 m/s the anchor is dropped, so the next fix re-anchors rather than measuring
        // from a suspect point.
        if (distance / elapsed > 60d) {
            reset();
            return -1d;
        }
        // 忽略小于门槛的静止漂移，避免累计成“幽灵公里”。
        if (distance < Math.max(3d, accuracyMeters * 0.25d)) return -1d;
        lat = nextLat;
        lon = nextLon;
        stamp = fixTime;
        return distance;
    }
}
