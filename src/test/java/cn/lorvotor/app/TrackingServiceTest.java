/*
 * TrackingService's rules that the screen rests on: no permission, a read-only store, and the marks
 * of a gap in tracking.
 */
package cn.lorvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class TrackingServiceTest extends AppCase {
    /**
     * Builds the service with an Intent carrying the given action (null leaves it without one),
     * then runs onCreate and one start command with flags 0 and start id 1.
     */
    private ServiceController<TrackingService> start(String action) {
        return Robolectric.buildService(TrackingService.class, new Intent(app, TrackingService.class).setAction(action))
                .create().startCommand(0, 1);
    }

    @Test
    public void withoutLocationPermissionItSaysSoAndStops() {
        driver("张三");
        TrackingService.starting = true;
        ServiceController<TrackingService> service = start("start");
        assertTrue(store().trackingMessage.startsWith("未授予位置权限"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(TrackingService.starting);
        // The service stops before any trip is begun.
        assertNull(store().active);
    }

    @Test
    public void aReadOnlyStoreShowsItsErrorAndStops() throws Exception {
        // With orders.json holding a bare JSON array and no driver added, the store is in the
        // read-only state this test is about.
        Files.writeString(new File(app.getFilesDir(), "orders.json").toPath(), "[]");
        grant();
        TrackingService.starting = true;
        // There is no action here, and one fix is delivered before the assertions.
        ServiceController<TrackingService> service = start(null);
        fix(31.2, 121.4);
        // The screen's tracking message is the store's own error text, not a tracking text of its
        // own.
        assertEquals(store().error, store().trackingMessage);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(store().active);
    }

    @Test
    public void aLongGapOrGpsTurnedOffMarksTheTrip() throws Exception {
        driver("张三");
        grant();
        start("start");
        fix(31.2, 121.4);
        // After 24 of idle's units with no fix, the trip is not yet marked; six more, 30 in all,
        // mark it.
        idle(24);
        assertFalse(store().active.trackingGap);
        idle(6);
        assertTrue(store().active.trackingGap);
        assertTrue(store().trackingMessage.startsWith("GPS 信号较弱"));
        // Clearing the mark first makes the next assertions prove that turning GPS off sets it
        // again by itself.
        store().active.trackingGap = false;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Running the main looper delivers the provider-disabled change to the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(store().active.trackingGap);
        assertTrue(store().trackingMessage.startsWith("GPS 定位已关闭"));
        // The mark survives a reload from orders.json.
        resetProcess();
        assertTrue(store().active.trackingGap);
    }
}
