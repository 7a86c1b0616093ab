/*
 * Runs as a foreground location service that builds up the active trip's distance. onStartCommand
 * checks permission, may begin the trip, and promotes itself with an ongoing notification. On its
 * first run it subscribes to the available providers and starts a five-second tick. Each fix
 * passes through onLocationChanged, which picks a timestamp, feeds MeterFilter, adds accepted
 * distance and route points to the active trip, and saves the store. The static flags are shared
 * with callers: starting makes the trip begin at its first accepted fix, resetRequested asks the
 * next fix to reset the filter, and running stops a second subscription.
 */
package cn.lorvotor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import cn.lorvotor.app.core.MeterFilter;
import cn.lorvotor.app.core.Trip;

import java.util.List;
import java.util.Locale;

public final class TrackingService extends Service implements LocationListener {
    public static boolean running;
    public static boolean starting;
    public static boolean resetRequested;
    public static long requestedAt;

    /**
     * accept() returns a negative value for a rejected fix, otherwise the meters to add, which may
     * be zero.
     */
    private final MeterFilter meter = new MeterFilter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Store store;
    private LocationManager manager;
    /**
     * elapsedRealtime of the last accepted fix; it stays 0 until the first one, which keeps the
     * gap check idle.
     */
    private long lastFix;
    /**
     * Reposts itself on the main looper every 5 s while running, and stops the service once no
     * trip is active or starting.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (!running) return;
            if (!starting && store.active == null) {
                stopSelf();
                return;
            }
            // Marks the trip only once per gap after 25 s without an accepted fix; the trackingGap
            // flag prevents repeated saves.
            if (store.active != null && lastFix != 0 && SystemClock.elapsedRealtime() - lastFix > 25000 && !store.active.trackingGap) {
                store.active.trackingGap = true;
                store.save();
                store.trackingMessage = "GPS 信号较弱（如地库/隧道），驶出后自动恢复计程";
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses the same id as startForeground, so the ongoing notification is refreshed with
            // the current distance and fare.
            notificationManager.notify(1001, notification());
            handler.postDelayed(this, 5000);
        }
    };

    public void onCreate() {
        super.onCreate();
        store = Store.get(this);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications posted on the "trip" channel need the channel to exist first.
        notifications.createNotificationChannel(new NotificationChannel("trip", "代驾计程", NotificationManager.IMPORTANCE_LOW));
        // lastFix is always 0 in a new instance, so this fires whenever a trip is already active,
        // for example when the service is recreated.
        if (store.active != null && lastFix == 0) store.trackingMessage = "计费进行中 · 正在同步定位信号";
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Subscribes to each listed provider the device reports, with minimum distance 0 so every
     * update arrives. A provider that throws is skipped without blocking the rest.
     */
    private void subscribeProviders() {
        if (manager == null) return;
        List<String> providers = manager.getAllProviders();
        int accepted = 0;
        String[] names = {LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : names) {
            if (providers == null || !providers.contains(provider)) continue;
            // 网络定位每 2 秒一次，其余每秒一次
            long interval = LocationManager.NETWORK_PROVIDER.equals(provider) ? 2000 : 1000;
            try {
                manager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
                accepted++;
            } catch (Exception ignored) {}
        }
        if (accepted == 0) {
            store.trackingMessage = "系统定位服务未开启，请打开手机「位置信息/GPS」开关";
            return;
        }
        // 从 15 秒内、精度不超过 65 米的上次定位中取最精确的一个作为初始坐标
        long now = System.currentTimeMillis();
        Location best = null;
        String[] preferred = {LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER,
                LocationManager.NETWORK_PROVIDER};
        for (String provider : preferred) {
            if (providers == null || !providers.contains(provider)) continue;
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location == null) continue;
                long fixTime = location.getTime();
                // A fix time of 0 is treated as unknown and not rejected for age.
                if (fixTime > 0 && Math.abs(now - fixTime) > 15000) continue;
                if (!location.hasAccuracy() || location.getAccuracy() > 65) continue;
                // Example: GPS at 40 m and fused at 20 m both qualify, so the fused fix at 20 m is
                // kept.
                if (best == null || location.getAccuracy() < best.getAccuracy()) best = location;
            } catch (Exception ignored) {}
        }
        // The cached fix is fed in like a live update, so the filter gets an early baseline.
        if (best != null) onLocationChanged(best);
    }

    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent yields an empty action and falls through to the permission check.
        String action = intent == null ? "" : intent.getAction();
        if ("cancel".equals(action)) {
            starting = false;
            store.pendingPassengerPhone = "";
            stopSelf();
            return START_NOT_STICKY;
        }
        // 没有定位权限时不启动定位前台服务
        if (!hasLocationPermission()) {
            starting = false;
            store.trackingMessage = "未授予位置权限，自动计程暂停（请在系统设置允许精确位置）";
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Only start and manual begin the trip here. With other actions, the trip begins at
            // the first accepted fix when starting is set.
            if (("start".equals(action) || "manual".equals(action)) && store.active == null) {
                starting = false;
                meter.reset();
                if (!store.begin()) { stopSelf(); return START_NOT_STICKY; }
                store.trackingMessage = "计费已开启 · 正在搜索 GPS 定位信号…";
            }
            // Android 10+ 以定位类型（TYPE_LOCATION）启动前台服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1001, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1001, notification());

            // Repeated start commands reuse the existing subscription and tick instead of adding a
            // second one.
            if (!running) {
                running = true;
                meter.reset();
                subscribeProviders();
                handler.post(tick);
            }
        } catch (RuntimeException e) {
            running = false;
            starting = false;
            store.trackingMessage = "计费已开启 · 请保持应用在前台并检查定位权限";
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private Notification notification() {
        PendingIntent click = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Example: 12345 m and a total of 5800 cents show as 12.35 公里 · ¥58.00.
        String summary = store.active == null
                ? "正在准备计程"
                : String.format(Locale.CHINA, "%.2f 公里 · ¥%.2f", store.active.meters / 1000.0,
                store.active.total(System.currentTimeMillis()) / 100.0);
        return new Notification.Builder(this, "trip").setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("代驾助手正在计程").setContentText(summary)
                .setOngoing(true).setContentIntent(click).build();
    }

    public void onLocationChanged(Location location) {
        if (location == null) return;
        // Once the store is read-only nothing can be saved, so the service shows the store's error
        // and stops.
        if (!store.writable) {
            store.trackingMessage = store.error;
            stopSelf();
            return;
        }
        // 不把超过 30 秒的旧定位当成当前轨迹
        if (location.getTime() > 0 && System.currentTimeMillis() - location.getTime() > 30000) return;
        // 优先使用定位报告自身的时钟；其值不合理时改用当前时钟
        long nowMs = SystemClock.elapsedRealtime();
        long reportMs = location.getElapsedRealtimeNanos() / 1_000_000;
        // Example: with nowMs 100000, a report at 95000 is 5 s old and is used, while one at 80000
        // is 20 s old and nowMs is used instead. Reports more than 1 s ahead of now are also
        // replaced.
        long clockMs = (reportMs > 0 && reportMs <= nowMs + 1000 && nowMs - reportMs <= 9000)
                ? reportMs : nowMs;
        // 外部请求重新建立基准时先重置里程过滤器
        if (resetRequested) {
            meter.reset();
            resetRequested = false;
        }
        // A missing accuracy becomes 999 m and is passed to the filter as a poor fix.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 999;
        double added = meter.accept(location.getLatitude(), location.getLongitude(), accuracy, clockMs, nowMs);
        if (added < 0) {
            // 尚无有效定位时提示初始定位精度
            if (store.active != null && lastFix == 0 && accuracy > 65 && accuracy < 500) {
                store.trackingMessage = "初步定位精度约 " + Math.round(accuracy) + " 米（室内/遮挡），驶出后自动精确计程";
            }
            return;
        }
        // Recorded for every accepted fix, even when no trip is active, so the tick's gap timer
        // restarts.
        lastFix = nowMs;
        if (starting) {
            // 等待首个有效定位的订单在此开始计费
            starting = false;
            if (store.active == null && !store.begin()) {
                stopSelf();
                return;
            }
        }
        Trip trip = store.active;
        if (trip == null) return;
        store.trackingMessage = "定位正常 · 精度约 " + Math.round(accuracy) + " 米";
        // While waiting, distance is discarded and the filter's baseline is dropped, so the first
        // fix after waiting does not count the whole gap.
        if (trip.waitingSince != 0) {
            // 等候时不计入里程；恢复行驶后从新基准开始计算
            meter.reset();
            return;
        }
        trip.meters += added;
        // 仅在有位移或轨迹为空时记录轨迹点
        if (added > 0 || trip.route.isEmpty()) trip.route.add(new double[]{location.getLatitude(), location.getLongitude()});
        // 轨迹点超过 6000 个时隔点删除，限制存储增长
        if (trip.route.size() > 6000) {
            // Walking down from size-2 in steps of two removes every second interior point while
            // keeping the first and last, and removing from the end keeps lower indices valid.
            // Example: 6001 points lose odd indices 1 to 5999 and keep 3001.
            for (int index = trip.route.size() - 2; index > 0; index -= 2) trip.route.remove(index);
        }
        // Each fix that reaches this point rewrites the whole store file.
        store.save();
    }
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    public void onProviderEnabled(String provider) {}
    /**
     * Only GPS being disabled affects tracking; other providers are ignored.
     */
    public void onProviderDisabled(String provider) {
        // GPS 关闭时重置基准并标记轨迹中断
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            meter.reset();
            store.trackingMessage = "GPS 定位已关闭，请开启手机位置服务以自动累计里程";
            if (store.active != null) {
                store.active.trackingGap = true;
                store.save();
            }
        }
    }
    public IBinder onBind(Intent intent) { return null; }
    /**
     * Clears the static flags so a later start subscribes again, and drops any pending tick and
     * location updates.
     */
    public void onDestroy() {
        running = false;
        starting = false;
        handler.removeCallbacksAndMessages(null);
        if (manager != null) manager.removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
