/*
 * Stand-in for the SKM framework's event-log service (not available here). The events live in
 * memory, shared by every client of this process, for as long as it runs. Event ids are numbers
 * counted up from the start time in milliseconds, so that they do not repeat after a restart.
 */
package com.alvotro.skm.elog.iface;

import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.FwException;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ELog {
    public static final String PROTOCOL = "skm.eventlog";

    private static final Map<String, Map> events = new ConcurrentHashMap<String, Map>();
    private static final AtomicLong nextEventId = new AtomicLong(System.currentTimeMillis());

    public static class Client {
        public Client(String protocol) {
        }

        /** create: records an event and answers its eventid; update: sets the end time (to) of an event. */
        public Action submitAction(Action action) throws FwException {
            Map answer = new Hashtable();
            if (action.name.equals("create")) {
                String eventId = String.valueOf(nextEventId.getAndIncrement());
                Map event = new Hashtable(action.parameters);
                event.put("eventid", eventId);
                events.put(eventId, event);
                answer.put("eventid", eventId);
            } else if (action.name.equals("update")) {
                Map event = events.get(String.valueOf(action.parameters.get("eventid")));
                if (event == null) {
                    throw new FwException("no event " + action.parameters.get("eventid") + " in the event log");
                }
                event.put("to", action.parameters.get("to"));
                answer.putAll(event);
            } else {
                throw new FwException("unknown event-log action " + action.name);
            }
            return new Action(action.name, answer, null);
        }
    }
}
