/*
 * Trip's corrections and swipe directions.
 */
package cn.lorvotor.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TripTest {
    @Test
    public void adjustClampsAtZeroAndUndoRestores() {
        Trip trip = new Trip();
        trip.meters = 400;
        // The second and third arguments are now and editableUntil. Removing a kilometre from 400
        // m clamps to 0 and still reports a change. Removing again, or removing a minute with no
        // waiting, changes nothing and returns false.
        assertTrue(trip.adjust(Trip.Direction.REMOVE_KM, 0, 10));
        assertEquals(0, trip.meters, 0);
        assertFalse(trip.adjust(Trip.Direction.REMOVE_KM, 0, 10));
        assertFalse(trip.adjust(Trip.Direction.REMOVE_MINUTE, 0, 10));
        // The undo brings back 400 m; after that there is nothing left to undo.
        assertTrue(trip.undo(0, 10));
        assertEquals(400, trip.meters, 0);
        assertFalse(trip.undo(0, 10));
    }

    @Test
    public void adjustAndUndoAreRefusedOnAnEndedOrPaidTripAndAfterEditableUntil() {
        Trip trip = new Trip();
        assertTrue(trip.adjust(Trip.Direction.ADD_KM, 0, 10));
        // When now equals editableUntil, both adjust and undo are refused.
        assertFalse(trip.adjust(Trip.Direction.ADD_KM, 10, 10));
        assertFalse(trip.undo(10, 10));
        trip.paidAt = 5;
        assertFalse(trip.adjust(Trip.Direction.ADD_KM, 0, 10));
        assertFalse(trip.undo(0, 10));
        trip.paidAt = 0;
        trip.endedAt = 5;
        assertFalse(trip.adjust(Trip.Direction.ADD_MINUTE, 0, 10));
        assertFalse(trip.undo(0, 10));
        // Only the first ADD_KM took effect, adding 1000 m.
        assertEquals(1000, trip.meters, 0);
    }

    @Test
    public void anOpenWaitIsFoldedOnAdjustAndUndo() {
        Trip trip = new Trip();
        trip.waitingSince = 1000;
        // The open wait of 60,000 ms is folded into waitingMs together with the added minute
        // (120,000). waitingSince moves to 61,000 so that stretch is not counted twice.
        assertTrue(trip.adjust(Trip.Direction.ADD_MINUTE, 61_000, Long.MAX_VALUE));
        assertEquals(120_000, trip.waitingMs);
        assertEquals(61_000, trip.waitingSince);
        assertEquals(120_000, trip.waitingAt(61_000));
        // Undo folds the next 60,000 ms (180,000 in all) and then takes back the added minute,
        // which leaves 120,000.
        assertTrue(trip.undo(121_000, Long.MAX_VALUE));
        assertEquals(120_000, trip.waitingAt(121_000));
    }

    @Test
    public void swipeGivesTheDominantDirectionOrNull() {
        // The first two arguments are the x and y movement and the third is the minimum. Left
        // gives ADD_KM, right REMOVE_KM, positive y ADD_MINUTE and negative y REMOVE_MINUTE. Close
        // axes, a move under 50 or NaN give null.
        assertEquals(Trip.Direction.ADD_KM, Trip.swipe(-100, 20, 50));
        assertEquals(Trip.Direction.REMOVE_KM, Trip.swipe(100, -20, 50));
        assertEquals(Trip.Direction.ADD_MINUTE, Trip.swipe(20, 100, 50));
        assertEquals(Trip.Direction.REMOVE_MINUTE, Trip.swipe(0, -100, 50));
        assertNull(Trip.swipe(100, 80, 50));
        assertNull(Trip.swipe(40, 0, 50));
        assertNull(Trip.swipe(Double.NaN, 0, 50));
    }
}
