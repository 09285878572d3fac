package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private static class Recorder extends EventObserver {
        final List<Object> received = new ArrayList<>();

        @Override
        public void onIxEvent(String ixEventId, HashMap<String, Object> eventData) {
            received.add(eventData.get("k"));
        }
    }

    @Test
    public void requestsReachRegisteredObserversAndNotesReachTheEngine() {
        Robolectric.buildActivity(MainActivity.class).setup();
        EventManager events = EventManager.instance();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        events.registerObserver("Req", first);
        events.registerObserver("Req", second);
        // Registering second twice makes it receive each post twice, so one post gives it two "v"
        // entries.
        events.registerObserver("Req", second);
        HashMap<String, Object> data = new HashMap<>();
        data.put("k", "v");

        events.post("Req", data);
        // Data that is not a map adds nothing to either list.
        events.post("Req", "not a map");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("v"), first.received);
        assertEquals(List.of("v", "v"), second.received);

        events.unregister("Req", second);
        events.post("Req", data);
        shadowOf(Looper.getMainLooper()).idle();
        // One unregister drops only one of second's two registrations, so the next post still
        // takes it from 2 to 3 entries.
        assertEquals(3, second.received.size());

        events.unregisterAll("Req");
        events.post("Req", data);
        shadowOf(Looper.getMainLooper()).idle();
        // first ends at 2: one from the first post and one from the post after unregister.
        assertEquals(2, first.received.size());

        events.postIxNote("Note", data);
        assertTrue(EngineLog.lines().contains("note Note {k=v}"));
    }
}
