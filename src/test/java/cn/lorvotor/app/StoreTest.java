/*
 * Store's rules that the screen rests on: what orders.json keeps across a restart, and when begin()
 * refuses. A failed save and an unreadable file are tested from the screen (MainActivityTest).
 */
package cn.lorvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.lorvotor.app.core.Trip;

import java.io.File;

import org.junit.Test;

public class StoreTest extends AppCase {
    @Test
    public void driversTripsAndTheActiveTripSurviveANewInstance() throws Exception {
        Store.Driver night = driver("李四");
        night.rule.nightBaseCents = 4000;
        night.rule.dayStartMinute = 1320;
        night.rule.nightStartMinute = 360;
        driver("张三").rule = null;
        store().selectedID = night.id;
        store().pendingPassengerPhone = "13800000000";
        assertTrue(store().begin());
        Trip trip = store().active;
        trip.route.add(new double[]{31.2, 121.4});
        trip.adjust(Trip.Direction.ADD_KM, 1, Long.MAX_VALUE);
        trip.surchargeCents = 500;
        trip.note = "高速";
        trip.trackingGap = true;
        store().finish().paidAt = 1;
        store().begin();
        store().active.waitingSince = 99;
        store().save();
        String saved = store().json().toString();
        resetProcess();
        assertEquals(saved, store().json().toString());
        assertEquals(4000, store().selected().rule.nightBaseCents);
        assertEquals(1320, store().selected().rule.dayStartMinute);
        assertEquals("13800000000", store().trips.get(0).passengerPhone);
        assertEquals(1000, store().trips.get(0).meters, 0);
        assertEquals(99, store().active.waitingSince);
        // A save killed midway on an older Android leaves only the backup, which still holds it all.
        File base = new File(app.getFilesDir(), "orders.json");
        assertTrue(base.renameTo(new File(app.getFilesDir(), "orders.json.bak")));
        resetProcess();
        assertEquals(saved, store().json().toString());
    }

    @Test
    public void beginRefusesWithoutASelectedDriverOrARule() {
        Store.Driver driver = driver("张三");
        store().selectedID = "";
        assertFalse(store().begin());
        store().selectedID = driver.id;
        driver.rule = null;
        assertFalse(store().begin());
    }
}
