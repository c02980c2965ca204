/*
 * Holds app events grouped by b_2 key; addEvents appends to a key's list or stores a copy, and
 * Java serialization writes an AppEventsProxy, whose readResolve rebuilds this map.
 */
package app.events

import java.io.Serializable
import java.util.HashMap

import app.events.b_2

class EventMap : Serializable {
    @JvmField
    val events: HashMap<b_2, MutableList<Any>> =
        HashMap()

    constructor()

    constructor(appEventMap: HashMap<b_2, MutableList<Any>>) {
        events.putAll(appEventMap)
    }

    /**
     * Returns null instead of a proxy when x4.a_2.b flags this instance or building the proxy
     * throws.
     */
    private fun writeReplace(): Any? {
        if (x4.a_2.b(this)) return null
        return try {
            AppEventsProxy(events)
        } catch (th: Throwable) {
            x4.a_2.a(th, this)
            null
        }
    }

    fun addEvents(
        accessTokenAppIdPair: b_2,
        appEvents: List<Any>
    ) {
        if (x4.a_2.b(this)) return
        try {
            // A new key gets a mutable copy, so later appends never touch the caller's list.
            if (!events.containsKey(accessTokenAppIdPair)) {
                events[accessTokenAppIdPair] = appEvents.toMutableList()
            } else {
                events[accessTokenAppIdPair]?.addAll(appEvents)
            }
        } catch (th: Throwable) {
            x4.a_2.a(th, this)
        }
    }
}
