// Stand-in for Fabric API's server lifecycle and entity events.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_1297
import net.minecraft.class_3218
import net.minecraft.server.MinecraftServer

/**
 * Listeners are plain Kotlin functions here, not Fabric's callback interfaces.
 */
object ServerLifecycleEvents {
    val SERVER_STARTED = Event<(MinecraftServer) -> Unit>()
    val SERVER_STOPPED = Event<(MinecraftServer) -> Unit>()
}

object ServerEntityEvents {
    val ENTITY_LOAD = Event<(class_1297, class_3218) -> Unit>()
}
