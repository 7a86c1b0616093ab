/*
 * Shared set-up of the Robolectric tests: a new Store and cleared TrackingService flags for each
 * test (reset by reflection, as the app keeps them for its process), and the steps a user or the
 * system takes on the app: a driver, granted permissions, the started service, a GPS fix and the
 * views on the screen.
 */
package cn.lorvotor.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorvotor.app.core.FareRule;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;

    @Before
    public void resetProcess() throws Exception {
        Field instance = Store.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String flag : new String[]{"running", "starting", "resetRequested"})
            TrackingService.class.getField(flag).setBoolean(null, false);
        app = RuntimeEnvironment.getApplication();
    }

    protected Store store() {
        return Store.get(app);
    }

    /** A driver with ¥30 for 3 km, ¥5 a further km, 5 free minutes and ¥1 a minute after them. */
    protected Store.Driver driver(String name) {
        Store.Driver driver = new Store.Driver(name);
        driver.rule = new FareRule();
        driver.rule.baseCents = 3000;
        driver.rule.includedMeters = 3000;
        driver.rule.extraCents = 500;
        driver.rule.freeWaitingMinutes = 5;
        driver.rule.waitingCents = 100;
        store().drivers.add(driver);
        store().selectedID = driver.id;
        return driver;
    }

    protected void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Runs the service that the app last started, as the system would. */
    protected ServiceController<TrackingService> startedService() {
        return Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** A fresh GPS fix two seconds after the previous one, 5 m accurate. */
    protected void fix(double latitude, double longitude) {
        idle(2);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The visible view whose hint or first line of text is exactly this. */
    protected static View view(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    protected static void click(Activity activity, String text) {
        view(activity, text).performClick();
    }

    protected static void type(Activity activity, String hint, String text) {
        ((TextView) view(activity, hint)).setText(text);
    }

    protected static boolean shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** All visible texts on the screen, one a line. */
    protected static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        find(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static View find(View view, Object wanted) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView text) {
            if (wanted instanceof StringBuilder texts) texts.append(text.getText()).append('\n');
            else if (wanted.equals(text.getText().toString().split("\n")[0]) || wanted.equals(String.valueOf(text.getHint()))) return view;
        }
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }
}
