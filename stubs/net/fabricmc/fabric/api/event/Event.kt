// Stand-in for Fabric API's Event: holds the listeners that register adds.
package net.fabricmc.fabric.api.event

class Event<T> {
    val listeners = mutableListOf<T>()
    fun register(listener: T) { listeners += listener }
}
