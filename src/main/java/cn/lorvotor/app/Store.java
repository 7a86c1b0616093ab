/*
 * Keeps the app's drivers, finished trips and the single active trip in memory, and persists all
 * of them as one JSON document in orders.json through AtomicFile. One process-wide instance is
 * built from the application context, and its constructor loads the file if it exists. save()
 * serializes the whole state with json() and replaces the file. If a load or a write fails, the
 * store clears writable and sets error, and from then on save(), begin() and finish() report
 * failure. begin() turns the selected driver and any pending passenger phone into a new active
 * trip, finish() moves that trip to the front of trips, and both persist at once.
 */
package cn.lorvotor.app;

import android.content.Context;
import android.util.AtomicFile;

import cn.lorvotor.app.core.FareRule;
import cn.lorvotor.app.core.Trip;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    /**
     * A new driver gets a random UUID; load() then overwrites it with the stored id. The rule may
     * be null, and begin() refuses to start a trip in that case.
     */
    public static final class Driver {
        public String id = UUID.randomUUID().toString();
        public String name;
        public FareRule rule;
        public Driver(String name) { this.name = name; }
    }

    public final ArrayList<Driver> drivers = new ArrayList<>();
    public final ArrayList<Trip> trips = new ArrayList<>();
    public Trip active;
    public String selectedID = "";
    public String pendingPassengerPhone = "";
    public String trackingMessage = "接单后开启定位";
    public String error;
    /**
     * Nothing sets this back to true, so once a load or save fails the instance stays read-only
     * until the process restarts.
     */
    public boolean writable = true;

    private static Store instance;
    private final AtomicFile file;
    final File directory;
    /**
     * Holds the JSON text of the last successful load or write. It starts as an empty object so
     * that a failed first save rolls back to an empty state.
     */
    private String lastGood = "{}";

    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * is kept rather than the caller's.
     */
    public static synchronized Store get(Context context) {
        if (instance == null) instance = new Store(context.getApplicationContext());
        return instance;
    }

    private Store(Context context) {
        directory = context.getFilesDir();
        file = new AtomicFile(new File(directory, "orders.json"));
        // With no file yet, the state stays empty and writable. A save cut short on an older
        // Android leaves only the backup, which readFully() restores.
        if (!file.getBaseFile().exists() && !new File(directory, "orders.json.bak").exists()) return;
        try {
            String text = new String(file.readFully(), StandardCharsets.UTF_8);
            load(new JSONObject(text));
            // lastGood changes only after load() succeeds. On a parse failure writable becomes
            // false, so the unreadable file is never overwritten.
            lastGood = text;
        } catch (Exception e) {
            writable = false;
            error = "本机资料读取失败，原文件已保留，请勿卸载应用。";
        }
    }

    /**
     * Linear search by id; returns null when no driver matches selectedID.
     */
    public Driver selected() {
        for (Driver driver : drivers) if (driver.id.equals(selectedID)) return driver;
        return null;
    }

    /**
     * Each call rewrites the whole state. startWrite/finishWrite commit the new content as a unit,
     * and failWrite discards a partial write.
     */
    public boolean save() {
        if (!writable) return false;
        FileOutputStream output = null;
        try {
            String text = json().toString();
            output = file.startWrite();
            output.write(text.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            lastGood = text;
            return true;
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            // Reloads the last persisted text, so memory again matches disk and the change that
            // failed to save is dropped.
            try { load(new JSONObject(lastGood)); } catch (Exception ignored) {}
            writable = false;
            error = "保存失败，已保留上次资料。请检查储存空间后重新打开。";
            return false;
        }
    }

    /**
     * Builds a path only and creates no file; trip "abc" with kind "pay" gives qr_abc_pay.image in
     * the app's files directory.
     */
    public File qrFile(String tripID, String kind) {
        return new File(directory, "qr_" + tripID + "_" + kind + ".image");
    }

    public boolean begin() {
        Driver driver = selected();
        if (!writable || active != null || driver == null || driver.rule == null) return false;
        long now = System.currentTimeMillis();
        Trip trip = new Trip();
        trip.driverID = driver.id;
        trip.driverName = driver.name;
        // The trip stores the rule resolved for the start instant rather than driver.rule itself.
        trip.rule = driver.rule.resolvedForStart(now);
        trip.startedAt = now;
        trip.passengerPhone = pendingPassengerPhone == null ? "" : pendingPassengerPhone;
        pendingPassengerPhone = "";
        active = trip;
        // Returns false when the write fails, in which case the rollback in save() has already
        // removed the new active trip.
        return save();
    }

    public Trip finish() {
        if (!writable || active == null) return null;
        // Adds any open waiting interval into waitingMs; clearing waitingSince then marks the trip
        // as not waiting.
        active.waitingMs = active.waitingAt(System.currentTimeMillis());
        active.waitingSince = 0;
        active.endedAt = System.currentTimeMillis();
        // Index 0 keeps the newest trip first.
        trips.add(0, active);
        Trip result = active;
        active = null;
        // If the save fails the state reverts to lastGood, which puts this trip back as active,
        // and null is returned.
        return save() ? result : null;
    }

    /**
     * A missing rule or a missing active trip is written as JSON null, which load() and readRule()
     * treat as absent.
     */
    public JSONObject json() throws JSONException {
        JSONObject root = new JSONObject()
                .put("version", 1).put("selected", selectedID);
        JSONArray driverArray = new JSONArray(), tripArray = new JSONArray();
        for (Driver d : drivers) driverArray.put(new JSONObject()
                .put("id", d.id).put("name", d.name)
                .put("rule", d.rule == null ? JSONObject.NULL : ruleJSON(d.rule)));
        for (Trip t : trips) tripArray.put(tripJSON(t));
        return root.put("drivers", driverArray).put("trips", tripArray)
                .put("active", active == null ? JSONObject.NULL : tripJSON(active));
    }

    /**
     * The lists are cleared first. Missing drivers or trips arrays are tolerated, but a driver
     * without name or id throws JSONException.
     */
    private void load(JSONObject root) throws JSONException {
        drivers.clear(); trips.clear();
        selectedID = root.optString("selected", "");
        JSONArray driverArray = root.optJSONArray("drivers"), tripArray = root.optJSONArray("trips");
        if (driverArray != null) for (int i = 0; i < driverArray.length(); i++) {
            JSONObject o = driverArray.getJSONObject(i);
            Driver d = new Driver(o.getString("name")); d.id = o.getString("id");
            d.rule = o.isNull("rule") ? null : readRule(o.getJSONObject("rule"));
            drivers.add(d);
        }
        if (tripArray != null) for (int i = 0; i < tripArray.length(); i++) trips.add(readTrip(tripArray.getJSONObject(i)));
        active = root.isNull("active") || !root.has("active") ? null : readTrip(root.getJSONObject("active"));
    }

    private static JSONObject ruleJSON(FareRule r) throws JSONException {
        JSONObject o = new JSONObject().put("base", r.baseCents).put("included", r.includedMeters)
                .put("extra", r.extraCents).put("waiting", r.waitingCents).put("free", r.freeWaitingMinutes);
        // Night fields are written only when nightBaseCents is non-negative. readRule() defaults
        // missing ones to -1 and to minutes of day 420 (07:00) and 1200 (20:00).
        if (r.nightBaseCents >= 0) o.put("nightBase", r.nightBaseCents).put("dayStart", r.dayStartMinute).put("nightStart", r.nightStartMinute);
        return o;
    }

    private static FareRule readRule(JSONObject o) throws JSONException {
        FareRule r = new FareRule();
        r.baseCents = o.getLong("base"); r.includedMeters = o.getDouble("included");
        r.extraCents = o.getLong("extra"); r.waitingCents = o.getLong("waiting");
        r.freeWaitingMinutes = o.getInt("free");
        r.nightBaseCents = o.optLong("nightBase", -1);
        r.dayStartMinute = o.optInt("dayStart", FareRule.DEFAULT_DAY_START); r.nightStartMinute = o.optInt("nightStart", FareRule.DEFAULT_NIGHT_START);
        return r;
    }

    /**
     * Route points are stored as two-element [p[0], p[1]] arrays, and adjustments as meters/wait
     * pairs.
     */
    private static JSONObject tripJSON(Trip t) throws JSONException {
        JSONArray route = new JSONArray(), adj = new JSONArray();
        for (double[] p : t.route) route.put(new JSONArray().put(p[0]).put(p[1]));
        for (Trip.Adjustment a : t.adjustments) adj.put(new JSONObject().put("meters", a.meters()).put("wait", a.waitingMs()));
        return new JSONObject().put("id", t.id).put("driver", t.driverID).put("name", t.driverName)
                .put("rule", ruleJSON(t.rule)).put("start", t.startedAt).put("end", t.endedAt)
                .put("meters", t.meters).put("wait", t.waitingMs).put("waitSince", t.waitingSince)
                .put("surcharge", t.surchargeCents).put("note", t.note)
                .put("phone", t.passengerPhone == null ? "" : t.passengerPhone)
                .put("paid", t.paidAt).put("gap", t.trackingGap)
                .put("route", route).put("adjustments", adj);
    }

    /**
     * Every key is required except phone, which defaults to the empty string; any other missing
     * key throws and fails the whole load.
     */
    private static Trip readTrip(JSONObject o) throws JSONException {
        Trip t = new Trip(); t.id = o.getString("id"); t.driverID = o.getString("driver");
        t.driverName = o.getString("name"); t.rule = readRule(o.getJSONObject("rule"));
        t.startedAt = o.getLong("start"); t.endedAt = o.getLong("end"); t.meters = o.getDouble("meters");
        t.waitingMs = o.getLong("wait"); t.waitingSince = o.getLong("waitSince");
        t.surchargeCents = o.getLong("surcharge"); t.note = o.getString("note");
        t.passengerPhone = o.optString("phone", "");
        t.paidAt = o.getLong("paid"); t.trackingGap = o.getBoolean("gap");
        JSONArray route = o.getJSONArray("route"), adj = o.getJSONArray("adjustments");
        for (int i = 0; i < route.length(); i++) t.route.add(new double[]{route.getJSONArray(i).getDouble(0), route.getJSONArray(i).getDouble(1)});
        for (int i = 0; i < adj.length(); i++) t.adjustments.add(new Trip.Adjustment(adj.getJSONObject(i).getDouble("meters"), adj.getJSONObject(i).getLong("wait")));
        return t;
    }
}
