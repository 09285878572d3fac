/*
 * Keeps one process-wide registry that maps event names to lists of Java observers, and forwards
 * named notes with optional map data to native code. Registering creates a name's list on first
 * use, while removal and delivery never create one. post() moves to the UI thread before the
 * lookup, then calls each observer in registration order. Exceptions are caught per observer, so
 * one that throws does not stop the rest.
 */
package com.mz.jix;

import android.util.Log;

import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;

import java.util.ArrayList;
import java.util.HashMap;

public class EventManager {

    private static EventManager _instance = new EventManager();
    private NodeMap _nodes = new NodeMap();

    private EventManager() {}

    public static EventManager instance() {
        return _instance;
    }

    public void postIxNote(String ixEventName) {
        postIxNote(ixEventName, null);
    }

    /**
     * data may be null, as the one-argument form passes, and it is handed unchanged to native
     * code; nothing is posted when the native library is not loaded.
     */
    public void postIxNote(String ixEventName, HashMap<?, ?> data) {
        if (LibLoader.loaded()) {
            nativePostIxNote(ixEventName, data);
        } else {
            Core.logw("native ix note " + ixEventName + " will not be posted due to so load failure");
        }
    }

    /**
     * An observer added twice is stored twice and is notified twice per event.
     */
    public void registerObserver(String ixEventName, EventObserver observer) {
        getNode(ixEventName, true).addObserver(observer);
    }

    /**
     * Removes only the first matching entry; an unknown name is ignored.
     */
    public void unregister(String ixEventName, EventObserver observer) {
        Core.logd(String.format("remove observer for event id %s", ixEventName));
        ObserversNode node = getNode(ixEventName, false);
        if (node != null) {
            node.removeObserver(observer);
        }
    }

    public void unregisterAll(String ixEventName) {
        Core.logd(String.format("remove all observers for event id %s", ixEventName));
        ObserversNode node = getNode(ixEventName, false);
        if (node != null) {
            node.removeAll();
        }
    }

    public void unregisterAll() {
        Core.logw(String.format("remove all for all events -- NOT impelemented"));
    }

    /**
     * The name is looked up inside the UI-thread runnable, so the observers registered when it
     * runs are the ones notified.
     */
    void post(final String ixEventName, final Object eventData) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObserversNode node = getNode(ixEventName, false);

                if (node != null) {
                    node.notifyObservers(ixEventName, eventData);
                } else {
                    Core.logd(String.format("EventManager: no observers for event %s", ixEventName));
                }
            }
        });
    }

    /**
     * With doCreate false, a missing name yields null and the map is left unchanged; with true, a
     * new empty node is stored and returned.
     */
    private ObserversNode getNode(String ixEventName, boolean doCreate) {
        ObserversNode node = _nodes.get(ixEventName);
        if (node == null && doCreate) {
            node = new ObserversNode(ixEventName);
            _nodes.put(ixEventName, node);
        }
        return node;
    }

    private ObserversNode getObservable(String ixEventName) {
        return getNode(ixEventName, true);
    }

    private class ObserversNode {

        private final ArrayList<EventObserver> _observers = new ArrayList<>();
        private final String _eventName;

        public ObserversNode(String ixEventName) {
            _eventName = ixEventName;
        }

        boolean addObserver(EventObserver observer) {
            _observers.add(observer);
            return true;
        }

        void removeObserver(EventObserver observer) {
            _observers.remove(observer);
        }

        void removeAll() {
            _observers.clear();
        }

        /**
         * An observer that throws has its stack trace stored as crash data, and the loop goes on
         * to the next observer.
         */
        void notifyObservers(String ixEventName, Object eventData) {
            for (EventObserver observer : _observers) {
                try {
                    observer.onIxEvent(ixEventName, eventData);
                } catch (Exception e) {
                    // swallow this since we can't control the code in the observer.onIxEvent handler
                    e.printStackTrace();

                    CrashReporter.instance().setCrashData("EventManager:JavaException", Log.getStackTraceString(e));
                    Core.loge("exception in observer onIxEvent handler");
                }
            }
        }
    }

    private class NodeMap extends HashMap<String, ObserversNode> {
    }

    public static native void nativePostIxNote(String ixEventName, HashMap<?, ?> data);
}
