/*
 * Base observer whose generic callback passes only HashMap payloads on to a typed overload that
 * subclasses override; other payloads are dropped.
 */
package com.mz.jix;

import java.util.HashMap;

public abstract class EventObserver {

    public void onIxEvent(String ixEventId, Object eventData) {
        if (eventData instanceof HashMap) {
            onIxEvent(ixEventId, (HashMap<String, Object>) eventData);
        }
    }

    public void onIxEvent(String ixEventId, HashMap<String, Object> eventData) {

    }
}
