// Stand-in for Minecraft's dedicated server: three worlds, its players, a task queue and a console read from a reader.
package net.minecraft.server

import java.io.PrintStream
import java.io.Reader
import java.util.UUID
import net.fabricmc.fabric.api.event.lifecycle.v1.*
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.*

class MinecraftServer {
    private val worlds = mapOf("overworld" to class_3218(class_3218.field_25179), "the_nether" to class_3218(class_5321()), "the_end" to class_3218(class_3218.field_25181))
    private val players = LinkedHashMap<UUID, class_3222>()
    private val tasks = ArrayDeque<Runnable>()

    // Queued tasks run only after the current console command, in order, on the caller's thread;
    // Minecraft's server runs them on its own thread between ticks.
    fun execute(task: Runnable) { tasks.addLast(task) }

    fun runConsole(input: Reader, out: PrintStream) {
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach { it(this) }
        for (line in input.buffered().lineSequence()) {
            val args = line.trim().split(Regex("\\s+"))
            if (args[0] == "stop") break
            command(args, out)
            while (tasks.isNotEmpty()) tasks.removeFirst().run()
        }
        players.keys.toList().forEach { leave(it) }
        ServerLifecycleEvents.SERVER_STOPPED.listeners.forEach { it(this) }
    }

    private fun command(args: List<String>, out: PrintStream) {
        val player by lazy { players.getValue(UUID.fromString(args[1])) }
        fun pos(from: Int) = args.subList(from, from + 3).map { it.toDouble() }
        when (args[0]) {
            "" -> {}
            "setblock" -> pos(2).map { it.toInt() }.let { (x, y, z) -> worlds.getValue(args[1]).blocks[class_2338(x, y, z)] = class_2248(args[5]).method_9564() }
            "join" -> {
                val (x, y, z) = pos(3)
                val joined = class_3222(this, worlds.getValue(args[2]), UUID.fromString(args[1]), class_243(x, y, z))
                players[joined.method_5667()] = joined
                ServerEntityEvents.ENTITY_LOAD.listeners.forEach { it(joined, joined.method_51469()) }
                joined.method_34225()
            }
            "leave" -> leave(player.method_5667())
            "tp" -> pos(3).let { (x, y, z) -> player.method_14251(worlds.getValue(args[2]), x, y, z, player.method_36454(), player.method_36455()) }
            "move" -> pos(2).let { (x, y, z) -> player.method_5859(x, y, z) }
            "portal" -> {
                val world = worlds.getValue(args[2])
                player.method_30330(world, player.method_24515(), args[2] == "the_nether", class_2784())
                player.method_5731(world)
            }
            "wait" -> Thread.sleep((args[1].toDouble() * 1000).toLong())
            "list" -> players.values.forEach { p ->
                val world = worlds.entries.first { it.value === p.method_51469() }.key
                val pos = p.method_19538()
                out.println("${p.method_5667()} $world ${pos.field_1352} ${pos.field_1351} ${pos.field_1350}" + if (p.invulnerable) " invulnerable" else "")
            }
            else -> out.println("Unknown command: ${args[0]}")
        }
    }

    private fun leave(uuid: UUID) {
        ServerPlayConnectionEvents.DISCONNECT.listeners.forEach { it(class_3244(players.getValue(uuid)), this) }
        players.remove(uuid)
    }
}
