/*
 * The app's start: one screen, built in code, on the process-wide Store. It shows the selected
 * driver with its rule, the tracking message and the store's error; adds and selects drivers;
 * takes an order or starts metering through TrackingService after asking for its permissions;
 * shows the active trip once a second with waiting, swipe corrections, surcharge, note and
 * finish; and lists finished trips, which can be marked paid. Every change goes through
 * store.save(), and a read-only store changes nothing and says so.
 */
package cn.lorvotor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorvotor.app.core.FareRule;
import cn.lorvotor.app.core.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only views, the swipe start and the pending service action; drivers, trips and messages
 * live in the process-wide Store, and the static flags of TrackingService tell the screen whether
 * an order is starting or metering is running.
 */
public final class MainActivity extends Activity {
    /**
     * Money and kilometre fields take decimals, while NUMBER is kept for the free waiting minutes,
     * which addDriver parses as a whole number.
     */
    private static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;

    /**
     * Bound to the main looper, so the tick runs on the UI thread, where the views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Refreshes the status texts and the live meter once a second while the screen is shown. */
    private final Runnable tick = new Runnable() {
        public void run() {
            showStatus();
            // Reposting from inside run keeps the loop going until onPause removes the callback,
            // and onResume posts it again.
            handler.postDelayed(this, 1000);
        }
    };
    private Store store;
    private TextView driverView, messageView, errorView, noticeView, meterView;
    private LinearLayout driverList, orderPanel, tripPanel, history;
    private EditText name, base, included, extra, freeWaiting, waitingPrice, nightBase, dayStart, nightStart;
    private EditText phone, surcharge, note;
    private Button cancelButton, waitButton;
    /** The action TrackingService is started with once the permission request is answered. */
    private String pendingAction;
    /**
     * Where the finger went down on the meter, read back on ACTION_UP to get the swipe vector.
     */
    private float downX, downY;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The same instance the service and the tests reach through Store.get, so changes made
        // here are seen there without reloading.
        store = Store.get(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 24, 24, 24);
        driverView = text(page);
        messageView = text(page);
        errorView = text(page);
        // Only the error line is coloured, so the store's error stands apart from the notice line
        // below it.
        errorView.setTextColor(0xFFC62828);
        noticeView = text(page);

        orderPanel = panel(page);
        phone = field(orderPanel, "乘客手机号", InputType.TYPE_CLASS_PHONE);
        button(orderPanel, "接单", v -> {
            // No trip exists yet, so the phone waits in the store; the tests show the service
            // begins the trip at the first fix, with this phone, and clears starting then.
            store.pendingPassengerPhone = phone.getText().toString().trim();
            // Set before track, because launch calls showStatus at once and this flag alone shows
            // the cancel button.
            TrackingService.starting = true;
            track(null);
        });
        // The "start" action makes the service begin the trip as soon as it starts, without
        // waiting for a fix.
        button(orderPanel, "立即计费", v -> track("start"));
        // Sent with plain startService to the service that is already waiting for a fix; the tests
        // show it clears starting and the pending phone and stops the service.
        cancelButton = button(orderPanel, "取消订单", v ->
                startService(new Intent(this, TrackingService.class).setAction("cancel")));

        tripPanel = panel(page);
        meterView = text(tripPanel);
        meterView.setTextSize(22);
        meterView.setOnTouchListener(this::onMeterTouch);
        waitButton = button(tripPanel, "开始等候", v -> toggleWaiting());
        button(tripPanel, "撤销", v -> {
            // Saves only when undo reports a change; the button lives in tripPanel, which is shown
            // only while store.active is set.
            if (!readOnly() && store.active.undo(System.currentTimeMillis(), Long.MAX_VALUE)) save();
        });
        surcharge = field(tripPanel, "附加费（元）", DECIMAL);
        note = field(tripPanel, "备注", InputType.TYPE_CLASS_TEXT);
        button(tripPanel, "保存附加费和备注", v -> saveSurcharge());
        button(tripPanel, "结束行程", v -> finishTrip());

        text(page).setText("司机");
        driverList = panel(page);
        name = field(page, "司机姓名", InputType.TYPE_CLASS_TEXT);
        base = field(page, "起步价（元）", DECIMAL);
        included = field(page, "含公里", DECIMAL);
        extra = field(page, "超出每公里（元）", DECIMAL);
        freeWaiting = field(page, "免费等候分钟", NUMBER);
        waitingPrice = field(page, "等候每分钟（元）", DECIMAL);
        nightBase = field(page, "夜间起步价（元，可不填）", DECIMAL);
        text(page).setText("白天开始 / 夜间开始（HH:MM）");
        dayStart = field(page, "白天开始", InputType.TYPE_CLASS_DATETIME);
        // Prefilled with the rule defaults, which the test shows as 07:00 and 20:00, so a driver
        // who only enters a night base gets those hours.
        dayStart.setText(FareRule.formatClock(FareRule.DEFAULT_DAY_START));
        nightStart = field(page, "夜间开始", InputType.TYPE_CLASS_DATETIME);
        nightStart.setText(FareRule.formatClock(FareRule.DEFAULT_NIGHT_START));
        button(page, "添加司机", v -> addDriver());

        text(page).setText("历史行程");
        history = panel(page);
        // The whole page scrolls, which is why onMeterTouch has to keep the ScrollView from taking
        // vertical swipes.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        refresh();
        // An active trip left from an earlier run resumes metering when the service is not running.
        if (store.active != null && !TrackingService.running) track(null);
    }

    protected void onResume() {
        super.onResume();
        refresh();
        // refresh runs first so lists changed while paused are rebuilt; the tick then keeps only
        // the status current.
        handler.post(tick);
    }

    protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * These helpers append to the parent in call order, so the order of calls in onCreate is the
     * order on screen.
     */
    private TextView text(ViewGroup parent) {
        TextView view = new TextView(this);
        parent.addView(view);
        return view;
    }

    private LinearLayout panel(ViewGroup parent) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        parent.addView(panel);
        return panel;
    }

    private EditText field(ViewGroup parent, String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        parent.addView(field);
        return field;
    }

    private Button button(ViewGroup parent, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private static String yuan(long cents) {
        // Locale.CHINA fixes the decimal point, so 3000 cents always reads ¥30.00 and 555 reads
        // ¥5.55.
        return String.format(Locale.CHINA, "¥%.2f", cents / 100.0);
    }

    private static String ruleLabel(FareRule r) {
        // includedMeters is a double, so 3000 m divided by 1000 prints as 3.0 km; the waiting
        // minutes are an int and print with %d.
        String label = String.format(Locale.CHINA, "起步价 %s，含 %.1f 公里，超出每公里 %s，免费等候 %d 分钟，之后每分钟 %s",
                yuan(r.baseCents), r.includedMeters / 1000, yuan(r.extraCents), r.freeWaitingMinutes, yuan(r.waitingCents));
        if (!r.hasTimeTier()) return label;
        // With a night tier the day span keeps baseCents and the night span shows nightBaseCents,
        // giving for example ¥30.00 by day and ¥40.00 at night.
        return label + "\n白天 " + r.daySpanLabel() + " 起步价 " + yuan(r.baseCents)
                + "；夜间 " + r.nightSpanLabel() + " 起步价 " + yuan(r.nightBaseCents);
    }

    /** Updates what changes on its own: the driver, the messages, the panels and the live meter. */
    private void showStatus() {
        Store.Driver driver = store.selected();
        driverView.setText(driver == null ? "请先添加司机和计费规则"
                : "当前司机：" + driver.name + "\n" + (driver.rule == null ? "未设置计费规则" : ruleLabel(driver.rule)));
        // Written by the tracking side; the tick shows its latest value within a second.
        messageView.setText(store.trackingMessage);
        errorView.setText(store.error == null ? "" : store.error);
        Trip trip = store.active;
        // Exactly one of the two panels is shown, chosen by whether a trip is active, while cancel
        // depends on the service's starting flag instead of on the trip.
        orderPanel.setVisibility(trip == null ? View.VISIBLE : View.GONE);
        tripPanel.setVisibility(trip == null ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(TrackingService.starting ? View.VISIBLE : View.GONE);
        // With no trip the meter is left stale, which is harmless because tripPanel is hidden.
        if (trip == null) return;
        long now = System.currentTimeMillis();
        // Metres become kilometres with two decimals and waiting is cut to whole minutes: 55.6 m
        // reads 0.06 km, and 119 s of waiting reads 1 minute.
        meterView.setText(String.format(Locale.CHINA, "%.2f 公里\n等候 %d 分钟\n%s\n左滑 +1 公里 · 右滑 −1 公里 · 下滑 +1 分钟 · 上滑 −1 分钟",
                trip.meters / 1000, trip.waitingAt(now) / 60_000, yuan(trip.total(now))));
        waitButton.setText(trip.waitingSince != 0 ? "结束等候" : "开始等候");
    }

    /** Also rebuilds the driver choice and the history, which change only through this screen. */
    private void refresh() {
        showStatus();
        // Both lists are cleared before rebuilding, so repeated refreshes never add duplicate
        // buttons.
        driverList.removeAllViews();
        for (Store.Driver driver : store.drivers) {
            // Each lambda captures its own driver, and the check mark marks the one whose id
            // equals selectedID.
            button(driverList, (driver.id.equals(store.selectedID) ? "✓ " : "") + driver.name, v -> {
                if (readOnly()) return;
                store.selectedID = driver.id;
                save();
            });
        }
        history.removeAllViews();
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        // Trips appear in the order of store.trips, which the test finds newest first.
        for (Trip trip : store.trips) {
            // Waiting and total are taken at endedAt rather than now, so a finished trip's figures
            // stay fixed.
            text(history).setText(String.format(Locale.CHINA, "%s %s · %.2f 公里 · 等候 %d 分钟 · %s\n乘客 %s · 备注 %s%s · %s",
                    format.format(new Date(trip.startedAt)), trip.driverName, trip.meters / 1000,
                    trip.waitingAt(trip.endedAt) / 60_000, yuan(trip.total(trip.endedAt)), trip.passengerPhone, trip.note,
                    trip.trackingGap ? " · 轨迹可能中断" : "", trip.paidAt != 0 ? "已收款" : "未收款"));
            // paidAt of zero means unpaid; only unpaid trips get a button, and a click stamps the
            // current time.
            if (trip.paidAt == 0) button(history, "已收款", v -> {
                if (readOnly()) return;
                trip.paidAt = System.currentTimeMillis();
                save();
            });
        }
    }

    private void notice(String text) {
        noticeView.setText(text);
    }

    /** A read-only store keeps nothing, so the screen tells so instead of changing anything. */
    private boolean readOnly() {
        // Every action that changes the store calls this first, so a read-only store gets a notice
        // instead of an edit.
        if (store.writable) return false;
        notice("资料只读，改动未保存：" + store.error);
        return true;
    }

    /** A failed save has rolled the store back and made it read-only. */
    private void save() {
        notice(store.save() ? "已保存" : "保存失败，改动未保留：" + store.error);
        // Redraws from the store in both cases, so after a failed save the screen shows the
        // rolled-back state.
        refresh();
    }

    private void track(String action) {
        // Kept in a field because a permission request answers later, in
        // onRequestPermissionsResult.
        pendingAction = action;
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // systems are asked only for location.
        String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : wanted) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        // Only missing permissions are requested; when none are missing the service starts without
        // a dialog.
        if (missing.isEmpty()) launch();
        else requestPermissions(missing.toArray(new String[0]), 1);
    }

    /** Without location permission TrackingService itself reports it and stops. */
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        launch();
    }

    private void launch() {
        // A null action takes an order or resumes a trip, while "start" meters at once; showStatus
        // then shows the cancel button set by the order.
        startForegroundService(new Intent(this, TrackingService.class).setAction(pendingAction));
        showStatus();
    }

    private void addDriver() {
        if (readOnly()) return;
        String driverName = name.getText().toString().trim();
        // The name is checked before any number, so an empty name is reported even when the
        // amounts are also bad.
        if (driverName.isEmpty()) {
            notice("请填写司机姓名");
            return;
        }
        FareRule rule = new FareRule();
        try {
            rule.baseCents = cents(base);
            // parseDouble accepts NaN and Infinity, so the finite check below rejects them; an
            // empty field throws here, like one that won't parse.
            rule.includedMeters = Double.parseDouble(included.getText().toString().trim()) * 1000;
            rule.extraCents = cents(extra);
            // parseInt throws on decimals and on empty text, so only whole minutes pass.
            rule.freeWaitingMinutes = Integer.parseInt(freeWaiting.getText().toString().trim());
            rule.waitingCents = cents(waitingPrice);
            if (!Double.isFinite(rule.includedMeters) || rule.includedMeters < 0 || rule.freeWaitingMinutes < 0) throw new NumberFormatException();
            // Night base, day start and night start are read only when a night base is given;
            // otherwise the time fields are ignored even when malformed.
            if (!nightBase.getText().toString().trim().isEmpty()) {
                rule.nightBaseCents = cents(nightBase);
                rule.dayStartMinute = clock(dayStart);
                rule.nightStartMinute = clock(nightStart);
            }
        } catch (NumberFormatException e) {
            notice("金额、公里、分钟或时间格式不正确，未保存");
            return;
        }
        // The new driver becomes the selected one; if the save fails, the store rolls both changes
        // back.
        Store.Driver driver = new Store.Driver(driverName);
        driver.rule = rule;
        store.drivers.add(driver);
        store.selectedID = driver.id;
        save();
    }

    private static long cents(EditText field) {
        // parseCents returns null for text it refuses, such as 5.555 in the test, and the throw
        // turns that into the single catch in addDriver.
        Long cents = FareRule.parseCents(field.getText().toString());
        if (cents == null) throw new NumberFormatException();
        return cents;
    }

    /** HH:MM as a minute of the day. */
    private static int clock(EditText field) {
        String text = field.getText().toString().trim();
        // Hours of one or two digits from 0 to 23 and minutes 00 to 59; 7:05 gives 425, 20:00
        // gives 1200, and 24:00 is refused.
        if (!text.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) throw new NumberFormatException();
        String[] parts = text.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private void toggleWaiting() {
        if (readOnly()) return;
        Trip trip = store.active;
        long now = System.currentTimeMillis();
        // A nonzero waitingSince means a wait is running; ending it folds the elapsed time into
        // waitingMs through waitingAt.
        if (trip.waitingSince == 0) trip.waitingSince = now;
        else {
            trip.waitingMs = trip.waitingAt(now);
            trip.waitingSince = 0;
            // The next fix starts a new baseline rather than counting the distance since the wait began.
            TrackingService.resetRequested = true;
        }
        save();
    }

    private boolean onMeterTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            // Keeps the page from scrolling away a vertical swipe.
            view.getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP && store.active != null) {
            Trip.Direction direction = Trip.swipe(event.getX() - downX, event.getY() - downY,
                    48 * getResources().getDisplayMetrics().density);
            // adjust may refuse, as a right swipe at zero kilometres does in the test, and then
            // nothing is saved.
            if (direction != null && !readOnly() && store.active.adjust(direction, System.currentTimeMillis(), Long.MAX_VALUE)) save();
        }
        // Consuming every event, DOWN included, is what makes the matching UP reach this listener.
        return true;
    }

    private void saveSurcharge() {
        if (readOnly()) return;
        Long cents = FareRule.parseCents(surcharge.getText().toString());
        if (cents == null) {
            notice("附加费格式不正确，未保存");
            return;
        }
        store.active.surchargeCents = cents;
        // The note is stored only together with a valid surcharge; a bad surcharge leaves both
        // unchanged.
        store.active.note = note.getText().toString().trim();
        save();
    }

    private void finishTrip() {
        // No readOnly check here: store.finish reports a failure itself by returning null and
        // setting store.error.
        Trip trip = store.finish();
        if (trip == null) {
            notice("未能结束行程：" + store.error);
            return;
        }
        // Stopped only after the trip has been finished in the store, so the service does not keep
        // metering a trip that has ended.
        stopService(new Intent(this, TrackingService.class));
        notice("行程结束，合计 " + yuan(trip.total(trip.endedAt)));
        refresh();
    }
}
