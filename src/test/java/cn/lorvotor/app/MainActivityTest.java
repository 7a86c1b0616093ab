/*
 * One test for each thing a driver does, each from MainActivity as a driver does it.
 */
package cn.lorvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import cn.lorvotor.app.core.Trip;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Each test starts from a new Store and cleared service flags, set by AppCase before it runs, and
 * drives the real activity through the texts and hints a driver sees.
 */
public class MainActivityTest extends AppCase {
    private MainActivity open() {
        // setup runs create, start and resume, so the resume check in onCreate and the first tick
        // have both run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A saved driver, granted permissions, and a trip started with 立即计费. */
    private MainActivity running() {
        driver("张三");
        // Saving puts the driver on file, so a later resetProcess reloads it instead of losing it.
        store().save();
        // Granted before the click, so track starts the service directly and no permission dialog
        // is involved.
        grant();
        MainActivity activity = open();
        click(activity, "立即计费");
        startedService();
        // One idle second lets the tick run, so the meter text is on screen.
        idle(1);
        return activity;
    }

    @Test
    public void opensOnTheSelectedDriverAndItsRule() throws Exception {
        driver("张三");
        store().save();
        // Dropping the Store instance makes open read the file, so the assert checks what was
        // saved, not memory.
        resetProcess();
        String screen = screen(open());
        assertTrue(screen, screen.contains("当前司机：张三\n起步价 ¥30.00，含 3.0 公里，超出每公里 ¥5.00，免费等候 5 分钟，之后每分钟 ¥1.00"));
        assertTrue(screen, screen.contains("接单后开启定位"));
    }

    @Test
    public void anUnreadableFileShowsTheErrorAndChangesNothing() throws Exception {
        File file = new File(app.getFilesDir(), "orders.json");
        // An unparseable file must leave the app read-only and leave the file exactly as it was.
        Files.writeString(file.toPath(), "{broken");
        MainActivity activity = open();
        assertTrue(screen(activity).contains("本机资料读取失败，原文件已保留，请勿卸载应用。"));
        type(activity, "司机姓名", "张三");
        click(activity, "添加司机");
        assertTrue(screen(activity).contains("资料只读，改动未保存"));
        assertTrue(store().drivers.isEmpty());
        assertEquals("{broken", Files.readString(file.toPath()));
    }

    @Test
    public void addsASelectedDriverWithANightTierAndRefusesBadInput() throws Exception {
        MainActivity activity = open();
        type(activity, "起步价（元）", "30");
        type(activity, "含公里", "3");
        // Three decimals are refused, but the first click fails earlier, on the missing name.
        type(activity, "超出每公里（元）", "5.555");
        type(activity, "免费等候分钟", "5");
        type(activity, "等候每分钟（元）", "1");
        type(activity, "夜间起步价（元，可不填）", "40");
        click(activity, "添加司机");
        assertTrue(screen(activity).contains("请填写司机姓名"));
        type(activity, "司机姓名", "张三");
        click(activity, "添加司机");
        assertTrue(screen(activity).contains("格式不正确，未保存"));
        assertTrue(store().drivers.isEmpty());
        type(activity, "超出每公里（元）", "5");
        click(activity, "添加司机");
        // The time fields kept their prefilled defaults, so the tier reads 07:00 to 20:00 by day
        // with the typed night base.
        assertTrue(screen(activity).contains("白天 07:00～20:00 起步价 ¥30.00；夜间 20:00～次日07:00 起步价 ¥40.00"));
        resetProcess();
        Store.Driver driver = store().selected();
        assertEquals("张三", driver.name);
        // The typed 3 km is stored as 3000 metres.
        assertEquals(3000, driver.rule.includedMeters, 0);
        assertEquals(500, driver.rule.extraCents);
        assertEquals(4000, driver.rule.nightBaseCents);
    }

    @Test
    public void choosesTheDriverForTheNextTrip() throws Exception {
        driver("张三");
        driver("李四");
        store().save();
        MainActivity activity = open();
        click(activity, "张三");
        assertTrue(screen(activity).contains("当前司机：张三"));
        resetProcess();
        assertTrue(store().begin());
        // A trip begun after reload takes the driver chosen by the click.
        assertEquals("张三", store().active.driverName);
    }

    @Test
    public void takesAnOrderThatBeginsAtTheFirstFixWithTheNightBase() {
        Store.Driver driver = driver("张三");
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        driver.rule.nightBaseCents = 4000;
        // Day starts an hour after now and night two hours after, so now lies in the night span
        // that runs to the next day start; at 10:00, night runs from 12:00 to 11:00 the next day.
        driver.rule.dayStartMinute = minute + 60;
        driver.rule.nightStartMinute = minute + 120;
        store().save();
        MainActivity activity = open();
        type(activity, "乘客手机号", "13800000000");
        click(activity, "接单");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        grant();
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so this answers every
        // request as granted.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        startedService();
        assertTrue(TrackingService.starting);
        // Taking an order starts the service but creates no trip until a fix arrives.
        assertNull(store().active);
        fix(31.2, 121.4);
        Trip trip = store().active;
        assertEquals("13800000000", trip.passengerPhone);
        assertEquals(4000, trip.rule.baseCents);
        assertFalse(TrackingService.starting);
    }

    @Test
    public void startsMeteringAtOnce() {
        MainActivity activity = running();
        assertNotNull(store().active);
        // At zero kilometres and no waiting the meter shows the bare base fare.
        assertTrue(screen(activity).contains("0.00 公里\n等候 0 分钟\n¥30.00"));
    }

    @Test
    public void cancelsAnOrderWaitingForItsFirstFix() {
        driver("张三");
        store().save();
        grant();
        MainActivity activity = open();
        type(activity, "乘客手机号", "13800000000");
        click(activity, "接单");
        ServiceController<TrackingService> service = startedService();
        click(activity, "取消订单");
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("cancel", cancel.getAction());
        // The cancel intent goes to the same service instance that is still waiting for its first
        // fix.
        service.withIntent(cancel).startCommand(0, 2);
        assertFalse(TrackingService.starting);
        assertEquals("", store().pendingPassengerPhone);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(store().active);
    }

    @Test
    public void metersFixesOnTheScreenAndInTheNotification() throws Exception {
        MainActivity activity = running();
        fix(31.2, 121.4);
        fix(31.2005, 121.4);
        // 0.0005 degrees of latitude is about 55.6 m, at roughly 111.2 km per degree, so the first
        // fix sets the baseline and the second adds the distance.
        assertEquals(55.6, store().active.meters, 0.5);
        // Idling lets the tick redraw the meter after the fixes.
        idle(5);
        assertTrue(screen(activity).contains("0.06 公里\n等候 0 分钟\n¥30.00"));
        assertTrue(screen(activity).contains("定位正常 · 精度约 5 米"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals("0.06 公里 · ¥30.00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        resetProcess();
        // Both fixes were saved in the route and survive a reload.
        assertEquals(2, store().active.route.size());
    }

    @Test
    public void waitsWithoutCountingDistance() throws Exception {
        MainActivity activity = running();
        click(activity, "开始等候");
        assertTrue(store().active.waitingSince > 0);
        fix(31.2, 121.4);
        fix(31.2005, 121.4);
        // Moving the start back three minutes makes ending the wait record about 180000 ms without
        // waiting in real time.
        store().active.waitingSince -= 180_000;
        click(activity, "结束等候");
        Trip trip = store().active;
        // Fixes during a wait add no distance.
        assertEquals(0, trip.meters, 0);
        assertEquals(0, trip.waitingSince);
        assertEquals(180_000, trip.waitingMs, 1000);
        assertTrue(TrackingService.resetRequested);
        resetProcess();
        assertEquals(trip.waitingMs, store().active.waitingMs);
    }

    private static void swipe(View view, float dx, float dy) {
        // Only the DOWN and UP positions matter to onMeterTouch, so a two-event gesture is enough.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
    }

    @Test
    public void correctsBySwipeAndUndoes() throws Exception {
        MainActivity activity = running();
        View meter = view(activity, "0.00 公里");
        swipe(meter, 300, 0);
        // A right swipe at zero kilometres is refused and records no adjustment.
        assertTrue(store().active.adjustments.isEmpty());
        // A small vertical drift still counts as a left swipe, adding one kilometre.
        swipe(meter, -300, 20);
        swipe(meter, 0, 300);
        assertEquals(1000, store().active.meters, 0);
        assertEquals(60_000, store().active.waitingMs);
        // Undo removes only the last correction, the added minute, and keeps the kilometre.
        click(activity, "撤销");
        assertEquals(0, store().active.waitingMs);
        resetProcess();
        assertEquals(1000, store().active.meters, 0);
        assertEquals(1, store().active.adjustments.size());
    }

    @Test
    public void setsASurchargeAndANote() throws Exception {
        MainActivity activity = running();
        type(activity, "附加费（元）", "1.234");
        click(activity, "保存附加费和备注");
        assertTrue(screen(activity).contains("附加费格式不正确，未保存"));
        type(activity, "附加费（元）", "20");
        type(activity, "备注", "高速费");
        click(activity, "保存附加费和备注");
        resetProcess();
        assertEquals(2000, store().active.surchargeCents);
        assertEquals("高速费", store().active.note);
        // 3000 base plus 2000 surcharge, at zero distance and no waiting, gives 5000.
        assertEquals(5000, store().active.total(System.currentTimeMillis()));
    }

    @Test
    public void finishesStopsTrackingAndShowsTheTotal() {
        MainActivity activity = running();
        click(activity, "结束行程");
        assertNull(store().active);
        assertEquals(1, store().trips.size());
        assertTrue(screen(activity).contains("行程结束，合计 ¥30.00"));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void listsTripsNewestFirstAndMarksOnePaid() throws Exception {
        driver("张三");
        store().pendingPassengerPhone = "13800000000";
        // Trips are built through the store alone; only the first has a phone, a note and a
        // tracking gap.
        store().begin();
        store().active.note = "高速";
        store().active.trackingGap = true;
        store().finish();
        store().begin();
        store().finish();
        MainActivity activity = open();
        String screen = screen(activity);
        String older = "张三 · 0.00 公里 · 等候 0 分钟 · ¥30.00\n乘客 13800000000 · 备注 高速 · 轨迹可能中断 · 未收款";
        // The newer trip, with an empty phone and note, is listed above the older one.
        assertTrue(screen, screen.indexOf("乘客  · 备注  · 未收款") < screen.indexOf(older));
        // The first 已收款 button in tree order belongs to the newest trip, at index 0.
        click(activity, "已收款");
        resetProcess();
        assertTrue(store().trips.get(0).paidAt > 0);
        assertEquals(0, store().trips.get(1).paidAt);
    }

    @Test
    public void aRestartKeepsTheTripAndResumesMetering() throws Exception {
        driver("张三");
        store().begin();
        // 1200 metres on file must show as 1.20 km after a reload.
        store().active.meters = 1200;
        store().save();
        resetProcess();
        grant();
        MainActivity activity = open();
        assertTrue(screen(activity).contains("当前司机：张三"));
        assertTrue(screen(activity).contains("1.20 公里"));
        Intent resumed = shadowOf(app).peekNextStartedService();
        // A resumed trip is tracked with a null action, the same as taking an order.
        assertNull(resumed.getAction());
        startedService();
        assertTrue(TrackingService.running);
    }

    @Test
    public void aFailedSaveRollsBackAndStaysReadOnly() throws Exception {
        driver("张三");
        driver("李四");
        store().save();
        // A directory where orders.json.new would go makes the next save fail, as the asserts
        // below show.
        assertTrue(new File(app.getFilesDir(), "orders.json.new").mkdir());
        MainActivity activity = open();
        click(activity, "张三");
        // The failed save rolled the selection back to the driver selected last.
        assertEquals("李四", store().selected().name);
        assertFalse(store().writable);
        assertTrue(screen(activity).contains("保存失败，改动未保留：保存失败，已保留上次资料。"));
        // Once read-only, a further click only shows the read-only notice.
        click(activity, "张三");
        assertTrue(screen(activity).contains("资料只读，改动未保存"));
    }
}
