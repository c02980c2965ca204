/*
 * Serialized form of an EventMap; readResolve rebuilds an EventMap from the stored events on
 * deserialization.
 */
package app.events

import java.io.Serializable
import java.util.HashMap

import app.events.b_2

class AppEventsProxy(@JvmField val events: HashMap<b_2, MutableList<Any>>): Serializable {
    private fun readResolve(): Any? {
        return EventMap(events)
    }
}
