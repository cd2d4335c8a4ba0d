// Stand-in for Fabric API's play connection events.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

object ServerPlayConnectionEvents {
    val DISCONNECT = Event<(class_3244, MinecraftServer) -> Unit>()
}
